package com.evlazo.android.fokusonlibrary.access.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A Volley error listener that hands the request bean of the failed request on with the error.
 *
 * @param <R> the request bean
 */
public class CustomErrorListener<R> implements Response.ErrorListener {

    /**
     * Receives the error together with the request bean.
     */
    public interface OnCustomErrorListener<R> {
        void onError(VolleyError error, R request);
    }

    private final OnCustomErrorListener<R> mListener;
    private final R mRequest;

    public CustomErrorListener(OnCustomErrorListener<R> listener, R request) {
        mListener = listener;
        mRequest = request;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mListener.onError(error, mRequest);
    }
}
