/*
 * Copies a webapp object between WS Liberty servlet requests by reflection. prepareCommonRequest
 * reads the webapp field of the request's dispatch context and caches it under the context path.
 * prepareSpecialRequest later writes the cached object into the dispatch context of another
 * request with the same path. Both act only on the two listed request classes over https, and they
 * catch every Throwable, logging it only in debug mode.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WSLibertyApplicationContextHandler {
	
	private static final String WS_LIBERTY_FIELD_DISPATCH_CONTEXT = "_dispatchContext";
	private static final String WS_LIBERTY_FILE_WEBAPP = "_webapp";

	/**
	 * Compared with getClass().getName(), so only these exact classes match and subclasses do not.
	 */
	private static final List<String> SERVLET_REQUEST_FQNS;

	private static WSLibertyApplicationContextHandler instance;

	public static WSLibertyApplicationContextHandler instance() {
		if (instance == null) {
			instance = new WSLibertyApplicationContextHandler();
		}
		return instance;
	}

	static {
		List<String> fqns = new ArrayList<String>();
		fqns.add("com.ibm.ws.webcontainer31.srt.SRTServletRequest31");
		fqns.add("com.ibm.ws.webcontainer.srt.SRTServletRequest");
		SERVLET_REQUEST_FQNS = Collections.unmodifiableList(fqns);
	}

	/**
	 * Keyed by the sanitized context path. A later webapp for the same path replaces the earlier
	 * one.
	 */
	protected final Map<String, Object> webApps = new ConcurrentHashMap<String, Object>();

	public void prepareCommonRequest(Object httpServletRequest, String scheme, String contextPath, boolean debug) {
		if (!matches(httpServletRequest, scheme, debug)) {
			return;
		}

		try {
			Object dispatchContext = Reflection.getFieldValue(httpServletRequest, WS_LIBERTY_FIELD_DISPATCH_CONTEXT);
			if (dispatchContext != null) {
				Object app = Reflection.getFieldValue(dispatchContext, WS_LIBERTY_FILE_WEBAPP);
				if (app != null) {
					contextPath = sanitizeContextPath(contextPath);
					if (debug) {
						Logger.logDebugF("uem       ", "found webapp '%s' on WS liberty request (contextPath '%s')", app, contextPath);
					}
					webApps.put(contextPath, app);
				}
			}
		} catch (Throwable ex) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "caught exception while trying to read webapp field from WSLiberty http request", ex);
			}
		}
	}

	public void prepareSpecialRequest(Object httpServletRequest, String scheme, String contextPath, boolean debug) {
		contextPath = sanitizeContextPath(contextPath);
		// The cache is checked before the class and scheme test, so requests for uncached paths
		// return without that test or any reflection.
		if (!webApps.containsKey(contextPath)) {
			return;
		}

		if (!matches(httpServletRequest, scheme, debug)) {
			return;
		}

		try {
			Object webApp = webApps.get(contextPath);
			Object dispatchContext = Reflection.getFieldValue(httpServletRequest, WS_LIBERTY_FIELD_DISPATCH_CONTEXT);
			if (dispatchContext != null) {
				Reflection.setFieldValue(WS_LIBERTY_FILE_WEBAPP, dispatchContext, webApp);
				if (debug) {
					Logger.logDebugF("uem       ", "successfully set webapp '%s' onto WS Liberty request '%s'", webApp, httpServletRequest);
				}
			}
		} catch (Throwable ex) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "caught exception while trying to set webapp field of WSLiberty http request", ex);
			}
		}
	}

	/**
	 * The class name is checked first, then the scheme, ignoring case. A request of a listed class
	 * that is not https is rejected.
	 */
	private boolean matches(Object httpServletRequest, String scheme, boolean debug) {
		if (!SERVLET_REQUEST_FQNS.contains(httpServletRequest.getClass().getName())) {
			return false;
		}

		if (!"https".equalsIgnoreCase(scheme)) {
			return false;
		}

		if (debug) {
			Logger.logDebugF(
				"uem       ",
				"HttpServletRequest '%s' (using scheme '%s') is suitable for '%s'",
				httpServletRequest,
				scheme,
				getClass().getName());
		}

		return true;
	}

	private static String sanitizeContextPath(String contextPath) {
		// Null becomes empty before stripping; both prepare methods use the result as the cache
		// key.
		contextPath = StringUtils.nullToEmpty(contextPath);
		return StringUtils.strip(contextPath, '/');
	}
}
