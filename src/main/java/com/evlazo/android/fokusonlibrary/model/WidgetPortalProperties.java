/*
 * Holds two flags as a plain mutable bean. Both start false, so when Gson reads JSON that lacks a
 * flag, that flag stays false.
 */
package com.evlazo.android.fokusonlibrary.model;

/**
 * Properties the portal hands over through setWidgetPortalProperties (as JSON, read with Gson).
 */
public class WidgetPortalProperties {
    private boolean nativeBackEventSupport;
    private boolean typeDetailHlsPlayer;

    public boolean isNativeBackEventSupport() {
        return nativeBackEventSupport;
    }

    public void setNativeBackEventSupport(boolean nativeBackEventSupport) {
        this.nativeBackEventSupport = nativeBackEventSupport;
    }

    public boolean isTypeDetailHlsPlayer() {
        return typeDetailHlsPlayer;
    }

    public void setTypeDetailHlsPlayer(boolean typeDetailHlsPlayer) {
        this.typeDetailHlsPlayer = typeDetailHlsPlayer;
    }
}
