/*
 * Holds a named list of favourite channels as a Serializable value with getters only, so the id,
 * name and channel ids can be set only by code that writes the fields directly.
 */
package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;
import java.util.List;

/**
 * A named list of the customer's favourite channels.
 */
public class FavoriteList implements Serializable {

    private static final long serialVersionUID = 7308471624536186245L;

    private long id;
    private String name;
    /**
     * The getter returns this same List object, not a copy, so changes made by a caller show in
     * this FavoriteList.
     */
    private List<Long> channelIds;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Long> getChannelIds() {
        return channelIds;
    }
}
