package com.evlazo.fokuson.mediaplayer;

/**
 * How the video fills its view, see FoMediaPlayer.setTvFormat.
 */
public enum FoMediaPlayerTVFormat {
    LETTERBOX,
    CENTER_CUT_OUT,
    STRETCHED
}
