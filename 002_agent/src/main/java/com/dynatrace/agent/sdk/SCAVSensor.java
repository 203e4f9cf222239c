package com.dynatrace.agent.sdk;

/**
 * Singleton sensor; its only instance is returned by get.
 */
final class SCAVSensor extends SdkSensorBase {

	private static final SCAVSensor instance = new SCAVSensor();

	public SCAVSensor() {
		super("sdk.scav", 0x800000000L, 0xb9, "sdk-scav  ");
	}

	public static SCAVSensor get() {
		return instance;
	}

}
