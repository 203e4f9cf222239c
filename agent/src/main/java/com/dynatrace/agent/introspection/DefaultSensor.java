package com.dynatrace.agent.introspection;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

/**
 * A wrapper to hold the sensor for our default transformer.
 *
 */
final class DefaultSensor extends Sensor {
	public static final String KEY_JAVA_DEFAULT = "com.compuware.apm.knowledgesensor.java.default";

	/**
	 * Eagerly created singleton; get() always returns this same object.
	 */
	private static final DefaultSensor instance = new DefaultSensor();

	public static DefaultSensor get() {
		return DefaultSensor.instance;
	}

	private DefaultSensor() {
		super(KEY_JAVA_DEFAULT, SensorConstants.FLAG_CUSTOM_METHOD, SensorConstants.SENSOR_ID_DEFAULT, "default   ");
	}

	@Override
    public boolean isDebug() {
        // Debug output for this sensor follows DebugFlags.debugIntrospectionJava, the same flag
        // DefaultIntrospection checks directly.
        return DebugFlags.debugIntrospectionJava;
    }

}
