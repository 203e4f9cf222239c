package com.dynatrace.agent.sdk;

final class CustomSdkServiceSensor extends SdkSensorBase {

	/**
	 * Shared singleton; every custom service tracer reports through this instance.
	 */
	private final static CustomSdkServiceSensor instance = new CustomSdkServiceSensor();

	public CustomSdkServiceSensor() {
		super("sdk.customservice", 1L<<46, 0xBD, "sdk-custom");
	}

	public static CustomSdkServiceSensor get() {
		return instance;
	}
}
