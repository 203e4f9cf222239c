package com.dynatrace.agent.util.jdbc.apis;

public class KnownApi {

	/**
	 * Prefix of a class name. For example, the prefix for
	 * <i>com.ibm.db2.jcc.DB2Connection</i> would be <i>com.ibm.db2.jcc.</i>
	 */
	public final String classPrefix;

	/**
	 * User-readable name for the Java class, database vendor or db driver.
	 * Useful for debugging.
	 */
	public final String prettyName;

	/**
	 * Package-private, so only subclasses in this package such as KnownDriverApi can create
	 * entries.
	 */
	KnownApi(String classPrefix, String prettyName) {
		this.classPrefix = classPrefix;
		this.prettyName = prettyName;
	}
}
