/*
 * Specialises the parent request wrapper for a request whose getUri returns a java.net.URI instead
 * of a String. Query, path and URL are rebuilt from that URI's accessors, while headers, method
 * and remote address are inherited unchanged. createInstance follows the same null checks as the
 * parent and returns null when the context or its request is missing.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;

import java.net.URI;

/**
 * <p>A wrapper to get introspection on the Mule request where the request URI is
 * provided as a {@link URI}.</p>
 */
@SuppressWarnings("WeakerAccess")
public final class MuleRequest40Wrapper extends MuleRequest37Wrapper {

    private MuleRequest40Wrapper(Object requestContext, Object request) {
        super(requestContext, request);
    }

    public static ServletRequestWrapperInterface createInstance(final Object httpRequestContext) {
        if (httpRequestContext == null) {
            return null;
        }

        if (DebugFlags.debugServletIntrospectionJava) {
            Logger.logDebug("servlet   ", Logger.Padding.INFO, "MuleRequest40Wrapper for class=" + httpRequestContext.getClass().getName() + ", toString=" + httpRequestContext);
        }

        // getRequest() may return null
        final Object request = ServletSensor.get().getReflectiveInvoker().invokeGetter(Object.class, httpRequestContext, "getRequest");
        if (request == null) {
            return null;
        }
        if (DebugFlags.debugServletIntrospectionJava) {
            Logger.logDebug("servlet   ", Logger.Padding.INFO, "MuleRequest40Wrapper request class=" + request.getClass().getName() + ", toString=" + request);
        }

        return new MuleRequest40Wrapper(httpRequestContext, request);
    }

    private URI invokeGetUriFromRequest0() {
        // The three URI overrides below share this typed getter; a null result means no URI was
        // obtained.
        return this.reflectiveInvoker.invokeGetter(URI.class, this.request, "getUri");
    }

    @Override
    public String getQueryString() {
        final URI uri = invokeGetUriFromRequest0();
        if (uri != null) {
            // URI.getRawQuery returns the undecoded query, or null when there is none.
            return uri.getRawQuery();
        }
        return null;
    }

    @Override
    public String getRequestURI() {
        final URI uri = invokeGetUriFromRequest0();
        if (uri != null) {
            // URI.getPath returns the decoded path without the query, e.g. "/a%20b?x=1" gives "/a
            // b", whereas the parent returned the raw string before '?'.
            return uri.getPath();
        }
        return null;
    }

    @Override
    public StringBuffer getRequestURL() {
        final URI uri = invokeGetUriFromRequest0();
        if (uri != null) {
            // drop query
            String uriAsStr = uri.toString();
            int qmIdx = uriAsStr.indexOf('?');
            if (qmIdx > 0) {
                uriAsStr = uriAsStr.substring(0, qmIdx);
            }
            return new StringBuffer(uriAsStr);
        }
        // A missing URI yields an empty buffer, matching the parent's behaviour.
        return new StringBuffer();
    }
}
