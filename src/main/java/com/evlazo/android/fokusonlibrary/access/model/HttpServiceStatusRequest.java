package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Asks the portal for the customer's service status; remembers the network type it was asked on.
 */
public class HttpServiceStatusRequest extends HttpRequest {
    private transient int networkInfoType;

    public int getNetworkInfoType() {
        return networkInfoType;
    }

    public void setNetworkInfoType(int networkInfoType) {
        this.networkInfoType = networkInfoType;
    }
}
