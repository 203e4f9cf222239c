package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.StringUtils;

/**
 * The lowercase names are compared against the lowercased request method.
 */
public enum RequestMethod {
	GET("get"), POST("post"), OPTIONS("options"), HEAD("head"), PUT("put"), DELETE("delete"), PATCH("patch");

	private final String method;

	private RequestMethod(final String method) {
		this.method = method;
	}

	/**
	 * Obtains the {@link RequestMethod} corresponding to the given request's
	 * method. What method belongs to the given request is determined by simple
	 * case-insensitive string comparison.
	 * 
	 * Returns null if and only if given request method is <code>null</code> or the
	 * input parameter does not correspond to any known {@link RequestMethod} .
	 * 
	 * @param requestMethod the HTTP method of the request
	 * @param debug should we log debug output?
	 * @return the matching {@link RequestMethod} or <code>null</code>
	 */
	public static RequestMethod fromRequest(final String requestMethod, final boolean debug) {
		if (debug) {
			Logger.logDebugF("uem       ", "incoming HTTP request is '%s' request", requestMethod);
		}
		// A null method becomes "" and matches no constant, so null is returned.
		final String method = StringUtils.nullToEmpty(requestMethod).toLowerCase();
		for (final RequestMethod m : values()) {
			if (m.method.equals(method)) {
				return m;
			}
		}

		if (debug) {
			Logger.logDebugF("uem       ", "unknown HTTP method: '%s'", requestMethod);
		}
		return null;
	}
	
}
