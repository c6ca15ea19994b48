package com.evlazo.android.fokusonlibrary.model;

/**
 * What each run of the update service does besides the parental lock sync. By default it removes
 * the programs that have ended and loads now/next.
 */
public class UpdateServiceConfiguration {
    private boolean removeProgramsPassedEndtime = true;
    private boolean updateChannelNowNext = true;

    public boolean isRemoveProgramsPassedEndtime() {
        return removeProgramsPassedEndtime;
    }

    public boolean isUpdateChannelNowNext() {
        return updateChannelNowNext;
    }
}
