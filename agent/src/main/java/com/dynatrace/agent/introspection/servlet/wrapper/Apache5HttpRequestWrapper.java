/*
 * Adapts an Apache HttpComponents 5 request, held only as Object, to
 * ServletRequestWrapperInterface by looking up and calling its public methods reflectively through
 * one shared invoker. Method, URI, headers, entity, protocol, scheme and authority are read from
 * the request on every call; nothing is cached in the wrapper. The query string and request URI
 * both come from the single getRequestUri value, and parameter lookups in turn parse that query
 * string through RequestUtil. Session, attribute, servlet path, context path and remote address
 * have no backing data here and answer with null, empty or false.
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

/**
 * Exposes an Apache HttpComponents 5 request through the servlet request interface via reflection
 * on its public methods.
 */
public final class Apache5HttpRequestWrapper implements ServletRequestWrapperInterface {

    /**
     * Shared by all instances and created during class initialization, so ServletSensor.get() must
     * already work when this class is first loaded; publicOnly keeps lookups to public methods.
     */
    private final static ReflectiveInvoker INVOKER = ServletSensor.get().getReflectiveInvoker().publicOnly();

    private final Object request;

    /**
     * Rejects null at once, so every accessor below can hand the stored request to the invoker
     * without its own null check.
     */
    public Apache5HttpRequestWrapper(final Object request) {
        if (request == null) {
            throw new NullPointerException();
        }
        this.request = request;
    }

    /**
     * Factory form of the constructor; unlike the JDK wrapper's factory, a null argument throws
     * NullPointerException instead of returning null.
     */
    public static ServletRequestWrapperInterface createInstance(final Object object) {
        return new Apache5HttpRequestWrapper(object);
    }

    @Override
    public Object getAccessedObject() {
        // Every accessor reaches the request through this method, so it is the one target of all
        // reflective calls in this class.
        return request;
    }

    @Override
    public String getMethod() {
        // The method name is read straight from the request object, with no intermediate
        // request-line object.
        return INVOKER.getMethod(String.class, getAccessedObject(), "getMethod").invoke();
    }

    @Override
    public String getContextPath() {
        return null;
    }

    @Override
    public String getQueryString() {
        // Each call fetches the URI again by reflection, and both parameter methods call this, so
        // every parameter lookup costs one such fetch.
        return StringUtils.suffix(getFullRequestURI(), '?');
    }

    @Override
    public String getRequestURI() {
        return StringUtils.prefix(getFullRequestURI(), '?');
    }

    private String getFullRequestURI() {
        // The request URI includes any query part, which getQueryString and getRequestURI split at
        // the first '?'.
        return INVOKER.getMethod(String.class, getAccessedObject(), "getRequestUri").invoke();

    }

    @Override
    public StringBuffer getRequestURL() {
        // Delegates URL assembly to RequestUtil, passing this wrapper together with the current
        // sensor.
        return RequestUtil.createRequestUrl(this, ServletSensor.get());
    }

    @Override
    public Object getSession(boolean create) {
        // This request type has no session, so the create flag is ignored and no session is ever
        // created or returned.
        return null;
    }

    @Override
    public Enumeration<String> getSessionAttributeNames() {
        // Returns null here rather than an empty enumeration, so callers must check for null.
        return null;
    }

    @Override
    public String getHeader(String name) {
        // A missing header stops here with null, so getValue is only invoked on a real header
        // object.
        final Object header = INVOKER.getMethod(Object.class, getAccessedObject(), "getFirstHeader", String.class).invoke(name);
        if (header == null) {
            return null;
        }
        return INVOKER.getMethod(String.class, header, "getValue").invoke();
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        final List<String> headers = new ArrayList<String>();
        // Each matching header is unwrapped to its value in array order; a header whose getValue
        // gives null adds null, and an empty array gives an empty enumeration.
        for (final Object header : INVOKER.getMethod(Object[].class, getAccessedObject(), "getHeaders", String.class).invoke(name)) {
            final String value = INVOKER.getMethod(String.class, header, "getValue").invoke();
            headers.add(value);
        }
        return RequestUtil.asEnumeration(headers);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        final List<String> headerNames = new ArrayList<String>();
        // The no-argument getHeaders returns every header; names repeat once per value.
        for (final Object header : INVOKER.getMethod(Object[].class, getAccessedObject(), "getHeaders").invoke()) {
            headerNames.add(INVOKER.getMethod(String.class, header, "getName").invoke());
        }
        return RequestUtil.asEnumeration(headerNames);
    }

    @Override
    public Object getSessionAttribute(String key) {
        return null;
    }

    @Override
    public String getServletPath()
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    @Override
    public String getPathInfo() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    @Override
    public int getContentLength() {
        // No check for an entity-enclosing request type is made here, so getEntity is looked up on
        // every request.
        final Object entity = INVOKER.getMethod(Object.class, getAccessedObject(), "getEntity").invoke();
        if (entity == null) {
            return 0;
        }
        // The entity reports its length as a Long; intValue truncates anything above
        // Integer.MAX_VALUE, and a missing entity or length gives 0.
        final Long contentLenghRAw = INVOKER.getMethod(Long.class, entity, "getContentLength").invoke();
        if (contentLenghRAw == null) {
            return 0;
        }
        return contentLenghRAw.intValue();
    }

    @Override
    public String getProtocol() {
        final Object protocol = INVOKER.getMethod(Object.class, getAccessedObject(), "getProtocolVersion").invoke();
        return INVOKER.getMethod(String.class, protocol, "getProtocol").invoke();
    }

    @Override
    public String getScheme() {
        return INVOKER.getMethod(String.class, getAccessedObject(), "getScheme").invoke();
    }

    @Override
    public String getServerName() {
        // Host and port come from the request authority, so a null authority fails on the second
        // reflective call.
        final Object authority = INVOKER.getMethod(Object.class, getAccessedObject(), "getAuthority").invoke();
        return INVOKER.getMethod(String.class, authority, "getHostName").invoke();
    }

    @Override
    public int getServerPort() {
        final Object authority = INVOKER.getMethod(Object.class, getAccessedObject(), "getAuthority").invoke();
        // Unboxes the port directly; a null result would throw NullPointerException.
        return INVOKER.getMethod(int.class, authority, "getPort").invoke();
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
    public Object getAttribute(String attributeName) {
        return null;
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        // Empty enumeration, in contrast to getSessionAttributeNames, which returns null.
        return RequestUtil.emptyEnum();
    }

    /**
     * Attributes are dropped, which matches hasAttributeSupport returning false and getAttribute
     * always returning null.
     */
    @Override
    public void setAttribute(String attributeName, Object attributeValue) {

    }

    @Override
    public Enumeration<String> getParameterNames() {
        // Parameter names and values are parsed from the query string only.
        return RequestUtil.asEnumeration(RequestUtil.getParameterNames(getQueryString()));
    }

    @Override
    public String[] getParameterValues(final String name) {
        // The name is matched against the query string; RequestUtil.asArray turns the collected
        // values into the returned array.
        return RequestUtil.asArray(RequestUtil.getParameterValues(getQueryString(), name));
    }
}
