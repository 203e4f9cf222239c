/*
 * Defines the sensor for database request tracing from the SDK database key, flag and sensor id
 * constants, with a space-padded tag as the last argument.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

final class DatabaseRequestSensor extends SdkSensorBase {

	/**
	 * Shared singleton for all database request tracing.
	 */
	private final static DatabaseRequestSensor instance = new DatabaseRequestSensor();

	public DatabaseRequestSensor() {
		super(SensorConstants.KEY_SDK_DATABASE, SensorConstants.FLAG_SDK_DATABASE, SensorConstants.SENSOR_ID_SDK_DATABASE, "sdk-db    ");
	}

	public static DatabaseRequestSensor get() {
		return instance;
	}
}
