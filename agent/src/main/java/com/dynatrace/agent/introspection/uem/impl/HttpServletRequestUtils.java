package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.impl.JavaxHttpServletRequestWrapper;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperImpl;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import java.net.MalformedURLException;

import javax.servlet.http.HttpServletRequest;

public final class HttpServletRequestUtils {
	
	private HttpServletRequestUtils() {
		
	}

	/**
	 * Converts a {@link HttpServletRequest} instance to a {@link UemServletRequestWrapperInterface} instance and adds
	 * it to the {@link UemState}.
	 * 
	 * @param request The request you want to get a UemServletRequestWrapperInterface from
	 * @param uemState the state that caches the wrapper; must not be null
	 * @return a UemServletRequestWrapperInterface instance which was either created on demand using this method or
	 *  cached before
	 */
	public static UemServletRequestWrapperInterface toServletRequestWrapper(HttpServletRequest request, UemState uemState) {
		// Fails fast because the wrapper is cached on the state.
		if (uemState == null) {
			throw new NullPointerException("uemState must not be null");
		}
		// Created once per state and reused on later calls, so the request given later is ignored.
		if (uemState.requestWrapper == null) {
			uemState.requestWrapper = new UemServletRequestWrapperImpl(new JavaxHttpServletRequestWrapper(request), uemState.getUemConfig(), UemIntrospectionHelper.isDebug(null));
		}
		return uemState.requestWrapper;
	}

	/**
	 * Reads the request URI from the given request. Logs any exception thrown by the request
	 * or servlet container impl. In case of an exception a fallback value of null will be returned.
	 *
	 * @param request the request
	 * @return the request uri or null if requesting it caused an exception
	 */
	public static String getRequestURI(HttpServletRequest request) {
		// Container failures are turned into a null return so callers must handle null.
		try {
			return request.getRequestURI();
		} catch (Exception ex) {
			Logger.logException(
					Logger.LogLevel.INFO,
					"uem       ",
					String.format("%s.getRequestURI() caused exception of type '%s' with message '%s'. Returning fallback 'null'.",
							request.getClass().getName(),
							ex.getClass().getName(),
							ex.getMessage()
					),
					ex,
					DebugFlags.debugUemIntrospectionJava
			);
			return null;
		}
	}

	/**
	 * Reads the request URL from the given request. Logs any exception thrown by the request
	 * or servlet container impl. In case of an exception a fallback value of null will be returned.
	 *
	 * @param request the request
	 * @return the request URL or null if requesting it caused an exception
	 */
	public static RequestURL getRequestURL(HttpServletRequest request) {
		try {
			// String.valueOf turns a null URL into the text "null", which then goes to
			// RequestURL.parse.
			String requestURL = String.valueOf(request.getRequestURL());
            return RequestURL.parse(requestURL);
        } catch (MalformedURLException malex) {
            if (DebugFlags.debugUemIntrospectionJava) {
                Logger.logDebugF("uem       ",
                        "given request url from request'%s' is malformed. will return null",
                        Reflection.getSimpleObjectId(request));
            }
            return null;
		} catch (Exception ex) {
            Logger.logException(
                    Logger.LogLevel.INFO,
                    "uem       ",
                    String.format("%s.getRequestURL() caused exception of type '%s' with message '%s'. Returning fallback 'null'.",
                            request.getClass().getName(),
                            ex.getClass().getName(),
                            ex.getMessage()
                    ),
                    ex,
                    DebugFlags.debugUemIntrospectionJava
            );
            return null;
		}
	}
}
