/*
 * Singleton RMI sensor that passes the RMI sensor constants to the Sensor base class and keeps
 * per-thread RmiState objects keyed by trace tag. getState creates a state on demand, while
 * hasState only checks for an existing one.
 */
package com.dynatrace.agent.introspection.rmi.bootstrap;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;

public final class RmiSensor extends Sensor {
	
	private final static RmiSensor instance = new RmiSensor();

	public static RmiSensor get() {
		return instance;
	}

	/**
	 * getOrCreate falls back to initialValue, which supplies a fresh RmiState.
	 */
	private final SensorStateThreadLocal<RmiState> state = new SensorStateThreadLocal<RmiState>() {
		@Override
		public RmiState initialValue() {
			return new RmiState();
		}
	};
	
	private RmiSensor() {
		super(SensorConstants.KEY_JAVA_RMI,
			  SensorConstants.FLAG_RMI,
			  SensorConstants.SENSOR_ID_RMI,
			  "rmi       ");
	}
	
	@Override
	public boolean isDebug() {
		return DebugFlags.debugRMIIntrospectionJava;
	}
	
	public static RmiState getState(TraceTag traceTag) {
		return instance.state.getOrCreate(traceTag);
	}
	
	/**
	 * Uses get rather than getOrCreate, so checking never creates a state.
	 */
	public static boolean hasState(TraceTag traceTag) {
		return instance.state.get(traceTag) != null;
	}
}
