package com.dynatrace.agent.util.jdbc.connectiondata;

/**
 * Confidence levels of connection properties; a property is only replaced
 * by one with a higher confidence.
 */
public final class ConnectionPropertyConfidence {

	/**
	 * Below JDBC_CLASS, so any real property outranks an invalid one.
	 */
	static final int INVALID = -1;

	public static final int JDBC_CLASS = 0;
	public static final int CONNECTION_CLASS = 20;

	public static final int KNOWN_DRIVER = 30;

	public static final int URL_SUBPROTOCOL = 40;
	public static final int DSPROP_URL_FULL_PARSE = 50;

	public static final int DATASOURCE_PROPS = 60;

	public static final int URL_FULL_PARSE = 70;

	public static final int PROP_OR_FIELD = 80;
	public static final int PROP_OR_FIELD_SPECIAL = 90;

}
