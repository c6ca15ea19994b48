package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Asks the portal for its system or custom properties.
 */
public class HttpPropertyRequest extends HttpRequest {
}
