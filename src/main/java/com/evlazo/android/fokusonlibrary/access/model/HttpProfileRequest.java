package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Asks the portal for the active profile of the customer.
 */
public class HttpProfileRequest extends HttpRequest {
}
