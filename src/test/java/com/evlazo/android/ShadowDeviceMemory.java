package com.evlazo.android;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** The process memory figures a device has and Robolectric hasn't (robolectric.properties applies it). */
@Implements(ActivityManager.class)
public class ShadowDeviceMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        return new Debug.MemoryInfo[]{new Debug.MemoryInfo()};
    }
}
