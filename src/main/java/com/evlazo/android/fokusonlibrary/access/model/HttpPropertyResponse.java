/*
 * A read-only key and value string pair, with no setters; it is filled when Gson parses a
 * response.
 */
package com.evlazo.android.fokusonlibrary.access.model;

/**
 * One property of the portal.
 */
public class HttpPropertyResponse {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
