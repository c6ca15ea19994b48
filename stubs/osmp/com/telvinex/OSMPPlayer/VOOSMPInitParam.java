/*
 * Stand-in for the player SDK (a renderer that can't be had here): the parameters of init.
 * See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {

    private Context mContext;
    private String mLibraryPath;

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setLibraryPath(String libraryPath) {
        mLibraryPath = libraryPath;
    }

    public String getLibraryPath() {
        return mLibraryPath;
    }
}
