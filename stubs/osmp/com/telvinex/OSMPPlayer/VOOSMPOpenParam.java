/*
 * Stand-in for the player SDK (a renderer that can't be had here): the parameters of open.
 * See README, stubs/osmp.
 */
package com.telvinex.OSMPPlayer;

public class VOOSMPOpenParam {

    private int mDecoderType;

    /** A mask of VOOSMPType.VO_OSMP_DECODER_TYPE values. */
    public void setDecoderType(int decoderType) {
        mDecoderType = decoderType;
    }

    public int getDecoderType() {
        return mDecoderType;
    }
}
