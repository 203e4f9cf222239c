/*
 * Adapts a javax.servlet HttpServletRequest to the agent's ServletRequestWrapperInterface by
 * forwarding almost every call straight to the held request. Session reads never create a session.
 * A StringIndexOutOfBoundsException while reading the query string becomes null. The async check
 * is resolved by reflection on each call, and any failure there yields false. The checked
 * reflection exceptions in many signatures come from the shared interface; the direct servlet
 * calls made here do not declare them.
 */
package com.dynatrace.agent.introspection.servlet.impl;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JavaxHttpServletRequestWrapper implements ServletRequestWrapperInterface {
	/**
	 * Never null, because the constructor rejects null, so every forwarding method can dereference
	 * it without a check.
	 */
	protected final HttpServletRequest request;

	public JavaxHttpServletRequestWrapper(HttpServletRequest request) {
		if (request == null) throw new NullPointerException();

		this.request = request;
	}

	@Override
    public Object getAccessedObject() {
		// Returns the wrapped request itself, so callers can reach the container's own object
		// through the interface.
		return request;
	}

	@Override
    public String getHeader(String name) throws SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getHeader(name);
	}

	@Override
    public Enumeration getHeaderNames() throws SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getHeaderNames();
	}

	@Override
    public String getMethod() throws SecurityException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		return request.getMethod();
	}

	@Override
    public String getContextPath() {
		return request.getContextPath();
	}

	@Override
    public String getQueryString() throws SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		// If the container throws StringIndexOutOfBoundsException while producing the query
		// string, the request is reported as having no query (null) instead of propagating the
		// exception.
		try {
		return request.getQueryString();
		} catch (StringIndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
    public String getRequestURI() throws SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getRequestURI();
	}

	@Override
    public StringBuffer getRequestURL() throws SecurityException {
		return request.getRequestURL();
	}

	@Override
    public Object getSession(boolean create) throws SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		// Exposes the container's HttpSession as a plain Object; with create false the servlet API
		// gives null when no session exists.
		return request.getSession(create);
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
    public String getServerName() throws SecurityException {
		return request.getServerName();
	}

	@Override
    public String getRemoteAddr() throws SecurityException {
		return request.getRemoteAddr();
	}

	@Override
    public Object getAttribute(String name) throws SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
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
    public Enumeration getHeaders(String name) throws SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getHeaders(name);
	}

	@Override
    public Enumeration getSessionAttributeNames() throws SecurityException {
		// Passes false so listing session attributes never creates a session as a side effect;
		// with no session the result is null, not an empty enumeration.
		HttpSession session = request.getSession(false);
		if (session == null) return null;
		return session.getAttributeNames();
	}

	@Override
    public Object getSessionAttribute(String key) throws SecurityException {
		// Uses the same non-creating lookup as above, so a missing session and a missing key both
		// give null.
		HttpSession session = request.getSession(false);
		if (session == null) return null;
		return session.getAttribute(key);
	}

	@Override
    public String getServletPath() throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		return request.getServletPath();
	}

	@Override
    public String getPathInfo() throws IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		return request.getPathInfo();
	}

	@Override
    public int getServerPort() {
		return request.getServerPort();
	}

	@Override
    public String getScheme() {
		return request.getScheme();
	}

	@Override
    public void setAttribute(String name, Object o) {
		request.setAttribute(name, o);
	}

	@Override
    public boolean isAsyncStarted() {
		try {
			// Looked up on the runtime class at each call instead of being called directly, so a
			// request class without isAsyncStarted gives a null Method and the result false.
			Method method = Reflection.findMethod(request.getClass(), "isAsyncStarted");
			return (method != null) && (Boolean)method.invoke(request);
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
    public boolean hasAttributeSupport() {
		// Attributes live on the real request, so values passed to setAttribute can be read back
		// with getAttribute.
		return true;
	}
}
