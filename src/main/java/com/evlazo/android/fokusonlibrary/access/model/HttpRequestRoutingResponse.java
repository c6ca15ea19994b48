package com.evlazo.android.fokusonlibrary.access.model;

/**
 * The redirect router's answer: the portal client URL, or an error text when it has none.
 */
public class HttpRequestRoutingResponse {
    private String portalClientUrl;
    private String error;

    public String getPortalClientUrl() {
        return portalClientUrl;
    }

    public String getError() {
        return error;
    }
}
