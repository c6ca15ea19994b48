package com.evlazo.android.fokusonlibrary.access.model;

/**
 * The data changes the portal reports through the heartbeat.
 */
public enum HttpHeartBeatEventType {
    ON_CHANNEL_DATA_CHANGED,
    ON_RECORDING_CHANGED,
    ON_FAVOURITE_LIST_CHANGED,
    ON_PROFILE_CHANGED,
    ON_CHANNEL_LOCKS_CHANGED
}
