/*
 * Describes a network recording as a Serializable value. The id, channel, title and times have
 * getters only, while the locked flag can also be changed after creation.
 */
package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * A network recording of the customer; locked when its channel is locked.
 */
public class Recording implements Serializable {

    private static final long serialVersionUID = -2205318840394357735L;

    private long id;
    private long channelId;
    private String title;
    private long start;
    private long end;
    /**
     * This is the only field with a setter, so code that knows the channel's lock state can mark
     * the recording without building a new object.
     */
    private boolean locked;

    public long getId() {
        return id;
    }

    public long getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
