package com.evlazo.fokuson.mediaplayer;

/**
 * Kind of metadata handed to FoMediaPlayer.setMetadata.
 */
public enum FoMediaPlayerMetadata {
}
