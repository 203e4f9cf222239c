package com.dynatrace.agent.introspection.uem.statecookie;

/**
 * An immutable key/value pair of the state cookie that this agent does not interpret itself; it is
 * kept so it can be written back unchanged.
 */
public class StateCookieEntry {
	public final String key;
	public final String value;

	/**
	 * Only code in this package creates entries.
	 */
	StateCookieEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
