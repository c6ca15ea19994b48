package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Asks the portal for the active user's data under /auth/: channels, favourite lists, programs,
 * parental locks, recordings.
 */
public class HttpAuthRequest extends HttpRequest {
}
