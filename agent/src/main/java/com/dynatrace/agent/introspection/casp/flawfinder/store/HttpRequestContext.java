/*
 * Holds per-request state: the accessor's request info, a request id that is either freshly
 * generated or 0, and a mutable in-servlet flag set through setInServlet. The id is fixed at
 * construction, and 0 matches Source's value for an unavailable request id.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

import com.dynatrace.agent.introspection.casp.flawfinder.sources.HttpRequestAccessor;

public class HttpRequestContext {
    private final HttpRequestAccessor.HttpRequestInfo requestInfo;
    private final long requestId;
    private boolean isInServlet;

    public HttpRequestContext(final HttpRequestAccessor.HttpRequestInfo requestInfo, final boolean generateRequestId) {
        this.requestInfo = requestInfo;
        this.requestId = generateRequestId ? RequestIdGenerator.getUniqueRequestId() : 0;
    }

    public HttpRequestAccessor.HttpRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setInServlet(final boolean inServlet) {
        this.isInServlet = inServlet;
    }

    public boolean isInServlet() {
        return isInServlet;
    }

    public long getRequestId() {
        return requestId;
    }
}
