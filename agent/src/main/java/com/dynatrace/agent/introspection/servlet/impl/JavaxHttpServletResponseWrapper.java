/*
 * Adapts a javax.servlet HttpServletResponse to the agent's response interface. Header writes and
 * the committed check go straight to the response. Header and content-type reads are delegated to
 * a ReflectiveServlet30Accessor that the constructor builds once over the same response. The
 * status is not read and is reported as -1.
 */
package com.dynatrace.agent.introspection.servlet.impl;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.wrapper.ReflectiveServlet30Accessor;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

public class JavaxHttpServletResponseWrapper implements
		ServletResponseWrapperInterface {
	protected final HttpServletResponse response;
	private final ReflectiveServlet30Accessor servlet30Accessor;

	public JavaxHttpServletResponseWrapper(HttpServletResponse response) {
		if (response == null) throw new NullPointerException();
		this.response = response;
		// Created once per wrapper and bound to this response, so getHeaders, getHeaderNames and
		// getContentType all share it.
		this.servlet30Accessor = new ReflectiveServlet30Accessor(response);
	}

	@Override
    public Object getAccessedObject() {
		return response;
	}

	@Override
    public void setHeader(String name, String value) throws SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		response.setHeader(name, value);
	}

	@Override
    public boolean isCommitted() throws SecurityException {
		return response.isCommitted();
	}

	@Override
    public Enumeration getHeaders(String name) {
		return servlet30Accessor.getHeaders(name);
	}

	@Override
    public Enumeration getHeaderNames() {
		return servlet30Accessor.getHeaderNames();
	}

	@Override
    public String getContentType() {
		return servlet30Accessor.getContentType();
	}

	@Override
    public int getStatus() {
		// A fixed -1 is returned; the container's status code is not consulted here.
		return -1;
	}

}
