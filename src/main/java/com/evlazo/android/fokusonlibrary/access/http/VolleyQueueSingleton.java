package com.evlazo.android.fokusonlibrary.access.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app.
 */
public class VolleyQueueSingleton {
    private static VolleyQueueSingleton sInstance;

    private RequestQueue mRequestQueue;

    private VolleyQueueSingleton(Context context) {
        // The application context, so that the queue does not hold on to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyQueueSingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyQueueSingleton(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
