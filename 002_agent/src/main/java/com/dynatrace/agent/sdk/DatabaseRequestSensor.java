package com.dynatrace.agent.sdk;

final class DatabaseRequestSensor extends SdkSensorBase {

	/**
	 * Shared singleton for all database request tracing.
	 */
	private final static DatabaseRequestSensor instance = new DatabaseRequestSensor();

	public DatabaseRequestSensor() {
		super("sdk.database", 1L<<34, 0xB8, "sdk-db    ");
	}

	public static DatabaseRequestSensor get() {
		return instance;
	}
}
