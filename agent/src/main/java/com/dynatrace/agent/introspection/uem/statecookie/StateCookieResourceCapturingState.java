/*
 * Immutable key and state pair for one resource-capturing entry of the cookie.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

public class StateCookieResourceCapturingState {
	public final String key;
	public final String state;

	StateCookieResourceCapturingState(String key, String state) {
		this.key = key;
		this.state = state;
	}
}
