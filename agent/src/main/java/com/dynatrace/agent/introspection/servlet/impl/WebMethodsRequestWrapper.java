/*
 * Presents an HTTPState object, which is not a servlet request, through the agent's servlet
 * request interface. Request line, host, port and header values are read from the state on each
 * call, and the full URL is rebuilt from scheme, local host, port and URI. Servlet-only features
 * such as attributes, parameters, sessions, servlet path and path info have no source here. They
 * return empty enumerations, null or fixed values, and hasAttributeSupport reports false so
 * callers can tell. Instances are made only through createInstance, which checks the type of the
 * object it receives.
 */
package com.dynatrace.agent.introspection.servlet.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Enumeration;

public class WebMethodsRequestWrapper implements ServletRequestWrapperInterface {
    /**
     * Every value this wrapper reports is read from this state at call time; nothing is cached.
     */
    private final HTTPState state;

    public static ServletRequestWrapperInterface createInstance(Object state) {
        // Any object that is not an HTTPState yields null instead of an exception, so callers must
        // check the result.
        if (state instanceof HTTPState) return new WebMethodsRequestWrapper((HTTPState)state);
        if (DebugFlags.debugServletIntrospectionJava) Logger.logDebug("servlet   ", Logger.Padding.ABORT, "WebMethodsRequestWrapper#createInstance will return null, as !(state instanceof HTTPState) " + state.getClass().getCanonicalName());
        return null;
    }

    private WebMethodsRequestWrapper(HTTPState state) {
        this.state = state;
    }

    @Override
    public Object getAccessedObject() {
        return state;
    }

    @Override
    public String getRequestURI() {
        String uri = state.getHttpRequestUrl();

        if (uri != null) {
            // Adds a leading slash where missing, so 'invoke/foo' becomes '/invoke/foo'; a null
            // URL stays null.
            if (!uri.startsWith("/")) return "/" + uri;
        }

        return uri;
    }

    @Override
    public StringBuffer getRequestURL() {
        // This is only the initial capacity; the buffer grows as parts are appended.
        StringBuffer url = new StringBuffer(48);
        String scheme = state.getSubProtocol();
        int port = state.getLocalPort();

        url.append(scheme);
        url.append("://");
        url.append(getServerName());

        if ((port > 0) &&
                (((scheme.equalsIgnoreCase("http") && (port != 80))) ||
                 ((scheme.equalsIgnoreCase("https") && (port != 443)))))
        {
            url.append(':');
            url.append(port);
        }

        // Uses the normalised URI, so the path follows the host with a slash even when the state's
        // URL lacks one.
        url.append(getRequestURI());

        return url;
    }

    @Override
    public String getHeader(String name) {
        return state.getRequestFieldValue(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        // The state offers one value per header name, so the enumeration always holds exactly one
        // element, the same value getHeader returns.
        return Collections.enumeration(Collections.singleton(state.getRequestFieldValue(name)));
    }

    @Override
    public String getQueryString() {
        return state.getHttpRequestUrlQuery();
    }

    @Override
    public String getMethod() {
        // The state's numeric request type is used as an index into the HttpHeader.reqStrType name
        // array to produce the method name.
        return HttpHeader.reqStrType[state.getRequestType()];
    }

    @Override
    public String getServerName() {
        return state.getLocalHost();
    }

	@Override
    public String getProtocol() {
		return state.getSubProtocol();
	}

    @Override
    public Enumeration<String> getHeaderNames() {
        // Header names are the keys of the state's header-to-values table.
        return state.getRequestHeaderAsValues().keys();
    }

    @Override
    public int getContentLength() {
        // Derived from the Content-Length header: '512' gives 512, while a missing or non-numeric
        // header gives -1.
        String contentLength = getHeader("Content-Length");
        if (contentLength == null) return -1;
        try {
             return Integer.parseInt(contentLength);
        } catch (NumberFormatException nfe) {
            if (DebugFlags.debugServletIntrospectionJava) Logger.logException(Logger.LogLevel.DEBUG, "servlet   ", "WebmethodsRequestWrapper.getContentLength", nfe);
            return -1;
        }
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    @Override
    public Object getAttribute(String name) {
        return null;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    @Override
    public String[] getParameterValues(String name) {
        return null;
    }

    @Override
    public String getRemoteAddr() {
        return state.getHostAddr();
    }

    @Override
    public Enumeration<String> getSessionAttributeNames() {
        return Collections.enumeration(Collections.<String>emptyList());
    }

    @Override
    public Object getSessionAttribute(String key) {
        return null;
    }

    @Override
    public String getServletPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    @Override
    public String getPathInfo() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    @Override
    public String getContextPath() {
        // The state provides no context path, so the root path is reported.
        return "/";
    }

    @Override
    public Object getSession(boolean create) {
        return null;
    }

    @Override
    public String getScheme() {
        // Scheme and protocol both come from getSubProtocol, so getScheme and getProtocol return
        // the same string.
        return state.getSubProtocol();
    }

    @Override
    public int getServerPort() {
        return state.getLocalPort();
    }

    @Override
    public void setAttribute(String name, Object value) {
        // there are no attributes
    }

    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean hasAttributeSupport() {
        // Signals that setAttribute does nothing and getAttribute always yields null for this
        // wrapper.
        return false;
    }
}
