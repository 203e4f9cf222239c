package com.dynatrace.agent.introspection.uem;

/**
 * Numbers are what getProtoNr reports. 3 is not used, and 0 is reported by both UNKNOWN and
 * BOOTSTRAP_ID.
 */
public enum ApplicationChoiceReason {

	/**
	 * The reason the app was selected is unknown
	 */
	UNKNOWN(0),

	/**
	 * The app is selected by ip and port
	 */
	AUTO_DETECTED_BY_HOST_PORT(1),

	/**
	 * The app is selected by explicit matching rules
	 */
	EXPLICIT_RULE_MATCHED(2),

	/**
	 * The app is selected by app id from the request header
	 */
	APPLICATION_REQUEST_HEADER(4),

	/**
	 * The app is selected by mobile tag
	 */
	MOBILE_TAG(5),

	/**
	 * The app is selected by bootstrap id
	 */
	BOOTSTRAP_ID(0);

	private final int protoNr;

	ApplicationChoiceReason(int protoNr) {
		this.protoNr = protoNr;
	}

	public int getProtoNr() {
		return protoNr;
	}

}
