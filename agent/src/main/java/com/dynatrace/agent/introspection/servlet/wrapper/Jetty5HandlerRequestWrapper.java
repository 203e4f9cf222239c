/*
 * Exposes a request object through the servlet-style request interface by calling its public
 * methods by name via Reflection.invokePublicMethod. Many servlet names map to differently named
 * methods on the wrapped object: getField for a header, getPath for the context path, getHost for
 * the server name, and getRequestedURL for the URL. Session access, servlet path and path info
 * always return null, and async is reported as not started. Instances come only from
 * createInstance, which returns null for a null request.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * Request wrapper for Jetty 5
 */
@SuppressWarnings("unused")
public class Jetty5HandlerRequestWrapper implements ServletRequestWrapperInterface {

    private final Object request;

    @IntrospectionCall
    public static ServletRequestWrapperInterface createInstance(Object request) {
        // Null input gives a null wrapper, so every constructed wrapper holds a non-null request.
        if (request == null)
            return null;

        // The class name is logged only when the servlet introspection debug flag is on, avoiding
        // string building otherwise.
        if (DebugFlags.debugServletIntrospectionJava) {
            Logger.logDebugF("servlet   ", "Creating Jetty5HandlerRequestWrapper for " + request.getClass().getName());
        }

        return new Jetty5HandlerRequestWrapper(request);
    }

    private Jetty5HandlerRequestWrapper(Object request) {
        this.request = request;
    }

    public Object getAccessedObject() {
        return request;
    }

    /**
     * Session data is not reachable through this wrapper; callers receive null here, not an empty
     * enumeration.
     */
    public Enumeration<String> getSessionAttributeNames() {
        return null;
    }

    public Object getSessionAttribute(String key) {
        return null;
    }

    /**
     * Servlet path and path info are not provided and always come back as null despite the
     * declared checked exceptions.
     */
    public String getServletPath()
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    public String getPathInfo()
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    public Object getSession(boolean create) {
        return null;
    }

    public String getHeader(String headerName) {
        // A single header value is read through getField; the cast assumes the call returns a
        // String or null.
        return (String) Reflection.invokePublicMethod(
                request,
                "getField",
                new Class[]{String.class},
                new Object[]{headerName});
    }

    public Enumeration<String> getHeaders(String headerName) {
        // Multiple header values come straight from getFieldValues, cast to an enumeration without
        // conversion.
        return (Enumeration<String>) Reflection.invokePublicMethod(request,
                "getFieldValues",
                new Class[]{String.class},
                new Object[]{headerName});
    }

    public Enumeration<String> getHeaderNames() {
        return (Enumeration<String>) Reflection.invokePublicMethod(request, "getFieldNames");
    }

    public String getMethod() {
        return (String) Reflection.invokePublicMethod(request, "getMethod");
    }

    public String getContextPath() {
        return (String) Reflection.invokePublicMethod(request, "getPath");
    }

    public String getQueryString() {
        return (String) Reflection.invokePublicMethod(request, "getQuery");
    }

    public String getRequestURI() {
        // The URI object's string form is cut at the first '?', e.g. "/shop/cart?id=7" gives
        // "/shop/cart", while a URI without '?' is returned whole.
        String uri = Reflection.invokePublicMethod(request, "getURI").toString();
        int indexIfQ = uri.indexOf('?');
        if (indexIfQ != -1) {
            return uri.substring(0, indexIfQ);
        }
        return uri;
    }

    public StringBuffer getRequestURL() {
        return (StringBuffer) Reflection.invokePublicMethod(request, "getRequestedURL");
    }

    public int getContentLength() {
        // The result is unboxed from Integer, so this relies on getContentLength returning a
        // non-null Integer.
        return (Integer) Reflection.invokePublicMethod(request, "getContentLength");
    }

    public Enumeration<String> getParameterNames() {
        // The parameter names arrive as a Set and are wrapped into an enumeration for the
        // servlet-style interface.
        return Collections.enumeration((Set<String>) Reflection.invokePublicMethod(request, "getParameterNames"));
    }

    public String[] getParameterValues(String parameterName) {
        List<String> values = (List<String>) Reflection.invokePublicMethod(request,
                "getParameterValues",
                new Class[]{String.class},
                new Object[]{parameterName});
        // A null list gives null; an empty list gives an empty array.
        if (values == null) {
            return null;
        }
        // toArray with a zero-length array allocates an array of the list's exact size, e.g. ["a",
        // "b"] gives a two-element array.
        return values.toArray(new String[0]);
    }

    public String getProtocol() {
        return (String) Reflection.invokePublicMethod(request, "getScheme");
    }

    public String getScheme() {
        return (String) Reflection.invokePublicMethod(request, "getScheme");
    }

    public String getServerName() {
        return (String) Reflection.invokePublicMethod(request, "getHost");
    }

    public int getServerPort() {
        // Like the content length, the port is unboxed from the reflective result and needs a
        // non-null Integer.
        return (Integer) Reflection.invokePublicMethod(request, "getPort");
    }

    public String getRemoteAddr() {
        return (String) Reflection.invokePublicMethod(request, "getRemoteAddr");
    }

    public Object getAttribute(String key) {
        // Attribute calls pass straight through to the request's own getAttribute and setAttribute
        // by name.
        return Reflection.invokePublicMethod(request, "getAttribute",
                new Class[]{String.class},
                new Object[]{key});

    }

    public Enumeration<String> getAttributeNames() {
        return (Enumeration<String>) Reflection.invokePublicMethod(request, "getAttributeNames");
    }

    public void setAttribute(String name, Object value) {
        Reflection.invokePublicMethod(request, "setAttribute",
                new Class[]{String.class, Object.class},
                new Object[]{name, value});
    }

    public boolean isAsyncStarted() {
        return false;
    }

    /**
     * Returning true tells callers that getAttribute and setAttribute are backed by the wrapped
     * request.
     */
    public boolean hasAttributeSupport() {
        return true;
    }
}
