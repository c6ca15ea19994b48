package com.evlazo.android.fokusonlibrary.access.http;

import android.net.Uri;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evlazo.android.fokusonlibrary.access.model.HttpRequest;
import com.evlazo.android.fokusonlibrary.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request to the portal. The URL comes from the request bean, the params are added to
 * its query string, the user's credentials go along as HTTP Basic auth, and the answer is parsed
 * with Gson into the response class. A POST or PUT sends the request bean as its JSON body.
 *
 * @param <T> the response class
 * @param <R> the request bean
 */
public class GsonRequest<T, R extends HttpRequest> extends Request<T> {
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Receives the parsed answer together with the request bean it answers.
     */
    public interface SuccessListener<T, R> {
        void onResponse(T response, R request);
    }

    private final Gson mGson = new Gson();
    private final R mHttpRequest;
    private final Class<T> mClazz;
    private final SuccessListener<T, R> mListener;
    private final User mUser;

    public GsonRequest(int method, R httpRequest, Class<T> clazz, SuccessListener<T, R> listener,
                       Response.ErrorListener errorListener, Map<String, String> params, User user) {
        super(method, buildUrl(httpRequest.getUrl(), params), errorListener);
        mHttpRequest = httpRequest;
        mClazz = clazz;
        mListener = listener;
        mUser = user;
        // the portal's answers change with its data: never answer from Volley's cache
        setShouldCache(false);
    }

    private static String buildUrl(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        if (mUser != null && mUser.getUsername() != null) {
            String credentials = mUser.getUsername() + ":" + (mUser.getPassword() != null ? mUser.getPassword() : "");
            try {
                headers.put("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes(PROTOCOL_CHARSET), Base64.NO_WRAP));
            } catch (UnsupportedEncodingException e) {
                throw new AuthFailureError(e.getMessage());
            }
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (getMethod() != Method.POST && getMethod() != Method.PUT) {
            return null;
        }
        try {
            return mGson.toJson(mHttpRequest).getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new AuthFailureError(e.getMessage());
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(mGson.fromJson(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response, mHttpRequest);
        }
    }
}
