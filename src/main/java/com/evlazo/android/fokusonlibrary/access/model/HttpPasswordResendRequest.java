package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Asks the portal to send a customer's password to the customer again.
 */
public class HttpPasswordResendRequest extends HttpRequest {
    private String username;

    public HttpPasswordResendRequest(String username) {
        this.username = username;
    }
}
