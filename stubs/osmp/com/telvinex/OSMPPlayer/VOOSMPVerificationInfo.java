/*
 * Stand-in for the player SDK (a renderer that can't be had here): what the DRM checks the
 * server with. See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayer;

public class VOOSMPVerificationInfo {

    private int mDataFlag;
    private String mVerificationString;

    public void setDataFlag(int dataFlag) {
        mDataFlag = dataFlag;
    }

    public int getDataFlag() {
        return mDataFlag;
    }

    public void setVerificationString(String verificationString) {
        mVerificationString = verificationString;
    }

    public String getVerificationString() {
        return mVerificationString;
    }
}
