package com.evlazo.android.fokusonlibrary.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An installed app as the portal's app list shows it; appId is what the portal hands back to
 * launch or delete the app.
 */
public class AppEntry {

    @Expose
    @SerializedName("appId")
    private String mAppId;

    @Expose
    @SerializedName("name")
    private String mName;

    public AppEntry(String appId, String name) {
        mAppId = appId;
        mName = name;
    }
}
