package com.evlazo.android.fokusonlibrary.access.model;

/**
 * One event of a heartbeat answer; an unknown event type reads as null.
 */
public class HttpHeartBeatResponse {
    private HttpHeartBeatEventType eventType;

    public HttpHeartBeatEventType getEventType() {
        return eventType;
    }
}
