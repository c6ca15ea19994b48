package com.evlazo.android.fokusonlibrary.access.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * The outcome of a request to the portal, as the listeners of the controllers receive it.
 */
public enum NetworkStatus {
    SUCCESS,
    AUTH_FAILURE_ERROR,
    NETWORK_ERROR,
    PARSE_ERROR,
    SERVER_ERROR,
    TIMEOUT_ERROR,
    UNKOWN_ERROR,
    BAD_REQUEST_ERROR,
    CONFLICT;

    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_CONFLICT = 409;

    /**
     * Maps a Volley error to a status. A server error is told apart by its HTTP status code:
     * 400 is a bad request, 409 a conflict, any other code a server error.
     *
     * @param error the error Volley delivered
     * @return the matching status
     */
    public static NetworkStatus fromVolleyError(VolleyError error) {
        if (error instanceof AuthFailureError) {
            return AUTH_FAILURE_ERROR;
        } else if (error instanceof NetworkError) {
            // NoConnectionError is a NetworkError too
            return NETWORK_ERROR;
        } else if (error instanceof ParseError) {
            return PARSE_ERROR;
        } else if (error instanceof TimeoutError) {
            return TIMEOUT_ERROR;
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            if (statusCode == HTTP_BAD_REQUEST) {
                return BAD_REQUEST_ERROR;
            } else if (statusCode == HTTP_CONFLICT) {
                return CONFLICT;
            }
            return SERVER_ERROR;
        }
        return UNKOWN_ERROR;
    }
}
