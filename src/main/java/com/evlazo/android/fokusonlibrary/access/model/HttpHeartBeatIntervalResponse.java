package com.evlazo.android.fokusonlibrary.access.model;

/**
 * A number property of the portal: the heartbeat interval in milliseconds.
 */
public class HttpHeartBeatIntervalResponse {
    private long value;

    public long getValue() {
        return value;
    }
}
