package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Base of the request beans: the URL a {@link com.evlazo.android.fokusonlibrary.access.http.GsonRequest}
 * is sent to. The other fields of a bean form the JSON body of a POST.
 */
public abstract class HttpRequest {
    private transient String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
