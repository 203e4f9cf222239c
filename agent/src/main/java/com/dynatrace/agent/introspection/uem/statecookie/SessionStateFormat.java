/*
 * Selects which of four state-cookie layouts is used and gives each layout one serializer
 * instance, which every cookie using that layout shares. The layout comes either from a numeric
 * setting in the configuration JSON, through fromInt, or from the prefix of an incoming cookie
 * value. Unknown numbers, a missing globalUemConfiguration block and unprefixed cookie values all
 * resolve to V1. Only V3 and V4 report that they can hold key-value pairs, which StateCookie
 * checks before storing percentage or resource-capturing data.
 */
package com.dynatrace.agent.introspection.uem.statecookie;

import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

/**
 * All available formats for the dtCookie
 *
 */
public enum SessionStateFormat {
	V1(false, new StateCookieSerializerLegacy(false)), /* old format, not capable to store key-value pairs */
	V2(false, new StateCookieSerializerLegacy(true)), /* old format, not capable to store key-value pairs */
	V3(true, new StateCookieSerializerV3()), /* new format, capable to store key-value pairs */
	V4(true, new StateCookieSerializerV4()); /* new format, capable to store key-value pairs */

	private final boolean capableOfStoringKeyValuePairs;
	private final StateCookieSerializer serializer;
	
	private SessionStateFormat(boolean capableOfStoringKeyValuePairs, StateCookieSerializer serializer) {
		this.capableOfStoringKeyValuePairs = capableOfStoringKeyValuePairs;
		this.serializer = serializer;
	}
	
	public boolean isCapableOfStoringKeyValuePairs() {
		return capableOfStoringKeyValuePairs;
	}
	
	public StateCookieSerializer getSerializer() {
		return serializer;
	}

	public static SessionStateFormat getFallback() {
		return V1;
	}

	public static SessionStateFormat fromJSON(JSONObject uemConfig, String property) {
	    final JSONObject globalUemConfiguration = uemConfig.queryJSONObject("globalUemConfiguration");
	
	    if(globalUemConfiguration != null) {
			// A missing property reads as 0, and fromInt maps 0 to the V1 fallback.
			final Number result = globalUemConfiguration.queryNumber(property, Integer.valueOf(0));
	
			return fromInt(result.intValue());
		} else {
			return getFallback();
		}
	}

	public static SessionStateFormat fromInt(int i)
	{
		switch (i) {
		case 1:
			return V1;
		case 2:
			return V2;
		case 3:
			return V3;
		case 4:
			return V4;
		default:
			return getFallback();
		}
	}

	/**
	 * Only V1, V3 or V4 can come back, so V2 is never detected from a value; null is treated as
	 * empty and gives V1.
	 */
	public static SessionStateFormat fromCookieValue(String cookieValue) {
		cookieValue = StringUtils.nullToEmpty(cookieValue);
	
		if(cookieValue.startsWith("=")) {
			return V3;
		} else if(cookieValue.startsWith("v_")) {
			return V4;
		} else {
			return V1;
		}
	}
	
}
