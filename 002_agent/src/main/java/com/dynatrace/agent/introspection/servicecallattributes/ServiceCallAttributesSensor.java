package com.dynatrace.agent.introspection.servicecallattributes;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;

/**
 * Sensor used for debug logging and identification of service call attribute detection.
 */
final class ServiceCallAttributesSensor extends Sensor {
	/**
	 * Eagerly created singleton, so get() needs no synchronization.
	 */
	private static final ServiceCallAttributesSensor instance = new ServiceCallAttributesSensor();

	public static ServiceCallAttributesSensor get() {
		return instance;
	}

	private ServiceCallAttributesSensor() {
		super("com.compuware.apm.userdefinedsensor.AGENT_TYPE_JAVA.customserviceattribute", 8L, 23,
				"sc attr   ");
	}

	/**
	 * Debug output follows the same flag that ScavTransformation checks before logging.
	 */
	@Override
	public boolean isDebug() {
		return DebugFlags.debugServiceCallAttributeIntrospectionJava;
	}

}
