package com.evlazo.android.fokusonlibrary.access.model;

/**
 * The registered device: its id, the customer's fair-warning flag and the web portal password.
 */
public class HttpDeviceRegistrationResponse {
    private String deviceId;
    private boolean showFairWarning;
    private String webloginPassword;

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isShowFairWarning() {
        return showFairWarning;
    }

    public String getWebloginPassword() {
        return webloginPassword;
    }
}
