/*
 * Builds portal URLs from the stored Setting and reads and writes string values in a private
 * SharedPreferences file named WidgetEngine. It also reports whether the device has a connected
 * network. The URL methods depend on SettingService returning a Setting.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.evlazo.android.fokusonlibrary.model.RenderingMethod;
import com.evlazo.android.fokusonlibrary.model.Setting;

public class PortalWidgetService extends BaseService {
    private static final String TAG = PortalWidgetService.class.getSimpleName();
    private static final String SHAREDPREFERENCE_WIDGETENGINE = "WidgetEngine";

    private Context mContext;
    private SharedPreferences mPreferences;
    /**
     * One editor is created in the constructor and reused for every write.
     */
    private SharedPreferences.Editor mPreferencesEdit;
    private SettingService mSettingService;

    public PortalWidgetService(Context context) {
        mContext =context;
        mSettingService = new SettingService(context);
        mPreferences = mContext.getSharedPreferences(SHAREDPREFERENCE_WIDGETENGINE, Context.MODE_PRIVATE);
        mPreferencesEdit=mPreferences.edit();
    }

    public String getPortalWidgetUrl() {
        Setting setting = mSettingService.getSetting();
        // The base client URL and the sub page are concatenated as they are, with no separator
        // added.
        String url = setting.getPortalClientUrl()+setting.getPortalClientSubPage();
        // The reload parameter is kept only for HYBRID_FULL, or for HYBRID_FULL_APILEVEL21 on API
        // 21 and later. Otherwise both its "?" form and its "&" form are removed.
        if(!(setting.getRenderingMethod()==RenderingMethod.HYBRID_FULL || (setting.getRenderingMethod()==RenderingMethod.HYBRID_FULL_APILEVEL21 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))){
            //Strip the reload parameter unless full hybrid rendering is used
            url = url.replace("?stb.start.stream.on.reload=false", "");
            url = url.replace("&stb.start.stream.on.reload=false", "");
        }
        return url;
    }

    public String getMinimalPortalWidgetUrl() {
        Setting setting = mSettingService.getSetting();
        // Appends a fixed path and device query to the client URL, so it ignores the sub page and
        // the rendering method.
        return setting.getPortalClientUrl()+"/phones25/?device=android";
    }

    public String getSharedPreferenceValue(String key, String valueDefault){
        return mPreferences.getString(key, valueDefault);
    }

    public void setSharedPreferenceValue(String key, String value){
        mPreferencesEdit.putString(key, value);
        // apply writes to disk asynchronously, while the in-memory value is visible at once.
        mPreferencesEdit.apply();
    }

    public void deleteAllSharedPreferences(){
        // Uses a fresh editor and commit, so the clear is written synchronously and removes values
        // saved earlier through mPreferencesEdit.
        mContext.getSharedPreferences(SHAREDPREFERENCE_WIDGETENGINE, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true only when an active network exists and reports itself connected; with no
        // active network it returns false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (cm != null && netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
