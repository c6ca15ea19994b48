/*
 * Carries one row of the users table as a mutable Serializable bean. UserService copies each field
 * to and from its column, writes the fair warning flag as 1 or 0 and reads only 1 back as true.
 */
package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * A user of the portal, stored in the users table. The active one is the Setting's active user id.
 */
public class User implements Serializable {

    private static final long serialVersionUID = -2750283466512617370L;

    /**
     * saveActiveUser sets this from the stored row or from the URI of the inserted row, then
     * writes it into the Setting as the active user id.
     */
    private long id;
    private String username;
    private String password;
    private String deviceId;
    /**
     * Kept in the table as an int column that holds 1 or 0.
     */
    private boolean showFairWarning;
    private String webloginPassword;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isShowFairWarning() {
        return showFairWarning;
    }

    public void setShowFairWarning(boolean showFairWarning) {
        this.showFairWarning = showFairWarning;
    }

    public String getWebloginPassword() {
        return webloginPassword;
    }

    public void setWebloginPassword(String webloginPassword) {
        this.webloginPassword = webloginPassword;
    }
}
