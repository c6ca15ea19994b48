package com.evlazo.android.fokusonlibrary.access.model;

/**
 * The portal's message about the password it resent.
 */
public class HttpPasswordResendResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}
