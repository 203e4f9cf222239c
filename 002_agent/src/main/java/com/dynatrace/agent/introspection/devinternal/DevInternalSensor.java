package com.dynatrace.agent.introspection.devinternal;

import com.dynatrace.agent.Sensor;

public final class DevInternalSensor extends Sensor {
	private static final DevInternalSensor instance = new DevInternalSensor();

	public static DevInternalSensor get() {
		return instance;
	}

	private DevInternalSensor() {
		// The flag is bit 60 (0x1000000000000000).
		super("com.compuware.apm.knowledgesensor.java.devinternal", 0x1000000000000000L, 4, "dev       ");
		sensorConfigurationChanged();
	}

	/**
	 * Always true, so every wrapper call traces its method call.
	 */
	@Override
	public boolean isDebug() {
		return true;
	}
}
