/*
 * Supplies the one receive-entrypoint sensor that the JMS wrapper fetches through get(), and hands
 * out per-thread state keyed by trace tag through getState.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.states.SensorStateThreadLocal;

/**
 * Singleton sensor with flag 65536 (bit 16) and a per-thread receive-entrypoint state.
 */
final class JmsReceiveEntrypointSensor extends Sensor {

	/**
	 * Created eagerly when the class loads, so get() needs no locking.
	 */
	private static final JmsReceiveEntrypointSensor instance = new JmsReceiveEntrypointSensor();

	/**
	 * State is kept per thread and created lazily by getOrCreate for the trace tag.
	 */
	private static final SensorStateThreadLocal<ReceiveEntrypointState> state = new SensorStateThreadLocal<ReceiveEntrypointState>() {
		@Override
		public ReceiveEntrypointState initialValue() {
			// Builds a fresh state whenever getOrCreate finds none yet.
			return new ReceiveEntrypointState();
		}
	};

	public static JmsReceiveEntrypointSensor get() {
		return instance;
	}

	public static ReceiveEntrypointState getState(final TraceTag traceTag) {
		return state.getOrCreate(traceTag);
	}

	private JmsReceiveEntrypointSensor() {
		// The prefix is padded to ten characters, like the other "jms       " logging prefixes.
		super(
			SensorConstants.KEY_JAVA_JMSRECEIVEENTRYPOINT,
            SensorConstants.FLAG_JMSRECEIVEENTRYPOINT,
            SensorConstants.SENSOR_ID_JMSRECEIVEENTRYPOINT,
            "jmsrecvep ");
	}

	@Override
	public boolean isDebug() {
		// When true, the wrapper's entry points log each call through traceMethodCall.
		return DebugFlags.debugJmsReceiveEntrypointIntrospectionJava;
	}
}
