package com.evlazo.android.activity.nativeviews;

import android.Manifest;

import com.evlazo.android.activity.hybridviews.AbstractStartupActivity;

/**
 * The app's launcher: the start-up flow of {@link AbstractStartupActivity}, which needs the phone
 * state permission to identify the device.
 */
public class StartupActivity extends AbstractStartupActivity {
    private static final String TAG = StartupActivity.class.getSimpleName();

    @Override
    protected String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.READ_PHONE_STATE};
    }
}
