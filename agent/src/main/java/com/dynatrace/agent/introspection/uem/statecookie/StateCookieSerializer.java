/*
 * Converts a StateCookie to and from text; deserialize fills the given cookie through its setters
 * and add methods.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

import java.io.UnsupportedEncodingException;

public interface StateCookieSerializer {
	String serialize(StateCookie stateCookie, StateCookieSerializationPurpose purpose) throws UnsupportedEncodingException;
	void deserialize(String stateCookieString, StateCookie stateCookie) throws UnsupportedEncodingException;
}
