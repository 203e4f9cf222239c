package com.dynatrace.agent.introspection.shared.webrequest;

/**
 * interface used by {@link CapturingUtil} to capture HTTP headers.
 *
 */
public interface HttpHeaderAccessor {
	/**
	 * get all keys
	 * @return
	 */
	Iterable<String> getKeys();
	/**
	 * get all values for given key
	 * @param key
	 * @return
	 */
	Iterable<String> getEntries(String key);
}
