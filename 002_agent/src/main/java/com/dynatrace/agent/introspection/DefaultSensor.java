package com.dynatrace.agent.introspection;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;

/**
 * A wrapper to hold the sensor for our default transformer.
 *
 */
final class DefaultSensor extends Sensor {
	/**
	 * The key keeps its existing string value, so changing it would change which sensor this is.
	 */
	public static final String KEY_JAVA_DEFAULT = "com.compuware.apm.knowledgesensor.java.default";

	private static final DefaultSensor instance = new DefaultSensor();

	public static DefaultSensor get() {
		return DefaultSensor.instance;
	}

	private DefaultSensor() {
		// 2L is the same flag that DefaultIntrospection.MethodEnter checks for the default sensor.
		super(KEY_JAVA_DEFAULT, 2L, 10, "default   ");
	}

	@Override
    public boolean isDebug() {
        return DebugFlags.debugIntrospectionJava;
    }

}
