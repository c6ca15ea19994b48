/*
 * Stand-in for the player SDK (a renderer that can't be had here): the device's unique id, made
 * once per app install and kept in its preferences. See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayerImpl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class VOOSUniqID {

    private static final String PREFERENCES = "VOOSUniqID";
    private static final String KEY_UUID = "uuid";

    private final Context mContext;

    public VOOSUniqID(Context context) {
        mContext = context;
    }

    public synchronized String getDeviceUUIDString() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
