package com.dynatrace.agent.introspection.shared.webrequest;

/**
 * supported source-types for web request attributes
 * 
 */
public enum WebRequestAttributeSourceType {

	PARAMETER, REQUESTATTRIBUTE, SESSIONATTRIBUTE, SERVLETCONTEXTATTRIBUTE, REQUESTHEADER, RESPONSEHEADER;

	public boolean shouldCaptureCaseInsensitive() {
		// Header names are matched without regard to case; all other sources use exact matches.
		return (this == REQUESTHEADER) || (this == RESPONSEHEADER);
	}

	/**
	 * source types that can be used for SCAs
	 *
	 * @return boolean flag
	 */
	public boolean isScaType() {
		// Service call attribute support is limited to these three; RESPONSEHEADER and
		// REQUESTATTRIBUTE are excluded.
		return (this == PARAMETER) || (this == SESSIONATTRIBUTE) || (this == REQUESTHEADER);
	}

	public boolean isSourceTypeHeaderType() {
		return (this == REQUESTHEADER) || (this == RESPONSEHEADER);
	}

	/**
	 * 
	 * @return the {@link WebRequestAttributeSourceType} for the given source string or null if the string could not be mapped
	 */
	public static WebRequestAttributeSourceType fromSource(String source) {
		// Matching is exact and case-sensitive, so "RequestHeader" maps to null.
		if ("requestHeader".equals(source)) {
			return REQUESTHEADER;
		}
		if ("responseHeader".equals(source)) {
			return RESPONSEHEADER;
		}
		if ("parameter".equals(source)) {
			return PARAMETER;
		}
		if ("requestAttribute".equals(source)) {
			return REQUESTATTRIBUTE;
		}
		if ("sessionAttribute".equals(source)) {
			return SESSIONATTRIBUTE;
		}
		// "servletContextAttribute" is ignored by the agent
		return null;
	}
	
}
