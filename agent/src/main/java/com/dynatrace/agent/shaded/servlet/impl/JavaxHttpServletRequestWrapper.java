/*
 * Adapts a jakarta.servlet HttpServletRequest to the agent's ServletRequestWrapperInterface, so
 * agent code can read request data through one interface. Most methods pass straight through to
 * the wrapped request. The session helpers look up the session without creating one.
 * getQueryString turns a StringIndexOutOfBoundsException from the container into null.
 * isAsyncStarted finds its method reflectively on the runtime class and falls back to false. The
 * wrapped request is fixed at construction and is never null.
 */
package com.dynatrace.agent.shaded.servlet.impl;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

public class JavaxHttpServletRequestWrapper implements ServletRequestWrapperInterface {

    /**
     * The wrapped request, set once in the constructor; every accessor reads through it.
     */
    protected final HttpServletRequest request;

    public JavaxHttpServletRequestWrapper(HttpServletRequest request) {
        // Rejecting null here lets every method below dereference request without its own check.
        if (request == null) {
            throw new NullPointerException();
        }
        this.request = request;
    }

    @Override
    public Object getAccessedObject() {
        return request;
    }

    @Override
    public boolean hasAttributeSupport() {
        // An HTTP servlet request always carries attributes, so callers may use setAttribute and
        // getAttribute without further checks.
        return true;
    }

    @Override
    public void setAttribute(String name, Object o) {
        request.setAttribute(name, o);
    }

    @Override
    public Object getAttribute(String name) throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return request.getAttribute(name);
    }

    @Override
    public Enumeration getAttributeNames() throws SecurityException {
        return request.getAttributeNames();
    }

    @Override
    public Enumeration getParameterNames() throws SecurityException {
        return request.getParameterNames();
    }

    @Override
    public String[] getParameterValues(String name) throws SecurityException {
        return request.getParameterValues(name);
    }

    @Override
    public Enumeration getHeaders(String name) throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return request.getHeaders(name);
    }

    @Override
    public String getHeader(String name) throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return request.getHeader(name);
    }

    @Override
    public Enumeration getHeaderNames() throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return request.getHeaderNames();
    }

    @Override
    public Enumeration getSessionAttributeNames() throws SecurityException {
        // Passing false avoids creating a session just to inspect it; with no session the result
        // is null, not an empty enumeration.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        return session.getAttributeNames();
    }

    @Override
    public Object getSessionAttribute(String key) throws SecurityException {
        // Same non-creating lookup as getSessionAttributeNames, so null means either no session or
        // no such key.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        return session.getAttribute(key);
    }

    @Override
    public Object getSession(boolean create) throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // Unlike the two helpers above, this may create a session when create is true.
        return request.getSession(create);
    }

    @Override
    public String getServletPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return request.getServletPath();
    }

    @Override
    public String getPathInfo() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return request.getPathInfo();
    }

    @Override
    public String getScheme() {
        return request.getScheme();
    }

    @Override
    public String getServerName() throws SecurityException {
        return request.getServerName();
    }

    @Override
    public int getServerPort() {
        return request.getServerPort();
    }

    @Override
    public String getContextPath() {
        return request.getContextPath();
    }

    @Override
    public String getRemoteAddr() throws SecurityException {
        return request.getRemoteAddr();
    }

    @Override
    public String getRequestURI() throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return request.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL() throws SecurityException {
        return request.getRequestURL();
    }

    @Override
    public int getContentLength() throws SecurityException {
        return request.getContentLength();
    }

    @Override
    public String getProtocol() throws SecurityException {
        return request.getProtocol();
    }

    @Override
    public String getQueryString() throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        try {
            return request.getQueryString();
        } catch (StringIndexOutOfBoundsException e) {
            //a container failing to parse the query string is treated as having none
            return null;
        }
    }

    @Override
    public String getMethod() throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return request.getMethod();
    }

    @Override
    public boolean isAsyncStarted() {
        try {
            // The method is found on the request's runtime class rather than called directly, so a
            // request class without isAsyncStarted yields a null lookup and the result false.
            Method method = Reflection.findMethod(request.getClass(), "isAsyncStarted");
            return method != null && (Boolean) method.invoke(request);
        } catch (Throwable t) {
            // Any failure counts as not async-started, including an exception thrown by the
            // invoked method or a null result that cannot be unboxed.
            return false;
        }
    }

}
