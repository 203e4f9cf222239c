/*
 * Sends every header add or set, including the int and date variants, through an
 * OuterUemResponseHook. The hook holds the response passed in, the UEM state and configuration,
 * the caching flag and the server-timing settings. Other calls, including the three deprecated
 * overrides, reach the wrapped response through the superclass.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.ServerTimingFeatureConfig;
import com.dynatrace.agent.introspection.uem.UemState;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

public class CacheHookingResponseWrapper extends HttpServletResponseWrapper implements HttpServletResponse {

	/**
	 * Built on the response passed to the constructor, not on this wrapper.
	 */
	private final OuterUemResponseHook uemResponseHook;

	public CacheHookingResponseWrapper(HttpServletResponse response, UemState state, ApplicationConfiguration app, boolean isCachingEnabled, ServerTimingFeatureConfig serverTimingFeatureConfig) {
		super(response);
		this.uemResponseHook = new OuterUemResponseHook(response, state, app, isCachingEnabled, serverTimingFeatureConfig);
	}

	@Override
	public void addIntHeader(String name, int value) {
		// Header calls skip the superclass, so the hook decides what reaches the response.
		this.uemResponseHook.addIntHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		this.uemResponseHook.addHeader(name, value);
	}

	@Override
	public void addDateHeader(String name, long date) {
		this.uemResponseHook.addDateHeader(name, date);
	}

	@Override
	public void setHeader(String name, String value) {
		this.uemResponseHook.setHeader(name, value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		this.uemResponseHook.setIntHeader(name, value);
	}

	@Override
	public void setDateHeader(String name, long date) {
		this.uemResponseHook.setDateHeader(name, date);
	}


	/**
	 * Deprecated servlet methods are overridden only to call the superclass, with the deprecation
	 * warning suppressed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setStatus(int sc, String sm) {
		super.setStatus(sc, sm);
	}

	@SuppressWarnings("deprecation")
	@Override
	public String encodeRedirectUrl(String url) {
        return super.encodeRedirectUrl(url);
    }

	@SuppressWarnings("deprecation")
	@Override
	public String encodeUrl(String url) {
		return super.encodeUrl(url);
	}

}
