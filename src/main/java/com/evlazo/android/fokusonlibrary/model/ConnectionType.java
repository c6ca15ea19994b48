package com.evlazo.android.fokusonlibrary.model;

/**
 * The kind of network the device is connected through.
 */
public enum ConnectionType {
    NONE,
    CELLULAR,
    ETHERNET,
    WIFI,
    UNKNOWN
}
