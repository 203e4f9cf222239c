/*
 * Provides the single sensor instance for SDK outgoing messaging, binding its key, flag, sensor ID
 * and "sdk-outmsg" debug name to SdkSensorBase.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

final class OutgoingMessageSensor extends SdkSensorBase {

	private final static OutgoingMessageSensor instance = new OutgoingMessageSensor();

	public OutgoingMessageSensor() {
		super(SensorConstants.KEY_SDK_OUTGOING_MESSAGING, SensorConstants.FLAG_SDK_OUTGOING_MESSAGING, SensorConstants.SENSOR_ID_SDK_OUTGOING_MESSAGING, "sdk-outmsg");
	}

	static public OutgoingMessageSensor get() {
		return instance;
	}
}
