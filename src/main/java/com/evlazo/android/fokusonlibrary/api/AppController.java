package com.evlazo.android.fokusonlibrary.api;

import com.evlazo.android.fokusonlibrary.model.AppEntry;

import java.util.List;

/**
 * The apps installed on the device, as the portal sees them.
 */
public class AppController {

    /** Answered with the app list once it is loaded. */
    public interface OnAppControllerAppListCallback {
        void onAppListLoaded(List<AppEntry> appEntryList);
    }
}
