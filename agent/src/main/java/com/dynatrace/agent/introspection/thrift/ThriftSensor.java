/*
 * Singleton Thrift sensor that registers the Thrift key, flag and id with the Sensor base class.
 * It ties debug output to the Thrift debug flag and hands out per-tag ThriftSensorState through
 * getState.
 */
package com.dynatrace.agent.introspection.thrift;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;

final class ThriftSensor extends Sensor {

	/**
	 * Created eagerly, so get() always returns this one instance.
	 */
	private final static ThriftSensor instance = new ThriftSensor();
	
	/**
	 * Returns the unique instance of the thrift sensor.
	 */
	static public ThriftSensor get() {
		return instance;
	}
	
	/**
	 * initialValue gives each new state slot a fresh ThriftSensorState with an empty host/port
	 * cache.
	 */
	private final SensorStateThreadLocal<ThriftSensorState> state =
		new SensorStateThreadLocal<ThriftSensorState>() {
			@Override
			public ThriftSensorState initialValue() {
				return new ThriftSensorState();
			}
		};

	private ThriftSensor() {
		super(SensorConstants.KEY_JAVA_THRIFT,
            SensorConstants.FLAG_THRIFT,
            SensorConstants.SENSOR_ID_THRIFT,
            "thrift    ");
	}
	
	@Override
	public boolean isDebug() {
		return DebugFlags.debugThriftIntrospectionJava;
	}
	
	public static ThriftSensorState getState(TraceTag tag) {
		// Returns the existing state for the tag or creates one through initialValue.
		return instance.state.getOrCreate(tag);
	}
}
