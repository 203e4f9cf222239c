/*
 * Wraps servlet request attribute and header access so that failures do not reach the caller: each
 * accessor catches the error, logs it only when debug is on, and returns null or a fallback.
 * getUemAttribute uses getRequestAttribute and setRequestAttribute to keep one UemAttribute per
 * request under a fixed key, so repeated calls on the same request return the stored object.
 * getContextPath prefers the value the supplier returns and otherwise derives one from the first
 * segment of the request URL path.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletRequestSuppliers;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.util.Supplier;

public final class ServletRequestWrapperUtils {

	private ServletRequestWrapperUtils() {
	}

	/**
	 * Gets the {@link UemAttribute} from the request, or creates a new one and sets it onto the request.
	 */
	public static UemAttribute getUemAttribute(ServletRequestWrapperInterface request, UemConfiguration uemConfig, boolean debug) {
		Object attr = getRequestAttribute(request, "com.dynatrace.oneagent.sensors.uem", debug);
		// instanceof also rejects null and any other type stored under the key; in both cases a
		// new attribute is created and written over it.
		if (attr instanceof UemAttribute) {

			if (debug) {
				Logger.logDebugF("uem       ", "existing UemAttribute found: %s on request %d (hash)", attr, request.getAccessedObject().hashCode());
			}
			return (UemAttribute) attr;
		}

		// create and set new UemAttribute
		UemAttribute uemAttribute = new UemAttribute(request, uemConfig, debug);

		if (debug) {
			Logger.logDebugF("uem       ", "new UemAttribute created: %s for request %d (hash)", uemAttribute, request.getAccessedObject().hashCode());
		}

		// A failed set is swallowed and the new attribute is still returned, so a later call may
		// not find it and may create another.
		setRequestAttribute(request, "com.dynatrace.oneagent.sensors.uem", uemAttribute, debug);
		return uemAttribute;
	}

	public static Object getRequestAttribute(ServletRequestWrapperInterface request, String attributeName, boolean debug) {
		if (request == null) {
			return null;
		}

		// Catches Throwable, so errors from the request implementation become a null result that
		// looks the same as an absent attribute.
		try {
			final Object attribute = request.getAttribute(attributeName);
			// Per-read logging needs both the debug argument and the verbose flag.
			if (debug && DebugFlags.debugUemIntrospectionVerboseJava) {
				if (attribute == null) {
					Logger.logDebugF("uem       ", "did not find request attribute with key '%s'", attributeName);
				} else {
					Logger.logDebugF("uem       ", "found attribute '%s' with value '%s' on request", attributeName, attribute);
				}
			}

			return attribute;
		} catch (Throwable ex) {
			if (debug) {
				Logger.logDebugF("uem       ", "Exception when reading request attribute(s) from class '%s'", request.getClass().getName());
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "uem       ", "UemIntrospectionUtils.getRequestAttribute", ex);
			}

			return null;
		}
	}

	public static void setRequestAttribute(ServletRequestWrapperInterface request, String attributeName, Object attributeValue, boolean debug) {
		// A null name or value is ignored, so this method cannot clear an attribute.
		if (request == null || attributeName == null || attributeValue == null) {
			return;
		}
		try {
			request.setAttribute(attributeName, attributeValue);
			if (debug) {
				Logger.logDebugF("uem       ", "finished setting attribute '%s' with value '%s' onto request", attributeName, attributeValue);
			}
		} catch (Throwable ex) {
			if (debug) {
				Logger.logDebugF("uem       ", "Exception when setting request attribute '%s' with value '%s' onto request of '%s'", attributeName,
						attributeValue.toString(), request.getClass().getName());
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "uem       ", "UemIntrospectionUtils.setRequestAttribute", ex);
			}
		}
	}

	public static String getHeader(HeaderGetter headers, String headerName, boolean debug) {
		if (headers == null) {
			return null;
		}

		// Only Exception is caught here; an Error from the header getter propagates, unlike in the
		// attribute accessors.
		try {
			return headers.getHeader(headerName);
		} catch (Exception e) {
			if (debug) {
				Logger.logDebugF("uem       ",
						"exception during ServletRequestWrapperInterface.getHeader('%s'): %s. Falling back to null value.",
						headerName, e.getMessage());
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", e.getMessage(), e, /* append stack trace = */true);
			}
			return null;
		}
	}

	public static String getContextPath(ServletRequestWrapperInterface request, RequestURL requestURL, boolean debug) {
		// The supplier built from the request provides the container's context path to the
		// overload below.
		return getContextPath(ServletRequestSuppliers.getContextPathSupplier(request), requestURL, debug);
	}

	public static String getContextPath(Supplier<String> contextPathSupplier, RequestURL requestURL, boolean debug) {
		try {
			// Any exception thrown on this line switches to deriving the path from the request
			// URL.
			return UemUtils.sanitizePath(contextPathSupplier.get());
		} catch (Exception e) {

			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ",
						String.format("Exception during %s.get(). try to parse contextPath from request URI", contextPathSupplier.getClass().getName()), e);
			}

			// 1. fall-back
			if (requestURL == null) {
				return "/";
			}

			// 2. determine plausible contextPath from request URI
			final String path = requestURL.getPath();
			if (path != null && path.startsWith("/")) {
				// 2a. if this does not produce a plausible contextPath, fall back to "/"
				final int idx = path.indexOf('/', 1);
				if (idx > -1) {

					final String ret = path.substring(0, idx);
					if (debug) {
						Logger.logDebugF("uem       ", "parsed plausible contextPath '%s' from requestURI '%s'", ret, path);
					}

					return UemUtils.sanitizePath(ret);
				}
			}

			// dead end fall-back
			if (debug) {
				Logger.logDebugF("uem       ", "unable to parse a plausible contextPath from requestURI '%s'. Will return '/' as fallback", path);
			}

			// Also reached when the URL path is null or does not start with a slash.
			return "/";
		}
	}
}
