package com.dynatrace.agent.sdk;

/**
 * Singleton sensor for SDK outgoing remote calls.
 */
final class OutgoingRemoteCallSensor extends SdkSensorBase {

	private final static OutgoingRemoteCallSensor instance = new OutgoingRemoteCallSensor();

	public OutgoingRemoteCallSensor() {
		super("sdk.outgoing.remotecall", 1l << 32, 182, "sdk-outrem");
	}

	static public OutgoingRemoteCallSensor get() {
		return instance;
	}
}
