/*
 * Stand-in for the crash/analytics service client com.splunk.mint.Mint, which no public
 * repository serves. It only logs the calls and never sends anything.
 */
package com.splunk.mint;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class Mint {
    private static final String TAG = Mint.class.getSimpleName();

    private Mint() {
    }

    /** Initializes the client with the key and starts a session. */
    public static void initAndStartSession(Application application, String apiKey) {
        Log.d(TAG, "initAndStartSession");
    }

    /** Starts a session. */
    public static void startSession(Context context) {
        Log.d(TAG, "startSession");
    }

    /** Closes the running session. */
    public static void closeSession(Context context) {
        Log.d(TAG, "closeSession");
    }

    /** Would send the pending data; the stand-in sends nothing. */
    public static void flush() {
        Log.d(TAG, "flush");
    }
}
