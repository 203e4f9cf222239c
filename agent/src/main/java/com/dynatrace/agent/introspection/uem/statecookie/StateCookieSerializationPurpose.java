/*
 * Tells a serializer which form of the cookie to produce.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

public enum StateCookieSerializationPurpose {
	BEACON, ATTACHMENT, HTTPRESPONSE	
}
