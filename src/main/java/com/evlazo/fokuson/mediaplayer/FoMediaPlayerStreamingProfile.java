package com.evlazo.fokuson.mediaplayer;

/**
 * Streaming profile of the player, kept in FoMediaPlayerProperties.
 */
public enum FoMediaPlayerStreamingProfile {
    AUTOMATIC
}
