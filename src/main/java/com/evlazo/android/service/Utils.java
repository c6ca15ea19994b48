package com.evlazo.android.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evlazo.android.BuildConfig;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;

/**
 * Small helpers of the app's screens.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * @return the version of the media player the app plays with.
     */
    public static String getPlayerVersion() {
        return new FoMediaPlayerFragment().getPlayerVersion();
    }

    /**
     * @return the app's version name.
     */
    public static String getAppVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * @return true when the device has a connected network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
