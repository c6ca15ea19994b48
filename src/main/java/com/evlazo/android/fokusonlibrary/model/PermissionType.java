package com.evlazo.android.fokusonlibrary.model;

/**
 * The state of a set of runtime permissions, as PermissionManager.checkPermission reports it.
 */
public enum PermissionType {
    GRANTED,
    REQUEST_PERMISSION,
    REQUEST_PERMISSION_RATIONALE
}
