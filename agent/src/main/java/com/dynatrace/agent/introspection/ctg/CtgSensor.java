package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton sensor for CTG. The flag 0x01000000 is what the wrappers test and clear in the sensors
 * bit set.
 */
final class CtgSensor extends Sensor {

	/** static singleton instance */
	private static final CtgSensor instance = new CtgSensor();

	/**
	 * Retrieves the single instance of this class.
	 *
	 * @return the single instance of this class.
	 */
	public static CtgSensor get() {
		return instance;
	}

	private CtgSensor() {
		super(SensorConstants.KEY_JAVA_CTG_V2, SensorConstants.FLAG_CTG, SensorConstants.SENSOR_ID_CTG, "ctg       ");
	}

	@Override
	public boolean isDebug() { return DebugFlags.debugCTGIntrospectionJava; }

}
