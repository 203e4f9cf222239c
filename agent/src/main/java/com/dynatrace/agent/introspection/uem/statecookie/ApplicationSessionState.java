/*
 * Per-application session states, each with a numeric code and a cookie character that parsing
 * maps back to a state.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

import com.dynatrace.agent.util.StringUtils;

public enum ApplicationSessionState {
	BLOCKED(0, '2'),
	ALLOWED(1, '1'),
	BLOCKED_BY_PERCENTAGE(2, '0'),
	NEW(3, '2');

	final int state;
	final char ch;
	
	ApplicationSessionState(int state, char ch) {
		this.state = state;
		this.ch = ch;
	}
	
	public static ApplicationSessionState fromString(String stateString) {
		if(StringUtils.isNullOrEmpty(stateString)) {
			return NEW;
		}
		
		final char ch = stateString.charAt(0);
		// Values are scanned in declaration order, so '2' yields BLOCKED and never NEW; unmatched
		// characters fall through to NEW.
		for(ApplicationSessionState s : values()) {
			if(ch == s.ch)
				return s;
		}
		return NEW;
	}

	public int toIntState() {
		return state;
	}

	public boolean isBlockingInjection() {
		return this == BLOCKED || this == NEW;
	}
	
}
