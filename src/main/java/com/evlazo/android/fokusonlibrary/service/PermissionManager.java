package com.evlazo.android.fokusonlibrary.service;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evlazo.android.fokusonlibrary.model.PermissionType;

/**
 * Checks, requests and validates runtime permissions.
 */
public class PermissionManager {
    private static final String TAG = PermissionManager.class.getSimpleName();

    /**
     * @return GRANTED when every permission is granted, REQUEST_PERMISSION_RATIONALE when the system
     * asks to explain one of the missing ones first, else REQUEST_PERMISSION.
     */
    public PermissionType checkPermission(Activity activity, String[] permissions) {
        PermissionType permissionType = PermissionType.GRANTED;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return PermissionType.REQUEST_PERMISSION_RATIONALE;
                }
                permissionType = PermissionType.REQUEST_PERMISSION;
            }
        }
        return permissionType;
    }

    public void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * @return true when the request answered every permission and granted them all.
     */
    public boolean validatePermission(int[] grantResults, String[] permissions) {
        if (grantResults.length == 0 || grantResults.length < permissions.length) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
