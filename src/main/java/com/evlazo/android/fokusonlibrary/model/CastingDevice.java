package com.evlazo.android.fokusonlibrary.model;

/**
 * A cast receiver device as the portal sees it (serialized with Gson).
 */
public class CastingDevice {
    private String id;
    private String name;

    public CastingDevice(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
