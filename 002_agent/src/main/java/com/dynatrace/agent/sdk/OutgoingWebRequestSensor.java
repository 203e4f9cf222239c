package com.dynatrace.agent.sdk;

/**
 * Singleton sensor for outgoing SDK web requests; the constructor arguments are passed unchanged
 * to SdkSensorBase.
 */
final class OutgoingWebRequestSensor extends SdkSensorBase {

	private static final OutgoingWebRequestSensor instance = new OutgoingWebRequestSensor();

	public OutgoingWebRequestSensor() {
		super("sdk.outgoing.webrequest", 0x40000000L, 0xb4, "sdk-outweb");
	}

	public static OutgoingWebRequestSensor get() {
		return instance;
	}
}
