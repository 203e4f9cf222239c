/*
 * Answers attribute and header lookups through a UemRequestHook built from the agent's request
 * wrapper, application configuration, caching flag and debug flag; the other calls go to the
 * wrapped request through the superclass.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Enumeration;

public class CacheHookingRequestWrapper extends HttpServletRequestWrapper implements HttpServletRequest {

	/**
	 * Receives every attribute and header read made on this wrapper.
	 */
	private final UemRequestHook uemRequestHook;

	public CacheHookingRequestWrapper(HttpServletRequest request, UemServletRequestWrapperInterface uemRequest, ApplicationConfiguration applicationConfiguration, boolean isCachingEnabled, boolean debug) {
		super(request);
		this.uemRequestHook = new UemRequestHook(uemRequest, applicationConfiguration, isCachingEnabled, debug);
	}

	@Override
	public Object getAttribute(String name) {
		return uemRequestHook.getAttribute(name);
	}

	@Override
	public long getDateHeader(String name) {
		return uemRequestHook.getDateHeader(name);
	}

	@Override
	public String getHeader(String name) {
		return uemRequestHook.getHeader(name);
	}

	@Override
	public Enumeration getHeaders(String name) {
		return uemRequestHook.getHeaders(name);
	}

	@Override
	public Enumeration getHeaderNames() {
		return uemRequestHook.getHeaderNames();
	}

	@Override
	public void setRequest(ServletRequest request) {
		super.setRequest(request);
		// The hook is switched to the new request as well, so the wrapper and the hook read from
		// the same request.
		uemRequestHook.setRequest(request);
	}

	/**
	 * Only defers to the superclass.
	 */
	@Override
    public boolean isRequestedSessionIdFromUrl() {
        return super.isRequestedSessionIdFromUrl();
    }

}
