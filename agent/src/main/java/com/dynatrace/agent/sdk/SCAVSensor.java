/*
 * Defines the SDK sensor built from the SCAV sensor constants; get returns one shared instance.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.SensorConstants;

final class SCAVSensor extends SdkSensorBase {

	private static final SCAVSensor instance = new SCAVSensor();

	public SCAVSensor() {
		super(SensorConstants.KEY_SDK_SCAV, SensorConstants.FLAG_SDK_SCAV, SensorConstants.SENSOR_ID_SDK_SCAV, "sdk-scav  ");
	}

	public static SCAVSensor get() {
		return instance;
	}

}
