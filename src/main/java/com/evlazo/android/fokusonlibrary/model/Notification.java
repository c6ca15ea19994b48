package com.evlazo.android.fokusonlibrary.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A reminder the portal schedules. Field names are the portal's JSON keys; only the exposed ones
 * are listed back to it. The request code identifies the alarm; -1 means none is assigned yet.
 */
public class Notification implements Serializable {

    private static final long serialVersionUID = -3394876352271470093L;

    @Expose
    private String id;
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private long triggerDate;
    private int requestCode = -1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTriggerDate() {
        return triggerDate;
    }

    public void setTriggerDate(long triggerDate) {
        this.triggerDate = triggerDate;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
