/*
 * Defines the sensor that custom service tracers report through, built from the custom-service
 * key, flag and sensor id constants.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

final class CustomSdkServiceSensor extends SdkSensorBase {

	/**
	 * Shared singleton; every custom service tracer reports through this instance.
	 */
	private final static CustomSdkServiceSensor instance = new CustomSdkServiceSensor();

	public CustomSdkServiceSensor() {
		// The last argument is the same string the custom service tracer passes to Logger as its
		// debug tag.
		super(SensorConstants.KEY_SDK_CUSTOM_SERVICE, SensorConstants.FLAG_SDK_CUSTOM_SERVICE, SensorConstants.SENSOR_ID_SDK_CUSTOM_SERVICE, "sdk-custom");
	}

	public static CustomSdkServiceSensor get() {
		return instance;
	}
}
