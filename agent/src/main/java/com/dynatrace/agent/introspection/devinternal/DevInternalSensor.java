/*
 * Singleton sensor for the internal development hooks, built with its own key, flag, ID and
 * logging prefix.
 */
package com.dynatrace.agent.introspection.devinternal;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

public final class DevInternalSensor extends Sensor {
	private static final DevInternalSensor instance = new DevInternalSensor();

	public static DevInternalSensor get() {
		return instance;
	}

	private DevInternalSensor() {
		super(SensorConstants.KEY_JAVA_DEV_INTERNAL, SensorConstants.FLAG_DEV_INTERNAL, SensorConstants.SENSOR_ID_DEV_INTERNAL, "dev       ");
		sensorConfigurationChanged();
	}

	@Override
	public boolean isDebug() {
		// Always returns true, unlike the custom-service sensor, whose isDebug reads a debug flag.
		return true;
	}
}
