/*
 * Singleton sensor for MQ receive entry points, registered with its own key, flag, id and the log
 * prefix "mqsrecvep ". It also owns the thread-local ReceiveEntrypointState handed to the
 * introspection for each tag, and its debug output follows a static debug flag.
 */
package com.dynatrace.agent.introspection.messaging.mqseries;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.states.SensorStateThreadLocal;

final class MqSeriesReceiveEntrypointSensor extends Sensor {
	private static final MqSeriesReceiveEntrypointSensor instance = new MqSeriesReceiveEntrypointSensor();
	/**
	 * Each thread gets a fresh ReceiveEntrypointState from initialValue; getState reaches it
	 * through getOrCreate with the tag.
	 */
	private static final SensorStateThreadLocal<ReceiveEntrypointState> state = new SensorStateThreadLocal<ReceiveEntrypointState>() {

		@Override
		public ReceiveEntrypointState initialValue() {
			return new ReceiveEntrypointState();
		}
	};

	public static MqSeriesReceiveEntrypointSensor get() {
		return instance;
	}

	public static ReceiveEntrypointState getState(TraceTag tag) {
		return state.getOrCreate(tag);
	}

	private MqSeriesReceiveEntrypointSensor() {
		super(SensorConstants.KEY_JAVA_MQSERIESRECEIVEENTRYPOINT, SensorConstants.FLAG_MQSERIESRECEIVEENTRYPOINT, SensorConstants.SENSOR_ID_MQSERIESRECEIVEENTRYPOINT, "mqsrecvep ");
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugMqSeriesReceiveEntrypointIntrospectionJava;
	}
}
