/*
 * Static helpers shared by the request wrappers in this package. They provide reusable empty
 * results that avoid allocation, parse a query string into parameter names or into the values of
 * one parameter, and assemble a request URL from protocol, Host header and URI. Parsing goes
 * through StringUtils.tokenizeKeyValuePairs, with '&' between pairs and '=' between key and value,
 * and collects into a list through a callback.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

class RequestUtil {

	private static final String[] EMPTY_ARRAY = new String[0];
	
	/**
	 * Shared enumeration without elements.
	 */
	private static final Enumeration<Object> EMPTY_ENUM = new Enumeration<Object>() {
		@Override public boolean hasMoreElements() { return false; }
		// Returns null rather than throwing, since hasMoreElements is always false.
		@Override public Object nextElement() { return null; }
	};
	
	/**
	 * The unchecked cast holds because this enumeration never yields an element.
	 */
	static <T> Enumeration<T> emptyEnum() {
		return (Enumeration<T>) EMPTY_ENUM;
	}
	
	/**
	 * Avoid new array creation for empty lists.
	 */
	static String[] asArray(List<String> list) {
		return list.isEmpty() ? EMPTY_ARRAY : list.toArray(new String[list.size()]);
	}
	
	static <T> Enumeration<T> asEnumeration(Collection<T> list) {
		if (list.isEmpty()) {
			return emptyEnum();
		} else {
			return Collections.enumeration(list);
		}
	}
	
	static List<String> getParameterNames(String query) {
		// A null query gives an immutable empty list rather than a fresh ArrayList.
		if (query == null) return Collections.emptyList();
		
		final List<String> result = new ArrayList<String>();
		StringUtils.tokenizeKeyValuePairs(query, '&', '=', new StringUtils.KeyValueTokenHandler() {
			@Override public void handle(String key, String value) {
				// Keys are added in the order the tokenizer reports them, and duplicates are not
				// filtered.
				result.add(key);
			}
		});
		return result;
	}
	
	static List<String> getParameterValues(String query, final String desiredKey) {
		if (query == null) return Collections.emptyList();
		
		final List<String> result = new ArrayList<String>();
		StringUtils.tokenizeKeyValuePairs(query, '&', '=', new StringUtils.KeyValueTokenHandler() {
			@Override public void handle(String key, String value) {
				// equals is case-sensitive, and a null desiredKey matches nothing.
				if (key.equals(desiredKey)) {
					result.add(value);
				}
			}
		});
		return result;
	}
	
	/**
	 * Returns null when the request is null, when protocol, Host header or URI is missing, or when
	 * any step throws. The sensor is used only for debug logging of that exception.
	 */
	static StringBuffer createRequestUrl(ServletRequestWrapperInterface request, Sensor sensor) {
		if (request == null) {
			return null;
		}
			
		try {
			StringBuffer url = new StringBuffer();
			
			// scheme	
			String protocol = request.getProtocol();
			if (protocol == null) {
				return null;
			}
			protocol = protocol.toLowerCase();
			
			// host
			String host = request.getHeader("Host");
			if (host == null) {
				return null;
			}
				
			// pathInfo
			String uri = request.getRequestURI();
			if (uri == null) {
				return null;
			}
				
			// append
			url.append(protocol);
			url.append("://");
			url.append(host);
			url.append(request.getRequestURI());
			
			return url;
			
		} catch (Exception ex) { // catch any possible error case
			if (sensor.isDebug()) {
				Logger.logException(Logger.LogLevel.DEBUG,
						sensor.getLoggingPrefix(), "error when creating request URL for WebRequestAttachment",
						ex);
			}
			
			return null;
		}
	}
	
}
