package com.dynatrace.agent.sdk;

/**
 * Singleton sensor for SDK outgoing messages. Code reaches it through get().
 */
final class OutgoingMessageSensor extends SdkSensorBase {

	private final static OutgoingMessageSensor instance = new OutgoingMessageSensor();

	public OutgoingMessageSensor() {
		super("sdk.outgoing.messaging", 1L << 36, 186, "sdk-outmsg");
	}

	static public OutgoingMessageSensor get() {
		return instance;
	}
}
