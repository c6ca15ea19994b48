package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Asks the portal for the events queued for this device since its last heartbeat.
 */
public class HttpHeartBeatRequest extends HttpRequest {
}
