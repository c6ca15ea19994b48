package com.evlazo.android.fokusonlibrary.access.model;

/**
 * The customer's service status; "ok" grants access.
 */
public class HttpServiceStatusResponse {
    private String status;

    public String getStatus() {
        return status;
    }
}
