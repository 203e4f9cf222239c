package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.util.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable per-entry debugging settings, with optional client IP and session ID filters.
 */
public final class UemDebuggingStateConfig {

	private final Set<String> clientIpFilter;
	private final Set<String> sessionIdFilter;

	public final boolean isDebugJavaScriptAgent;
	public final boolean isDebugPageEnabledOnBeaconURI;
	public final boolean isDebugSendEmptyJavaScriptAgent;
	public final boolean isDebugBeaconResponseBP4;

	public UemDebuggingStateConfig(String[] clientIpFilter, String[] sessionIdFilter, boolean isDebugJavaScriptAgent,
			boolean isDebugPageEnabledOnBeaconURI, boolean isDebugSendEmptyJavaScriptAgent, boolean isDebugBeaconResponseBP4) {
		super();
		// Throws NullPointerException on null arrays; fromJSON passes an empty array instead.
		this.clientIpFilter = new HashSet<String>(Arrays.asList(clientIpFilter));
		this.sessionIdFilter = new HashSet<String>(Arrays.asList(sessionIdFilter));
		this.isDebugJavaScriptAgent = isDebugJavaScriptAgent;
		this.isDebugPageEnabledOnBeaconURI = isDebugPageEnabledOnBeaconURI;
		this.isDebugSendEmptyJavaScriptAgent = isDebugSendEmptyJavaScriptAgent;
		this.isDebugBeaconResponseBP4  = isDebugBeaconResponseBP4;
	}

	/**
	 * @param clientIp The client IP address of a request.
	 * @param sessionId The sessionId of a request.
	 * @return <code>true</code> if either non-empty filter contains the given
	 *         value, or if no filter has entries. <code>false</code> otherwise.
	 */
	public boolean matches(final String clientIp, final String sessionId) {
		// Stays true only if both filters are empty; any non-empty filter that misses clears it.
		boolean result = true;

		// check the client ip filter only if it contains any entries
		if (this.clientIpFilter != null && this.clientIpFilter.size() > 0) {
			// A hit in either filter is enough, e.g. a matching IP with a non-matching session
			// still returns true.
			if (this.clientIpFilter.contains(clientIp)) {
				return true;
			} else {
				// no match, but still check the other filter
				result = false;
			}
		}

		// check the session id filter only if it contains any entries
		if (this.sessionIdFilter != null && this.sessionIdFilter.size() > 0) {
			if (this.sessionIdFilter.contains(sessionId)) {
				return true;
			} else {
				result = false;
			}
		}

		// no filter matched; true only if no filter has entries
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UemDebuggingStateEntry["); //$NON-NLS-1$
		if (this.clientIpFilter != null) {
			sb.append("clientIpFilter=").append(this.clientIpFilter); //$NON-NLS-1$
		}
		if (this.sessionIdFilter != null) {
			sb.append(", sessionIdFilter=").append(this.sessionIdFilter); //$NON-NLS-1$
		}
		sb.append(", isDebugJavaScriptAgent=").append(this.isDebugJavaScriptAgent); //$NON-NLS-1$
		sb.append(", isDebugPageEnabledOnBeaconURI=").append(this.isDebugPageEnabledOnBeaconURI); //$NON-NLS-1$
		sb.append(", isDebugBeaconResponseBP4=").append(this.isDebugBeaconResponseBP4); //$NON-NLS-1$
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Creates a corresponding {@link UemDebuggingStateConfig} from the given
	 * JSON.
	 * @param jsonObject the {@link JSONObject} representation of this
	 *                   configuration entry.
	 * @return a corresponding {@link UemDebuggingStateConfig} from the given
	 *         {@link JSONObject} or <code>null</code> if it is <code>null</code>.
	 */
	public static UemDebuggingStateConfig fromJSON(JSONObject jsonObject) {
		if(jsonObject == null) {
			return null;
		}
		// Any missing key falls back to an empty filter or false.
		return new UemDebuggingStateConfig( //
				queryStringArray(jsonObject, "clientIpFilter", UemConfiguration.EMPTY_STRING_ARRAY),
				queryStringArray(jsonObject, "sessionIdFilter", UemConfiguration.EMPTY_STRING_ARRAY),
				jsonObject.queryBoolean("debugJavaScriptAgent", false),
				jsonObject.queryBoolean("debugPageEnabledOnBeaconURI", false),
				jsonObject.queryBoolean("debugSendEmptyJavaScriptAgent", false),
				jsonObject.queryBoolean("debugBeaconResponseBP4", false));
	}

	/**
	 * Queries an array of string objects. If the array isn't found or is empty,
	 * the fallback will be used instead.
	 * 
	 * @param jsonObject the {@link JSONObject} to be queried.
	 * @param property   the property referencing the string array to be read.
	 * @param fallback   the array returned if no values are found.
	 * @return an array of <code>String</code> objects used for matching this entry.
	 */
	private static String[] queryStringArray(JSONObject jsonObject, String property, String[] fallback) {
		JSONObject.JSONArray values = jsonObject.queryJSONArray(property);
		if(values != null) {
			Object[] stringArray = values.toArray();
			if(stringArray.length > 0) {
				String[] ret = new String[stringArray.length];
				for(int i = 0; i < stringArray.length; i++) {
					// Elements are converted with toString(), so a non-string such as a number
					// becomes its text; a null element throws.
					ret[i] = stringArray[i].toString();
				}
				return ret;
			}
		}
		// Both a missing array and an empty array produce the fallback.
		return fallback;
	}
}
