/*
 * Holds one usage event as a Serializable value that cannot change: the constructor sets all four
 * fields and they are only read afterwards.
 */
package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * A usage event that the app records on the portal.
 */
public class StatisticEvent implements Serializable {

    private static final long serialVersionUID = -4538410474004393870L;

    private String type;
    private long time;
    private String deviceType;
    private String playerVersion;

    /**
     * Takes every field at once; the values are not checked, so null strings are kept as given.
     */
    public StatisticEvent(String type, long time, String deviceType, String playerVersion) {
        this.type = type;
        this.time = time;
        this.deviceType = deviceType;
        this.playerVersion = playerVersion;
    }

    public String getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getPlayerVersion() {
        return playerVersion;
    }
}
