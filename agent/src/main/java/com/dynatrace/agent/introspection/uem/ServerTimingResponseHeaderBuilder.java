/*
 * Produces a comma-separated header value of key;desc="value" entries. It writes a response id
 * entry only when the path is not blocked, a TAO flag only when enabled, and always an info flag
 * that is 1 for blocked and 0 otherwise. Callers chain flag setters after newBuilder, then call
 * build.
 */
package com.dynatrace.agent.introspection.uem;

public class ServerTimingResponseHeaderBuilder {

	public static ServerTimingResponseHeaderBuilder newBuilder(int rpid) {
		return new ServerTimingResponseHeaderBuilder(rpid);
	}
	
	private final int responseId;
	private boolean pathBlocked = false;
	private boolean withTAO = false;
	
	private ServerTimingResponseHeaderBuilder(int responseId) {
		this.responseId = responseId;
	}
	
	public ServerTimingResponseHeaderBuilder pathBlocked(boolean pathBlocked) {
		this.pathBlocked = pathBlocked;
		return this;
	}

	public ServerTimingResponseHeaderBuilder pathBlocked() {
		return pathBlocked(true);
	}
	
	public ServerTimingResponseHeaderBuilder pathStarted() {
		return pathBlocked(false);
	}

	public ServerTimingResponseHeaderBuilder withTAO(boolean withTAO) {
		this.withTAO = withTAO;
		return this;
	}
	
	public String build() {
		StringBuilder builder = new StringBuilder();
		
		// Example: responseId 7, not blocked, TAO on gives dtRpid;desc="7", dtTao;desc="1",
		// dtSInfo;desc="0".
		if (!pathBlocked) {
			append(builder, "dtRpid", String.valueOf(responseId));
		}
		
		if (withTAO) {
			append(builder, "dtTao", true);
		}
		append(builder, "dtSInfo", pathBlocked);
		
		return builder.toString();
	}
	
	private static void append(StringBuilder builder, String key, boolean value) {
		append(builder, key, value ? "1" : "0");
	}
	private static void append(StringBuilder builder, String key, String value) {
		// The separator goes only before later entries, so the result never starts with a comma.
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append(key).append(";desc=\"").append(value).append("\"");
	}
	
}
