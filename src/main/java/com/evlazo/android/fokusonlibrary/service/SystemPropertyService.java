/*
 * Downloads two property sets from the portal and keeps each in its own SharedPreferences file,
 * which getCustomProperty later reads without network access. Both sync methods queue a GET on the
 * shared Volley queue, to a path appended to the portal client URL from SettingService. On success
 * the stored set is replaced as a whole; on failure it is left as it was. The calls return at
 * once, and an optional listener later receives the outcome as a NetworkStatus.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.http.NetworkStatus;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;
import com.evlazo.android.fokusonlibrary.access.model.HttpPropertyRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpPropertyResponse;

/**
 * The portal's system and custom properties, fetched from the portal and stored on the device.
 */
public class SystemPropertyService extends BaseService {
    private static final String TAG = SystemPropertyService.class.getSimpleName();
    /**
     * Each set has its own file, so syncing one set clears only that set.
     */
    private static final String PREFERENCES_SYSTEM = "fokuson_system_properties";
    private static final String PREFERENCES_CUSTOM = "fokuson_custom_properties";

    /**
     * Told when a sync has ended, with its outcome.
     */
    public interface OnPropertySyncListener {
        void onPropertySync(NetworkStatus networkStatus);
    }

    private Context mContext;

    public SystemPropertyService(Context context) {
        mContext = context;
    }

    /**
     * Fetches the custom properties and stores them.
     * @param listener told when done, may be null
     */
    public void syncPropertyCustomFromServer(OnPropertySyncListener listener) {
        syncFromServer("/rs/properties/custom", PREFERENCES_CUSTOM, listener);
    }

    /**
     * Fetches the system properties and stores them.
     * @param listener told when done, may be null
     */
    public void syncPropertySystemFromServer(OnPropertySyncListener listener) {
        syncFromServer("/rs/properties/system", PREFERENCES_SYSTEM, listener);
    }

    /**
     * Returns the stored custom property, or null when it is not known.
     */
    public String getCustomProperty(String key) {
        // Reads only the local copy, so it returns null before the first successful custom sync or
        // when the portal did not send the key.
        return mContext.getSharedPreferences(PREFERENCES_CUSTOM, Context.MODE_PRIVATE).getString(key, null);
    }

    private void syncFromServer(String path, final String preferences, final OnPropertySyncListener listener) {
        HttpPropertyRequest httpPropertyRequest = new HttpPropertyRequest();
        // Plain concatenation: a portal URL "X" gives "X/rs/properties/system". getSetting may
        // insert the default settings row if none exists yet.
        httpPropertyRequest.setUrl(new SettingService(mContext).getSetting().getPortalClientUrl() + path);

        GsonRequest<HttpPropertyResponse[], HttpPropertyRequest> request = new GsonRequest<HttpPropertyResponse[], HttpPropertyRequest>(
                Request.Method.GET, httpPropertyRequest, HttpPropertyResponse[].class,
                new GsonRequest.SuccessListener<HttpPropertyResponse[], HttpPropertyRequest>() {
                    @Override
                    public void onResponse(HttpPropertyResponse[] properties, HttpPropertyRequest request) {
                        // Clearing first means keys the portal no longer sends are dropped instead
                        // of lingering from an earlier sync.
                        SharedPreferences.Editor editor = mContext.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit();
                        editor.clear();
                        // When the response holds duplicate keys, the later value wins, because
                        // each putString on the same editor replaces the earlier one.
                        for (HttpPropertyResponse property : properties) {
                            editor.putString(property.getKey(), property.getValue());
                        }
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so getCustomProperty sees the new values as soon as this
                        // returns.
                        editor.apply();
                        if (listener != null) {
                            listener.onPropertySync(NetworkStatus.SUCCESS);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the stored properties are not touched, so the last successful
                        // sync stays in effect.
                        Log.d(TAG, "Property sync failed: " + error);
                        if (listener != null) {
                            listener.onPropertySync(NetworkStatus.fromVolleyError(error));
                        }
                    }
                }, null, null);
        // Only queues the request; the method returns before any response arrives, so callers must
        // wait for the listener.
        VolleyQueueSingleton.getInstance(mContext).getRequestQueue().add(request);
    }
}
