package com.dynatrace.agent.introspection.shared.webrequest;

/**
 * interface for classes that allow to get headers;
 * getting a header may throw an exception
 *
 */
public interface HeaderGetter {
	/**
	 * May throw any exception, so callers must catch it.
	 */
	String getHeader(String headerName) throws Exception;
}
