package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * A TV channel of the portal. Its lock comes from the parental locks of the active profile.
 */
public class Channel implements Serializable {

    private static final long serialVersionUID = 2514880093616720491L;

    private long id;
    private int number;
    private String name;
    private String streamUrl;
    private boolean locked;

    public long getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
