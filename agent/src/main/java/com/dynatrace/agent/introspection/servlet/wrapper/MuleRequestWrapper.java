/*
 * Wraps an object whose class name ends in HttpServerConnection. createInstance reads a request
 * from it via readRequest and keeps both objects, and the constructor caches the request's request
 * line. Method, query and URI are derived from that request line, headers from the request's
 * header objects, and the remote address from the connection's getRemoteClientAddress normalised
 * by InetAddressUtil. Each request-line method returns null when no request line was obtained.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.InetAddressUtil;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Request wrapper for a Mule HttpServerConnection
 */
@SuppressWarnings("unused")
public final class MuleRequestWrapper extends AbstractMuleRequestWrapper {

    /**
     * Reflection invoker
     */
    public final static ReflectiveInvoker muleReflectionInvoker = ServletSensor.get().getReflectiveInvoker();

    /**
     * The wrapped HttpRequest
     */
    private final Object request;

    /**
     * The wrapped HttpServerConnection
     */
    private final Object httpServerConnection;

    /**
     * The request line for this request
     */
    private final Object requestLine;


    /**
     * Constructor
     *
     * @param request the wrapped HttpRequest
     * @param httpServerConnection the wrapped http server connection
     */
    private MuleRequestWrapper(Object request, Object httpServerConnection) {
        this.request = request;
        this.httpServerConnection = httpServerConnection;
        // The request line is fetched once at construction and may be null, which every method
        // reading it checks first.
        this.requestLine = muleReflectionInvoker.invokeGetter(Object.class, request, "getRequestLine");
    }

    /**
     * Creates an instance for the given HttpServerConnection
     *
     * @param toWrap http server connection
     * @return a new instance of MuleRequestWrapper or null if toWrap is null
     */
    public static ServletRequestWrapperInterface createInstance(Object toWrap) {
        if (toWrap == null)
            return null;

        final String className = toWrap.getClass().getName();
        // Only classes whose name ends with HttpServerConnection are accepted; any other non-null
        // object gives null.
        if (className.endsWith("HttpServerConnection")) {
            // readRequest is called once per createInstance, and a null request prevents wrapper
            // creation.
            final Object request = muleReflectionInvoker.invokeGetter(Object.class, toWrap, "readRequest");
            if (request == null) {
                return null;
            }
            return new MuleRequestWrapper(request, toWrap);
        }
        return null;
    }

    public Object getAccessedObject() {
        return request;
    }

    @Override
    public String getHeader(String name) {
        // Only the first header with that name is consulted; its value is read through the header
        // object's getValue.
        final Object firstHeader = muleReflectionInvoker.getMethod(Object.class, request, "getFirstHeader", String.class).invoke(name);
        if (firstHeader != null) {
            return muleReflectionInvoker.getMethod(String.class, firstHeader, "getValue").invoke();
        }
        return null;
    }

    public Enumeration<String> getHeaders(String name) {
        String value = getHeader(name);
        // Because it builds on getHeader, the enumeration holds at most one value, or none.
        return value == null?Collections.enumeration(Collections.<String>emptySet()):Collections.enumeration(Collections.singleton(value));
    }

    public Enumeration<String> getHeaderNames() {
        final Object[] arrHeaders = muleReflectionInvoker.invokeGetter(Object[].class, request, "getHeaders");
        if (arrHeaders != null) {
            ArrayList<String> rv = new ArrayList<String>();
            // Each header object contributes its name, so a repeated header appears more than
            // once; headers with a null name are skipped.
            for (int i=0;i<arrHeaders.length;++i) {
                final String name = muleReflectionInvoker.invokeGetter(String.class, arrHeaders[i], "getName");
                if (name != null) {
                    rv.add(name);
                }
            }
            return Collections.enumeration(rv);
        }
        return Collections.enumeration(Collections.<String>emptySet());
    }

    public String getMethod() {
        if (requestLine == null) return null;
        return muleReflectionInvoker.invokeGetter(String.class, requestLine, "getMethod");
    }

    public String getQueryString() {
        if (requestLine == null) return null;
        final String uri = muleReflectionInvoker.invokeGetter(String.class, requestLine, "getUri");
        if (uri != null) {
            final int queryIdx = uri.indexOf('?');
            // The query is the part after the first '?', e.g. "/x?a=1" gives "a=1", and no '?'
            // gives null.
            if (queryIdx >= 0) {
                return uri.substring(queryIdx+1);
            }
        }
        return null;
    }

    public String getRequestURI() {
        if (requestLine == null) return null;
        // getUrlWithoutParams is preferred. Only when it yields null is getUri fetched and cut at
        // a '?' past index 0.
        String uri = muleReflectionInvoker.invokeGetter(String.class, requestLine, "getUrlWithoutParams");
        if (uri != null) {
            return uri;
        }
        uri = muleReflectionInvoker.invokeGetter(String.class, requestLine, "getUri");
        if (uri == null) return null;
        final int qmIdx = uri.indexOf('?');
        if (qmIdx > 0) {
            return uri.substring(0, qmIdx);
        }
        return uri;

    }

    public StringBuffer getRequestURL() {
        // A missing request line gives null here, while a missing URL gives an empty buffer, so
        // callers can see either result.
        if (requestLine == null) return null;
        final String uri = muleReflectionInvoker.invokeGetter(String.class, requestLine, "getUrlWithoutParams");

        return (uri == null) ? new StringBuffer() : new StringBuffer(uri);
    }

    public String getRemoteAddr() {
        if (httpServerConnection == null) return null;
        // The raw client address string is passed to InetAddressUtil to extract the IP address.
        return InetAddressUtil.getIpAddressFromString(muleReflectionInvoker.invokeGetter(String.class, httpServerConnection, "getRemoteClientAddress"));
    }
}
