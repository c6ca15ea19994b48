package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * A program of a channel's schedule; start and end in milliseconds since the epoch.
 */
public class Program implements Serializable {

    private static final long serialVersionUID = -6131296226316620185L;

    private long channelId;
    private String title;
    private long start;
    private long end;

    public long getChannelId() {
        return channelId;
    }

    public String getTitle() {
        return title;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
