package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Asks the portal for the heartbeat interval property.
 */
public class HttpHeartBeatIntervalRequest extends HttpRequest {
}
