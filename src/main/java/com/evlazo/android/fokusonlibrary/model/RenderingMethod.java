package com.evlazo.android.fokusonlibrary.model;

/**
 * How the app shows its screens: native views, the portal web view over the native player, or the
 * full hybrid portal. The name is stored in the settings table.
 */
public enum RenderingMethod {
    AUTOMATIC,
    AUTOMATIC_APILEVEL21,
    HYBRID,
    HYBRID_FULL,
    HYBRID_FULL_APILEVEL21,
    HYBRID_FULL_TEST
}
