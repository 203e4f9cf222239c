/*
 * Supplies default answers for a request wrapper whose subclasses only need to provide header
 * lookup: the server name is read from a header, while attributes, parameters, sessions and paths
 * report empty, zero, null or fixed values. Subclasses can turn possibly-null collections into
 * enumerations with the shared helper.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

public abstract class AbstractMuleRequestWrapper implements ServletRequestWrapperInterface {

    // abstract methods implemented by wrapped objects
    public abstract String getHeader(String name);

    public String getServerName() {
        // Tries lower-case "host" first and falls back to "Host" only when that yields null or an
        // empty string; if both are missing the result is null.
        String serverName = getHeader("host");
        if (serverName == null || serverName.length() <= 0) {
            serverName = getHeader("Host");
        }
        return serverName;
    }

    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(Collections.<String>emptySet());
    }

    public Object getAttribute(String attributeName) {
        return null;
    }

    /**
     * Attributes are not stored, so values set here are dropped and getAttribute keeps returning
     * null.
     */
    public void setAttribute(String attributeName, Object attributeValue) {
    }

    public int getContentLength() {
        return 0;
    }

    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(Collections.<String>emptySet());
    }

    public String[] getParameterValues(String name) {
        return new String[0];
    }

    public String getProtocol() {
        return null;
    }

    public String getContextPath() {
        // Context path, scheme and port are fixed values that do not depend on any header of the
        // request.
        return "/";
    }

    public String getScheme() {
        return "http";
    }

    public int getServerPort() {
        return 0;
    }

    @Override
    public Object getSession(final boolean create) {
        return null;
    }

    @Override
    public Enumeration<String> getSessionAttributeNames() {
        return Collections.enumeration(Collections.<String>emptySet());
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
    public Object getSessionAttribute(final String key) {
        return null;
    }

    protected <T> Enumeration<T> toEnumarationOrEmpty(final Collection<T> collection) {
        // A null collection gives an empty enumeration instead of failing, so subclasses can pass
        // lookup results straight through.
        return collection != null ? Collections.enumeration(collection) : Collections.enumeration(Collections.<T>emptySet());
    }

    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean hasAttributeSupport() {
        return false;
    }
}
