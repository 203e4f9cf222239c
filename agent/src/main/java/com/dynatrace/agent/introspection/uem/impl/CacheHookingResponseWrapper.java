/*
 * Wraps a servlet response so that each add or set call for string, int and date headers goes to
 * an OuterUemResponseHook instead of straight to the wrapped response. The hook is built once in
 * the constructor from the same response, the UEM state, the configuration, the caching flag and
 * the server-timing settings, and it is kept for the wrapper's lifetime. Status and URL-encoding
 * calls, and anything not overridden here, keep the standard wrapper behaviour.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.ServerTimingFeatureConfig;
import com.dynatrace.agent.introspection.uem.UemState;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps an HttpServletResponse and routes header modifications through an {@link OuterUemResponseHook}.
 */
public class CacheHookingResponseWrapper
		extends HttpServletResponseWrapper
		implements HttpServletResponse {

	/**
	 * Holds the response passed to the constructor, not this wrapper, so header calls it makes on
	 * that response do not come back through these overrides.
	 */
	private final OuterUemResponseHook uemResponseHook;

	public CacheHookingResponseWrapper(
			HttpServletResponse response,
			UemState originUemState,
			ApplicationConfiguration uemConfig,
			boolean isCachingEnabled,
			ServerTimingFeatureConfig serverTimingFeatureConfig) {
		super(response);
		uemResponseHook = new OuterUemResponseHook(response, originUemState, uemConfig, isCachingEnabled, serverTimingFeatureConfig);
	}

	/**
	 * see {@link javax.servlet.http.HttpServletResponse#addIntHeader(String, int)}
	 */
	@Override
	public void addIntHeader(String name, int value) {
        // None of the six header overrides call super, so the wrapped response gets a header only
        // if the hook passes it on.
        uemResponseHook.addIntHeader(name, value);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletResponse#addHeader(String, String)}
	 */
	@Override
	public void addHeader(String name, String value) {
        uemResponseHook.addHeader(name, value);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletResponse#addDateHeader(String, long)}
	 */
	@Override
	public void addDateHeader(String name, long date) {
        uemResponseHook.addDateHeader(name, date);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletResponse#setHeader(String, String)}
	 */
	@Override
	public void setHeader(String name, String value) {
        uemResponseHook.setHeader(name, value);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletResponse#setIntHeader(String, int)}
	 */
	@Override
	public void setIntHeader(String name, int value) {
        uemResponseHook.setIntHeader(name, value);
    }

	/**
	 * see {@link javax.servlet.http.HttpServletResponse#setDateHeader(String, long)}
	 */
	@Override
	public void setDateHeader(String name, long date) {
        uemResponseHook.setDateHeader(name, date);
    }

	/**
	 * These overrides only delegate to super and behave exactly like the inherited methods.
	 */
	@Override
	public void setStatus(int sc, String sm) {
		super.setStatus(sc, sm);
	}

	@Override
	public String encodeRedirectUrl(String url) {
		return super.encodeRedirectUrl(url);
	}

	@Override
	public String encodeUrl(String url) {
		return super.encodeUrl(url);
	}

}
