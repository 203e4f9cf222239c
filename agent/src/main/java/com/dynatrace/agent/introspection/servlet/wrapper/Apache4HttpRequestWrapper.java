/*
 * Adapts an HTTP request object from the Apache HttpCore 4 API to the servlet-style request
 * interface, calling its methods by name through a shared reflective invoker so no compile-time
 * dependency on that library is needed. Header, method, URI and protocol values come from the
 * request and its request line; query string, parameters, server name and port are derived from
 * the raw URI and the Host header. Servlet-only concepts such as sessions, attributes, paths and
 * scheme answer null, empty or false.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class Apache4HttpRequestWrapper implements ServletRequestWrapperInterface {

    /**
     * Resolved once when the class loads, so the sensor must already be available at that point;
     * all wrappers of this type share it.
     */
    private final static ReflectiveInvoker INVOKER = ServletSensor.get().getReflectiveInvoker().publicOnly();

    private final Object request;

    public Apache4HttpRequestWrapper(final Object request) {
        // Rejecting null here lets every accessor call the request without checking it.
        if (request == null) {
            throw new NullPointerException();
        }
        this.request = request;
    }

    public static ServletRequestWrapperInterface createInstance(final Object object) {
        return new Apache4HttpRequestWrapper(object);
    }

    @Override
    public Object getAccessedObject() {
        return request;
    }

    @Override
    public Object getSession(final boolean create) {
        return null;
    }

    @Override
    public Enumeration<String> getSessionAttributeNames() {
        return RequestUtil.emptyEnum();
    }

    @Override
    public Object getSessionAttribute(final String key) {
        return null;
    }

    @Override
    public String getServletPath()
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    @Override
    public String getPathInfo()
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    @Override
    public String getHeader(final String name) {
        // getFirstHeader yields a header object or null; only a present header is asked for its
        // value, so a missing header returns null.
        Object header = INVOKER.getMethod(Object.class, request, "getFirstHeader", String.class).invoke(name);
        if (header == null) {
            return null;
        }
        return INVOKER.getMethod(String.class, header, "getValue").invoke();
    }

    @Override
    public Enumeration<String> getHeaders(final String name) {
        List<String> headers = new ArrayList<String>();
        // Each header object matching the name contributes its value, in the order the request
        // returns them.
        for (final Object header : INVOKER.getMethod(Object[].class, request, "getHeaders", String.class).invoke(name)) {
            final String value = INVOKER.getMethod(String.class, header, "getValue").invoke();
            headers.add(value);
        }
        return RequestUtil.asEnumeration(headers);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        List<String> headerNames = new ArrayList<String>();
        // Names are collected from every header, so a name repeated in the request appears once
        // per occurrence.
        for (final Object header : INVOKER.getMethod(Object[].class, request, "getAllHeaders").invoke()) {
            headerNames.add(INVOKER.getMethod(String.class, header, "getName").invoke());
        }
        return RequestUtil.asEnumeration(headerNames);
    }

    @Override
    public String getMethod() {
        // Method and URI both come from the request line object returned by getRequestLine, not
        // from the request itself.
        final Object requestLine = INVOKER.getMethod(Object.class, request, "getRequestLine").invoke();
        return INVOKER.getMethod(String.class, requestLine, "getMethod").invoke();
    }

    @Override
    public String getContextPath() {
        return null;
    }

    @Override
    public String getQueryString() {
        // Query string and request URI are both derived from the same raw request-line URI, using
        // '?' as the split character.
        return StringUtils.suffix(getFullRequestURI(), '?');
    }

    @Override
    public String getRequestURI() {
        return StringUtils.prefix(getFullRequestURI(), '?');
    }

    private String getFullRequestURI() {
        final Object requestLine = INVOKER.getMethod(Object.class, request, "getRequestLine").invoke();
        return INVOKER.getMethod(String.class, requestLine, "getUri").invoke();
    }

    @Override
    public StringBuffer getRequestURL() {
        // Assembled by RequestUtil from this wrapper and the sensor.
        return RequestUtil.createRequestUrl(this, ServletSensor.get());
    }

    @Override
    public Object getAttribute(final String name) {
        return null;
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return RequestUtil.emptyEnum();
    }

    @Override
    public int getContentLength() {
        // Only requests implementing HttpEntityEnclosingRequest have a body entity; any other
        // request type reports 0 without calling getEntity.
        if (!isA(request.getClass(), "org.apache.http.HttpEntityEnclosingRequest")) {
            return 0;
        }
        final Object entity = INVOKER.getMethod(Object.class, request, "getEntity").invoke();
        if (entity == null) {
            return 0;
        }
        // The entity reports its length as a long; a missing entity or a null length both map to 0.
        final Long length = INVOKER.getMethod(Long.class, entity, "getContentLength").invoke();
        if (length == null) {
            return 0;
        }
        return length.intValue();
    }

    /**
     * Walks the superclass chain and all implemented interfaces; the check succeeds when any class
     * or interface in the hierarchy carries that exact name.
     */
    private static boolean isA(final Class<?> clazz, final String className) {
        if (clazz == null) {
            return false; // reached root, class not found
        }
        // Comparing names instead of Class objects avoids resolving the Apache type through the
        // agent's own class loader.
        if (clazz.getName().equals(className)) {
            return true;
        }
        // Interfaces are searched recursively before the superclass, which also finds
        // super-interfaces.
        for (final Class<?> iface : clazz.getInterfaces()) {
            if (isA(iface, className)) {
                return true;
            }
        }
        return isA(clazz.getSuperclass(), className);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // Parameters are parsed from the query string only, so a request body never contributes
        // names or values.
        return RequestUtil.asEnumeration(RequestUtil.getParameterNames(getQueryString()));
    }

    @Override
    public String[] getParameterValues(final String desiredKey) {
        return RequestUtil.asArray(RequestUtil.getParameterValues(getQueryString(), desiredKey));
    }

    @Override
    public String getProtocol() {
        // The protocol name is read from the request's protocol version object.
        final Object protocol = INVOKER.getMethod(Object.class, request, "getProtocolVersion").invoke();
        return INVOKER.getMethod(String.class, protocol, "getProtocol").invoke();
    }

    @Override
    public String getScheme() {
        return null;
    }

    @Override
    public String getServerName() {
        final String hostHeader = getHeader("Host");
        // Everything before the first ':' is the server name, so "example.com:8080" gives
        // "example.com"; a header without a colon is returned whole, and a missing header gives
        // null.
        return hostHeader == null ? null : (hostHeader.indexOf(':') < 0 ? hostHeader : hostHeader.substring(0, hostHeader.indexOf(':')));
    }

    @Override
    public int getServerPort() {
        final String hostHeader = getHeader("Host");
        if (hostHeader == null) {
            return -1;
        }
        final int colonIndex = hostHeader.indexOf(':');
        // The port is the text after the first ':'; "example.com:8080" gives 8080, while
        // "example.com" or a non-numeric suffix such as "example.com:x" gives -1.
        final String portString = colonIndex < 0 ? null : hostHeader.substring(colonIndex + 1);
        try {
            return portString == null ? -1 : Integer.parseInt(portString);
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    @Override
    public String getRemoteAddr() {
        return null;
    }

    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean hasAttributeSupport() {
        return false;
    }

    @Override
    public void setAttribute(final String attributeName, final Object attributeValue) {
    }
}
