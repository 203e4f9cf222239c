/*
 * Pairs a cookie application id with its session state; both must be non-null, and only the state
 * can change after construction.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

class StateCookieApplication {
	final String cookieAppId;
	ApplicationSessionState appState;

	StateCookieApplication(String cookieAppId, final ApplicationSessionState appState) {
		if(cookieAppId == null) throw new IllegalArgumentException("null is not allowed as cookieAppId!");
		if(appState == null) throw new IllegalArgumentException("null is not allowed as appState!");

		this.cookieAppId = cookieAppId;
		this.appState = appState;
	}

}
