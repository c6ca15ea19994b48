package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Asks the redirect router for the portal client URL of this device.
 */
public class HttpRequestRoutingRequest extends HttpRequest {
}
