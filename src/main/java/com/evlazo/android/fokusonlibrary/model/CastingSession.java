package com.evlazo.android.fokusonlibrary.model;

/**
 * The session with the connected cast device: its play state and the metadata the portal set.
 */
public class CastingSession {
    private String playState;
    private String metadata;

    public CastingSession(String playState, String metadata) {
        this.playState = playState;
        this.metadata = metadata;
    }

    public String getPlayState() {
        return playState;
    }

    public String getMetadata() {
        return metadata;
    }
}
