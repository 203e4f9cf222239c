/*
 * Fixed MongoDB sensor settings: every capture flag is false, and statement and bind-value lengths
 * default to limits of 4096 and 1024.
 */
package com.dynatrace.agent.introspection.mongodb;

public final class MongoDbSensorConfig {

	static final int DEFAULT_MAX_STATEMENT_LENGTH = 4096;
	static final int DEFAULT_MAX_BIND_VALUE_LENGTH = 1024;

	public final boolean captureBindValues = false;
	public final boolean captureDocumentId = false;
	public final boolean captureJson = false;
	public final int maxStatementLength = DEFAULT_MAX_STATEMENT_LENGTH;
	public final int maxBindValueLength = DEFAULT_MAX_BIND_VALUE_LENGTH;
}
