/*
 * Holds one shared sensor for IMS resource adapter introspection, built with the ITRA key, flag
 * and sensor id, and hands out ItraState objects looked up by trace tag; debug output is governed
 * by a static debug flag.
 */
package com.dynatrace.agent.introspection.itra;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;

public final class ImsResourceAdapterSensor extends Sensor {

	private static final ImsResourceAdapterSensor instance = new ImsResourceAdapterSensor();

	public static ImsResourceAdapterSensor get() {
		return instance;
	}

	private final SensorStateThreadLocal<ItraState> state = new SensorStateThreadLocal<ItraState>() {
		@Override
		public ItraState initialValue() {
			return new ItraState();
		}
	};

	/**
	 * A state created through initialValue starts with ITRA capture enabled, since ItraState
	 * initialises captureItra to true.
	 */
	public static ItraState getState(TraceTag tag) {
		return instance.state.getOrCreate(tag);
	}

	private ImsResourceAdapterSensor() {
		super(SensorConstants.KEY_JAVA_IMS_ITRA, SensorConstants.FLAG_IMS_ITRA, SensorConstants.SENSOR_ID_IMS_ITRA, "itra      ");
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugImsResourceAdapterIntrospectionJava;
	}
}
