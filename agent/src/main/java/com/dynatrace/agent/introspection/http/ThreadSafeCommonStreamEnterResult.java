package com.dynatrace.agent.introspection.http;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Represents the result of a common stream enter introspection.<br>
 * Immutable: 'state', 'url' and 'httpUrlConnection' fields are not alterable after object creation.
 */
final class ThreadSafeCommonStreamEnterResult {

    /** the http sensor state */
    private final HttpSensorState state;

    /** the request url */
    private final URL url;

    /** the request's HttpURLConnection */
    private final HttpURLConnection httpUrlConnection;

    /**
     * Fields are stored as given with no null checks or copies. Any argument may be null, and the
     * getters then return null.
     */
    public ThreadSafeCommonStreamEnterResult(HttpSensorState state, URL url, HttpURLConnection httpUrlConnection) {
        this.state = state;
        this.url = url;
        this.httpUrlConnection = httpUrlConnection;
    }

    public HttpSensorState getState() {
        return state;
    }

    public URL getUrl() {
        return url;
    }

    /**
     * The connection object is shared, not copied, so its own state can still change after this
     * result is built.
     */
    public HttpURLConnection getHttpUrlConnection() {
        return httpUrlConnection;
    }
}
