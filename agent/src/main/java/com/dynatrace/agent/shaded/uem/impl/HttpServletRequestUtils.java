package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperImpl;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.shaded.servlet.impl.JavaxHttpServletRequestWrapper;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.http.HttpServletRequest;

import java.net.MalformedURLException;

/**
 * Internal helper functions for HTTP based request input parsing.
 * This type provides helper functions that are needed internally by the rum agent
 * for navigating more easily in the HTTP realm.
 *
 */
public final class HttpServletRequestUtils {

	private HttpServletRequestUtils() {
	}

	/**
	 * Returns the request wrapper stored in the given state, creating and
	 * storing a new one for the specified request if none exists yet.
	 *
	 * @param request
	 *            The instance of servlet request to be wrapped.
	 * @param state
	 *            The UEM state holding the request wrapper; must not be
	 *            <code>null</code>.
	 * @return The request wrapper to be used.
	 * @throws NullPointerException
	 *             if the state is <code>null</code>.
	 */
	public static UemServletRequestWrapperInterface toServletRequestWrapper(HttpServletRequest request, UemState state) {
		if (state == null) {
			throw new NullPointerException("uemState must not be null");
		}

		// One wrapper per state: later calls return the stored wrapper even for a different
		// request.
		if (state.requestWrapper == null) {
			state.requestWrapper = new UemServletRequestWrapperImpl(new JavaxHttpServletRequestWrapper(request), state.getUemConfig(), UemIntrospectionHelper.isDebug(null));
		}
		return state.requestWrapper;
	}

	/**
	 * Safely retrieves the request URI from the HTTP request.
	 *
	 * @param request
	 *            The instance of servlet request from which request URI is to be
	 *            retrieved.
	 * @return The captured Request URI string, or <code>null</code> if the
	 *         previous has been <code>null</code> indeed, or its retrieval
	 *         threw an exception.
	 */
	public static String getRequestURI(HttpServletRequest request) {
		try {
			return request.getRequestURI();
		} catch (Exception ex) {
			Logger.logException(Logger.LogLevel.INFO, "uem       ", String.format(
					"%s.getRequestURI() caused exception of type '%s' with message '%s'. Returning fallback 'null'.",
					request.getClass().getName(), ex.getClass().getName(), ex.getMessage()), ex, DebugFlags.debugUemIntrospectionJava);
			return null;
		}
	}

	/**
	 * Retrieves and parses the request URL from the HTTP request.
	 *
	 * @param request
	 *            The instance of servlet request from which request URL is to be
	 *            retrieved.
	 * @return The captured, fully parsed, Request URL object, or
	 *         <code>null</code> if the URL is malformed or its retrieval
	 *         threw an exception.
	 */
	public static RequestURL getRequestURL(HttpServletRequest request) {
		try {
			// String.valueOf turns a null URL into the text "null", which parse then handles
			// instead of throwing a NullPointerException here.
			String requestURL = String.valueOf(request.getRequestURL());
			return RequestURL.parse(requestURL);
		} catch (MalformedURLException malex) {
			if (DebugFlags.debugUemIntrospectionJava) {
				Logger.logDebugF("uem       ", "given request url from request'%s' is malformed. will return null",
						new Object[]{Reflection.getSimpleObjectId(request)});
			}
			// A malformed URL is expected input and only logged in debug mode; other exceptions
			// are always logged.
			return null;
		} catch (Exception ex) {
			Logger.logException(Logger.LogLevel.INFO, "uem       ", String.format(
					"%s.getRequestURL() caused exception of type '%s' with message '%s'. Returning fallback 'null'.",
					request.getClass().getName(), ex.getClass().getName(), ex.getMessage()), ex, DebugFlags.debugUemIntrospectionJava);
			return null;
		}
	}
}
