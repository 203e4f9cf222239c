/*
 * Describes a servlet request through methods named after those of the servlet request API, so
 * callers can read a request without depending on the javax or jakarta classes. Most methods
 * declare NoSuchMethodException, IllegalAccessException and InvocationTargetException, so callers
 * must handle or pass them on, as HttpRouteHolder.update and the suppliers in
 * ServletRequestSuppliers do. Extending HeaderGetter lets it serve shared web-request code that
 * reads headers.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

public interface ServletRequestWrapperInterface extends HeaderGetter {

    /**
     * @return the wrapped request object
     */
    Object getAccessedObject();

    String getMethod() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    String getContextPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    String getQueryString() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    String getRequestURI() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    /**
     * Typed as StringBuffer to match the servlet API's getRequestURL.
     */
    StringBuffer getRequestURL() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    String getHeader(String headerName) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    Enumeration<String> getHeaders(String headerName) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    Enumeration<String> getHeaderNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    /**
     * Named after HttpServletRequest.getSession(boolean), where true allows a new session to be
     * created and false does not.
     */
    Object getSession(boolean create) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    /**
     * These read attributes of the request's session, unlike getAttribute and getAttributeNames
     * below, which read request attributes.
     */
    Enumeration<String> getSessionAttributeNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    Object getSessionAttribute(String attributeName) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    /**
     * HttpRouteHolder passes this value and getPathInfo to MappingResolver.resolve to match a
     * route against servlet mappings.
     */
    String getServletPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    String getPathInfo() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    // ServletRequest

    int getContentLength() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    String getProtocol() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    String getScheme() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    String getServerName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    int getServerPort() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException;

    String getRemoteAddr() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    Object getAttribute(String attributeName) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    Enumeration<String> getAttributeNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    void setAttribute(String attributeName, Object attributeValue) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException;

    /**
     * @return enumeration of all parameter names
     */
    Enumeration<String> getParameterNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    /**
     * @return all parameter values for the given name
     */
    String[] getParameterValues(String parameterName) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    /**
     * Declares no NoSuchMethodException, unlike most methods here, so callers only handle the two
     * other reflective exceptions.
     */
    boolean isAsyncStarted() throws IllegalAccessException, InvocationTargetException;

    /**
     * Tells callers whether the attribute methods are available for the wrapped request; it
     * declares no exceptions.
     */
    boolean hasAttributeSupport();

}
