package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * The active profile of the customer; with parental control on, its locked channels are locked.
 */
public class Profile implements Serializable {

    private static final long serialVersionUID = 5797101431357045254L;

    private long id;
    private String name;
    private boolean parentalControl;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isParentalControl() {
        return parentalControl;
    }
}
