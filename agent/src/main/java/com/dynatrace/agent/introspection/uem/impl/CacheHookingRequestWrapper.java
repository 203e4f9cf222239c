package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;

import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps an HttpServletRequest and routes attribute and header access through a {@link UemRequestHook}.
 */
public class CacheHookingRequestWrapper
		extends HttpServletRequestWrapper
		implements HttpServletRequest {

	/**
	 * All attribute and header reads go through this hook instead of the wrapped request.
	 */
	private final UemRequestHook uemRequestHook;

	/**
	 * Wraps the specified servlet request.
	 *
	 * @param request any servlet request implementation
	 * @param uemServletRequest the UEM view of the request
	 * @param uemConfig gives access to agent features
	 */
	public CacheHookingRequestWrapper(
			HttpServletRequest request,
			UemServletRequestWrapperInterface uemServletRequest,
			ApplicationConfiguration uemConfig,
			boolean isCachingEnabled,
			boolean debug) {
		super(request);

        // The hook is built from the UEM view of the request, not from the raw request passed to
        // super.
        uemRequestHook = new UemRequestHook(uemServletRequest, uemConfig, isCachingEnabled, debug);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletRequest#getAttribute(String)}
	 */
	@Override
	public Object getAttribute(String name) {
        return uemRequestHook.getAttribute(name);
	}

	/**
	 * see {@link javax.servlet.http.HttpServletRequest#getDateHeader(String)}
	 */
	@Override
	public long getDateHeader(String name) {
        return uemRequestHook.getDateHeader(name);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletRequest#getHeader(String)}
	 */
	@Override
	public String getHeader(String name) {
        return uemRequestHook.getHeader(name);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletRequest#getHeaders(String)}
	 */
	@Override
	public Enumeration getHeaders(String name) {
        return uemRequestHook.getHeaders(name);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletRequest#getHeaderNames()}
	 */
	@Override
	public Enumeration getHeaderNames() {
        return uemRequestHook.getHeaderNames();
    }

	/**
	 * Keeps the hook pointed at the same request as the wrapper when the request is replaced.
	 */
	@Override
	public void setRequest(ServletRequest req) {
		super.setRequest(req);
        uemRequestHook.setRequest(req);
    }

	@Override
	public boolean isRequestedSessionIdFromUrl() {
		return super.isRequestedSessionIdFromUrl();
	}
}
