/*
 * Single shared sensor that passes the service call attribute key, flag and id to the Sensor base
 * class under the log tag "sc attr   ". Its debug state follows the same flag that the extraction
 * logging checks.
 */
package com.dynatrace.agent.introspection.servicecallattributes;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

/**
 * Sensor used for debug logging and identification of service call attribute detection.
 */
final class ServiceCallAttributesSensor extends Sensor {
	private static final ServiceCallAttributesSensor instance = new ServiceCallAttributesSensor();

	public static ServiceCallAttributesSensor get() {
		return instance;
	}

	private ServiceCallAttributesSensor() {
		super(SensorConstants.KEY_JAVA_SERVICE_CALL_ATTRIBUTES, SensorConstants.FLAG_SERVICE_CALL_ATTRIBUTES, SensorConstants.SENSOR_ID_SERVICE_CALL_ATTRIBUTES,
				"sc attr   ");
	}

	/**
	 * Reads the static flag on every call rather than caching it.
	 */
	@Override
	public boolean isDebug() {
		return DebugFlags.debugServiceCallAttributeIntrospectionJava;
	}

}
