/*
 * Base class for sensors in this package: it hands its key, flag, id and logging prefix to Sensor,
 * ties debug mode to one global flag, and writes debug lines under its own prefix.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;

public abstract class SdkSensorBase extends Sensor {

	public SdkSensorBase(String sensorKey, long sensorFlag, int sensorId, String loggingPrefix) {
		super(sensorKey, sensorFlag, sensorId, loggingPrefix);
	}

	@Override
	public final boolean isDebug() {
		return DebugFlags.debugOneAgentSdkJava;
	}

	public void logDebug(String msg) {
		Logger.logDebug(getLoggingPrefix(), msg);
	}

}
