package com.evlazo.fokuson.mediaplayer;

/**
 * Kind of a player error, handed to FoMediaPlayerCallback.onPlayerError.
 */
public enum FoMediaPlayerError {
    INTERNAL,
    IO_EXCEPTION,
    TIMEOUT_EXCEPTION,
    ENCRYPTION_ERROR,
    STREAMING_FORMAT_ERROR
}
