/*
 * Maps each reason a beacon can be rejected for to the fixed response body sent back for it. Each
 * entry also carries a flag, read through shouldAppendConfig, that tells callers whether more
 * content follows that body.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

public enum BeaconRejectionReason {
	DISABLED("FL(OA,uemDisabled)|enabled=false"),
	NO_COOKIES("FL(OA,NoCookies)"),
	OVERSIZED("FL(OA,PostBodyTooBig)"),
	NO_PARAMS("FL(OA,NoParams)"),
	BLOCKED("FL(OA,Blocked)|enabled=false"),
	NO_REPLAY_LICENSE("FL(OA,SessionReplayDisabled)"),
	ORIGIN("FL(OA,Origin)"),
	BROWSER_RESTRICTION("FL(OA,Blocked,Browser)|enabled=false"),
	IP_RESTRICTION("FL(OA,Blocked,IP)|enabled=false"),
	DO_NOT_TRACK("FL(OA,Blocked,DNT)|enabled=false"),
	MIN_JS_VERSION_SESSION_REPLAY("FL(OA,minJSAgentVersionForSR)|sr=disabled"),
	PERCENTAGE("FL(OA,Percentage)"),
	CLUSTER_TIME_UNAVAILABLE("FL(OA,ClusterTimeUnavailable)"),
	BPV3_DISABLED("FL(OA,bpv3Disabled)|enabled=false"),
	/**
	 * These last three entries pass false explicitly, so shouldAppendConfig returns false for
	 * them. Every entry above uses the one-argument constructor and gets true.
	 */
	ENVIRONMENT_MISMATCH("FL(OA,EnvironmentMismatch)", false),
	NO_APP_PARAMETER("FL(OA,AppMissing)", false),
	UNKNOWN_APP_PARAMETER("FL(OA,AppUnknown)", false);

	private final String responseBody;
	private final boolean appendConfig;

	/**
	 * Defaults appendConfig to true, so a new entry given only a body behaves like the first
	 * fourteen entries.
	 */
	private BeaconRejectionReason(String responseBody) {
		this(responseBody, true);
	}

	private BeaconRejectionReason(String responseBody, boolean appendConfig) {
		this.responseBody = responseBody;
		this.appendConfig = appendConfig;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public boolean shouldAppendConfig() {
		return appendConfig;
	}
}
