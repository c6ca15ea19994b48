package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Logs the customer in on this device and registers the device with the portal.
 */
public class HttpDeviceRegistrationRequest extends HttpRequest {
    private String macAddress;
    private String drmUniqueIdentifier;
    private String model;

    public HttpDeviceRegistrationRequest(String macAddress, String drmUniqueIdentifier, String model) {
        this.macAddress = macAddress;
        this.drmUniqueIdentifier = drmUniqueIdentifier;
        this.model = model;
    }
}
