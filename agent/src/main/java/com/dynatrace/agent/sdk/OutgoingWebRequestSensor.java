/*
 * Defines the SDK sensor for outgoing web requests, built from its sensor constants, with get
 * returning one shared instance created when the class loads.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

final class OutgoingWebRequestSensor extends SdkSensorBase {

	/**
	 * Shared instance returned by get; the tracer obtains its sensor through it.
	 */
	private static final OutgoingWebRequestSensor instance = new OutgoingWebRequestSensor();

	public OutgoingWebRequestSensor() {
		super(SensorConstants.KEY_SDK_OUTGOING_WEBREQUEST, SensorConstants.FLAG_SDK_OUTGOING_WEBREQUEST, SensorConstants.SENSOR_ID_SDK_OUTGOING_WEBREQUEST, "sdk-outweb");
	}

	public static OutgoingWebRequestSensor get() {
		return instance;
	}
}
