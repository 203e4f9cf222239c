/*
 * Provides one shared RMI tagging sensor, built with the RMI tagging key, flag and id. The tagging
 * helper calls get() to test mayCapture before it reads the tagging flag. Each trace tag gets its
 * own RmiTaggingState, kept in a SensorStateThreadLocal and reached through the static accessors.
 */
package com.dynatrace.agent.introspection.rmi.bootstrap;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;

public final class RmiTaggingSensor extends Sensor {
	

	/**
	 * Single shared sensor; per-tag state is kept in the state field.
	 */
	private final static RmiTaggingSensor instance = new RmiTaggingSensor();

	public static RmiTaggingSensor get() {
		return instance;
	}

	/**
	 * initialValue supplies the empty RmiTaggingState that getOrCreate hands out for a tag seen
	 * for the first time: protocol type not set, both connection references cleared and no uplink
	 * blob.
	 */
	private final SensorStateThreadLocal<RmiTaggingState> state = new SensorStateThreadLocal<RmiTaggingState>() {
		@Override
		public RmiTaggingState initialValue() {
			return new RmiTaggingState();
		}
	};
	
	private RmiTaggingSensor() {
		super(SensorConstants.KEY_JAVA_RMI_TAGGING,
			  SensorConstants.FLAG_RMI_TAGGING,
			  SensorConstants.SENSOR_ID_RMI_TAGGING,
			  "rmi       ");
	}
	
	@Override
	public boolean isDebug() {
		return DebugFlags.debugRMIIntrospectionJava;
	}
	
	/**
	 * Creates the state on first access; hasState checks without creating.
	 */
	public static RmiTaggingState getState(TraceTag traceTag) {
		return instance.state.getOrCreate(traceTag);
	}
	
	public static boolean hasState(TraceTag traceTag) {
		return instance.state.get(traceTag) != null;
	}
}
