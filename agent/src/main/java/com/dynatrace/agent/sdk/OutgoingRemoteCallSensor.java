/*
 * Holds the single shared sensor for outgoing SDK remote calls, built with the remote-call key,
 * flag, sensor ID and "sdk-outrem" name.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton sensor for SDK outgoing remote calls.
 */
final class OutgoingRemoteCallSensor extends SdkSensorBase {

	/**
	 * Built once at class initialization; get() returns this object.
	 */
	private final static OutgoingRemoteCallSensor instance = new OutgoingRemoteCallSensor();

	public OutgoingRemoteCallSensor() {
		super(SensorConstants.KEY_SDK_OUTGOING_REMOTECALL, SensorConstants.FLAG_SDK_OUTGOING_REMOTECALL, SensorConstants.SENSOR_ID_SDK_OUTGOING_REMOTECALL, "sdk-outrem");
	}

	static public OutgoingRemoteCallSensor get() {
		return instance;
	}
}
