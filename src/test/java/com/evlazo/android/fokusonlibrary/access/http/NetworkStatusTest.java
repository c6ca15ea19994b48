/*
 * Checks that NetworkStatus.fromVolleyError turns each kind of Volley failure into one status, and
 * that a GsonRequest whose body fails to parse yields an error mapped to PARSE_ERROR. The first
 * half pairs errors with expected statuses by index. The second builds a request and feeds
 * NetworkResponse bodies straight to parseNetworkResponse, so no network call is made.
 */
package com.evlazo.android.fokusonlibrary.access.http;

import static org.junit.Assert.assertEquals;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.model.HttpServiceStatusRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpServiceStatusResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {

    /**
     * Builds a ServerError that carries only an HTTP status code, with an empty body and no
     * headers, so the mapping can be chosen only from that code.
     */
    private static ServerError serverError(int status) {
        return new ServerError(new NetworkResponse(status, new byte[0], Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void volleyErrorsMapToTheirStatus() {
        // Paired by index with statuses below, so both arrays must keep the same length and order.
        // NoConnectionError is a Volley NetworkError subclass, so both land on NETWORK_ERROR; 404
        // falls to SERVER_ERROR, and a plain VolleyError falls to UNKOWN_ERROR.
        VolleyError[] errors = {new AuthFailureError(), new NoConnectionError(), new NetworkError(), new TimeoutError(),
                serverError(400), serverError(409), serverError(500), serverError(404), new VolleyError()};
        NetworkStatus[] statuses = {NetworkStatus.AUTH_FAILURE_ERROR, NetworkStatus.NETWORK_ERROR, NetworkStatus.NETWORK_ERROR,
                NetworkStatus.TIMEOUT_ERROR, NetworkStatus.BAD_REQUEST_ERROR, NetworkStatus.CONFLICT,
                NetworkStatus.SERVER_ERROR, NetworkStatus.SERVER_ERROR, NetworkStatus.UNKOWN_ERROR};
        for (int i = 0; i < errors.length; i++) {
            assertEquals(statuses[i], NetworkStatus.fromVolleyError(errors[i]));
        }

        // an answer that is no JSON of the response class is a parse error
        HttpServiceStatusRequest bean = new HttpServiceStatusRequest();
        bean.setUrl("http://127.0.0.1:9/status");
        GsonRequest<HttpServiceStatusResponse, HttpServiceStatusRequest> request = new GsonRequest<>(Request.Method.GET, bean,
                HttpServiceStatusResponse.class, null, null, null, null);
        // An HTML body is not JSON, so parsing fails and the Response carries an error rather than
        // a result.
        VolleyError parseError = request.parseNetworkResponse(new NetworkResponse("<html>".getBytes(StandardCharsets.UTF_8))).error;
        assertEquals(NetworkStatus.PARSE_ERROR, NetworkStatus.fromVolleyError(parseError));
        // The single-quoted body still parses into HttpServiceStatusResponse, so the parser
        // accepts single quotes.
        assertEquals("ok", request.parseNetworkResponse(new NetworkResponse("{'status':'ok'}".getBytes(StandardCharsets.UTF_8))).result.getStatus());
    }
}
