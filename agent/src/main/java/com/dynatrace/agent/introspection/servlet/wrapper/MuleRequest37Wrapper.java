/*
 * Wraps a request context together with the request obtained from its getRequest method, holding
 * both. The request supplies headers, method and URI, while the context supplies the client
 * connection used for the remote address. Here the URI is a String that is split at '?' into path
 * and query, and a subclass overrides those URI methods. Header lookups try the lower-cased name
 * first and then the name as given.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Enumeration;

/**
 * An implementation of {@link com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface}
 * for the Mule request, accessed through its request context.
 */
@SuppressWarnings("WeakerAccess")
public class MuleRequest37Wrapper extends AbstractMuleRequestWrapper {

    /**
     * The context is kept alongside the request because the remote address is reachable only
     * through the context's client connection.
     */
    protected final Object requestContext;
    protected final Object request;

    /**
     * The invoker is taken from the sensor once per wrapper and shared with the subclass through
     * this protected field.
     */
    protected final ReflectiveInvoker reflectiveInvoker;

    protected MuleRequest37Wrapper(Object requestContext, Object request) {
        this.requestContext = requestContext;
        this.request = request;

        this.reflectiveInvoker = ServletSensor.get().getReflectiveInvoker();
    }

    public static ServletRequestWrapperInterface createInstance(Object httpRequestContext) {
        if (httpRequestContext == null) {
            return null;
        }

        if (DebugFlags.debugServletIntrospectionJava) {
            Logger.logDebug("servlet   ", Logger.Padding.INFO, "MuleRequest37Wrapper for class=" + httpRequestContext.getClass().getName() + ", toString=" + httpRequestContext);
        }

        // getRequest() may return null
        Object request = ServletSensor.get().getReflectiveInvoker().invokeGetter(Object.class, httpRequestContext, "getRequest");
        // Without a request there is nothing to introspect, so null is returned; every constructed
        // wrapper therefore holds a non-null request.
        if (request == null) {
            return null;
        }
        if (DebugFlags.debugServletIntrospectionJava) {
            Logger.logDebug("servlet   ", Logger.Padding.INFO, "MuleRequest37Wrapper request class=" + request.getClass().getName() + ", toString=" + request);
        }

        return new MuleRequest37Wrapper(httpRequestContext, request);
    }

    @Override
    public Object getAccessedObject() {
        return request;
    }

    @Override
    public String getHeader(String name) {
        // try the lower-cased header name first, then the name as given
        MethodAccessorInterface<String> methodAccessorInterface = this.reflectiveInvoker
                                        .getMethod(String.class, this.request, "getHeaderValue", String.class);
        // toLowerCase uses the default locale, and a null name would throw here. For example,
        // "Content-Type" is first tried as "content-type".
        String value = methodAccessorInterface.invoke(name.toLowerCase());
        if (value != null) {
            return value;
        }
        return methodAccessorInterface.invoke(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        // try the lower-cased header name first, then the name as given
        MethodAccessorInterface<Collection> methodAccessorInterface = this.reflectiveInvoker
                                        .getMethod(Collection.class, this.request, "getHeaderValues", String.class);
        Collection<String> values = null;
        // getHeaderValues is not available on every request implementation
        if (methodAccessorInterface.exists()) {
            values = methodAccessorInterface.invoke(name.toLowerCase());
            if (values == null) {
                values = methodAccessorInterface.invoke(name);
            }
        }
        return toEnumarationOrEmpty(values);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        Collection<String> headerNames = this.reflectiveInvoker
                .invokeGetter(Collection.class, this.request, "getHeaderNames");
        // The header names collection goes through the same conversion as getHeaders, so a null
        // result is handled there.
        return toEnumarationOrEmpty(headerNames);
    }

    @Override
    public String getMethod() {
        return this.reflectiveInvoker.invokeGetter(String.class, this.request, "getMethod");
    }

    @Override
    public String getQueryString() {
        String uri = this.reflectiveInvoker.invokeGetter(String.class, this.request, "getUri");
        if (uri != null) {
            // The query is everything after the first '?', e.g. "/a?x=1&y=2" gives "x=1&y=2",
            // "/a?" gives "", and a URI without '?' gives null.
            final int queryIdx = uri.indexOf('?');
            if (queryIdx >= 0) {
                return uri.substring(queryIdx+1);
            }
        }
        return null;
    }

    @Override
    public String getRequestURI() {
        final String uri = this.reflectiveInvoker.invokeGetter(String.class, this.request, "getUri");
        if (uri == null) {
            return null;
        }
        final int qmIdx = uri.indexOf('?');
        // The index must be greater than zero, so a URI that starts with '?', such as "?x=1", is
        // returned whole rather than as an empty path.
        if (qmIdx > 0) {
            return uri.substring(0, qmIdx);
        }
        return uri;
    }

    @Override
    public StringBuffer getRequestURL() {
        final String uri = this.reflectiveInvoker.invokeGetter(String.class, this.request, "getUri");

        // The URL is the raw URI string, query included, and a missing URI gives an empty buffer
        // rather than null.
        return (uri == null) ? new StringBuffer() : new StringBuffer(uri);
    }

    @Override
    public String getRemoteAddr() {
        // The address takes two hops: the context gives the client connection, and that connection
        // gives the socket address. Either step being null yields null.
        final Object clientConnection = this.reflectiveInvoker.invokeGetter(Object.class, this.requestContext, "getClientConnection");
        if (clientConnection == null) {
            return null;
        }
        final InetSocketAddress remoteAddress = this.reflectiveInvoker.invokeGetter(InetSocketAddress.class, clientConnection, "getRemoteHostAddress");
        if (remoteAddress == null) {
            return null;
        }
        // Only the textual IP of the socket address is returned, without the port.
        return remoteAddress.getAddress().getHostAddress();
    }
}
