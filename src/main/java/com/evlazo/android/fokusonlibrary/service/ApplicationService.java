package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Facts about the device the app runs on.
 */
public class ApplicationService extends BaseService {
    private static final String TAG = ApplicationService.class.getSimpleName();

    private Context mContext;

    public ApplicationService(Context context) {
        mContext = context;
    }

    /**
     * Returns the MAC address of the device's Wi-Fi interface, or null when there is none.
     */
    public String getDeviceMacAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo != null ? wifiInfo.getMacAddress() : null;
    }
}
