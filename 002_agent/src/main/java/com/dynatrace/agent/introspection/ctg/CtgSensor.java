package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;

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
		super("com.compuware.apm.knowledgesensor.java.ctg_v2", 0x01000000L, 0x10, "ctg       ");
	}

	@Override
	public boolean isDebug() { return DebugFlags.debugCTGIntrospectionJava; }

}
