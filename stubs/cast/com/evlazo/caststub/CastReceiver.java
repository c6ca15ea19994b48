/*
 * Stand-in for a cast receiver device on the local network (a TV or a dongle that plays a stream
 * the app sends to it). No such device can be had here: it keeps the loaded stream, its play state
 * and the metadata in memory. Devices are put on the network through CastNetwork.addDevice.
 */
package com.evlazo.caststub;

public class CastReceiver {
    public static final String PLAY_STATE_IDLE = "IDLE";
    public static final String PLAY_STATE_PLAYING = "PLAYING";

    private final String mId;
    private final String mName;
    private String mContentUrl;
    private long mPosition;
    private String mPlayState = PLAY_STATE_IDLE;
    private String mMetadata;

    public CastReceiver(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /** Loads a stream at a position and plays it. */
    public void load(String contentUrl, long position) {
        mContentUrl = contentUrl;
        mPosition = position;
        mPlayState = PLAY_STATE_PLAYING;
    }

    /** Stops playback and forgets the stream and its metadata. */
    public void stop() {
        mContentUrl = null;
        mPosition = 0;
        mMetadata = null;
        mPlayState = PLAY_STATE_IDLE;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public long getPosition() {
        return mPosition;
    }

    public String getPlayState() {
        return mPlayState;
    }

    public void setMetadata(String metadata) {
        mMetadata = metadata;
    }

    public String getMetadata() {
        return mMetadata;
    }
}
