/*
 * Accumulates agent options as key=value pairs separated by '|', starting from a configured string
 * and adding the agent URI, report URL, domain and request and response ids. The agentUri,
 * reportUrl and domain setters never overwrite: they add their pair only when the key text is
 * absent from the string so far, so values from the initial string win. requestId and responseId
 * append unconditionally.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.util.StringUtils;

public final class AgentOptionsBuilder {

	private static final char SEPARATOR = '|';
	private static final char EQUALS = '=';
	private static final String AGENT_URI = "agentUri";
	private static final String REPORT_URL = "reportUrl";
	private static final String DOMAIN = "domain";
	private static final String REQUEST_ID = "rid";
	private static final String RESPONSE_ID = "rpid";
	private static final String REQUEST_ID_VALUE_PREFIX = "RID_";

	public int getStringSize() {
		return builder.length();
	}

	private final StringBuilder builder;

	public AgentOptionsBuilder(String initialValue) {
		// A null initial value becomes empty, and the result goes through strip with the separator
		// before any pairs are appended.
		builder = new StringBuilder(StringUtils.strip(StringUtils.nullToEmpty(initialValue), SEPARATOR));
	}

	public AgentOptionsBuilder agentUri(String agentUri) {
		// This is a plain substring search over the whole string so far, so the key text appearing
		// anywhere suppresses the pair.
		if (builder.indexOf(AGENT_URI) == -1) {
			append(AGENT_URI, agentUri);
		}
		return this;
	}

	public AgentOptionsBuilder reportUrl(String reportUrl) {
		if (builder.indexOf(REPORT_URL) == -1) {
			append(REPORT_URL, reportUrl);
		}
		return this;
	}

	public AgentOptionsBuilder domain(String domain) {
		if (builder.indexOf(DOMAIN) == -1) {
			append(DOMAIN, domain);
		}
		return this;
	}

	public AgentOptionsBuilder requestId(int requestId) {
		return append(REQUEST_ID, REQUEST_ID_VALUE_PREFIX + String.valueOf(requestId));
	}

	public AgentOptionsBuilder responseId(int responseId) {
		return append(RESPONSE_ID, String.valueOf(responseId));
	}

	public AgentOptionsBuilder append(String key, String value) {
		// The separator goes only between pairs: starting from 'a=1', append("rid", "RID_5") gives
		// 'a=1|rid=RID_5'. A null or empty key or value adds nothing.
		if (!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(value)) {
			if (builder.length() > 0) {
				builder.append(SEPARATOR);
			}
			builder.append(key).append(EQUALS).append(value);
		}
		return this;
	}

	@Override
	public String toString() {
		return builder.toString();
	}

}
