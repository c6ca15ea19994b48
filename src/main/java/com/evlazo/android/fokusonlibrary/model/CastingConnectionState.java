package com.evlazo.android.fokusonlibrary.model;

/**
 * Connection state of the cast sender, passed to the portal by name.
 */
public enum CastingConnectionState {
    NO_DEVICES_AVAILABLE,
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}
