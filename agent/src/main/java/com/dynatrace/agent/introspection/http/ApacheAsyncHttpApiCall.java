package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AsyncApiCallWithDistributedTracingHeaders;
import com.dynatrace.agent.Sensor;

import java.util.List;
import java.util.Map;

/**
 * Async call of the Apache async HTTP clients (4.x and 5.x). Keeps the response values captured when
 * the response head arrives until the call is ended, which may happen later on another callback.
 */
class ApacheAsyncHttpApiCall extends AsyncApiCallWithDistributedTracingHeaders {

    private final int numAllowedLocalPaths;

    /**
     * Integer rather than int, so null means no response head has been recorded.
     */
    private Integer responseCode;
    private Map<String, List<String>> responseHeaders;
    /**
     * Kept apart from responseHeaders, and both stay null until set.
     */
    private Map<String, List<String>> responseTaggingHeaders;

    /**
     * @param numAllowedLocalPaths number of local paths allowed under the inserted async link
     */
    ApacheAsyncHttpApiCall(Sensor sensor, long methodHashId, int numAllowedLocalPaths) {
        super(sensor, methodHashId);
        this.numAllowedLocalPaths = numAllowedLocalPaths;
    }

    @Override
    protected int getNumAllowedLocalPaths() {
        // Fixed at construction for the whole call.
        return numAllowedLocalPaths;
    }

    Integer getResponseCode() {
        return responseCode;
    }

    void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    void setResponseHeaders(Map<String, List<String>> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    Map<String, List<String>> getResponseTaggingHeaders() {
        return responseTaggingHeaders;
    }

    void setResponseTaggingHeaders(Map<String, List<String>> responseTaggingHeaders) {
        this.responseTaggingHeaders = responseTaggingHeaders;
    }
}
