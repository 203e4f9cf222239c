/*
 * Singleton sensor for Kafka receive entry points, built with its key, flag, id and "kafka-recv"
 * logging prefix. It also owns the thread-local ReceiveEntrypointState that both introspection
 * classes fetch by tag, so their calls share one state. Debug output and sub-path sampling are
 * switched by DebugFlags.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.states.SensorStateThreadLocal;

final class KafkaReceiveEntrypointSensor extends Sensor {
	private final static KafkaReceiveEntrypointSensor instance = new KafkaReceiveEntrypointSensor();
	
    /**
     * Each thread gets a fresh ReceiveEntrypointState on first use; getState reaches it through
     * getOrCreate with the tag.
     */
    private final static SensorStateThreadLocal<ReceiveEntrypointState> state = new SensorStateThreadLocal<ReceiveEntrypointState>() {
		@Override
		public ReceiveEntrypointState initialValue() {
			return new ReceiveEntrypointState();
		}
	};
	
	public static KafkaReceiveEntrypointSensor get() {
		return instance;
	}

	public static ReceiveEntrypointState getState(TraceTag tag) {
		return state.getOrCreate(tag);
	}

	private KafkaReceiveEntrypointSensor() {
		super(SensorConstants.KEY_JAVA_KAFKA_RECEIVEENTRYPOINT,
				SensorConstants.FLAG_KAFKA_RECEIVEENTRYPOINT, SensorConstants.SENSOR_ID_KAFKA_RECEIVEENTRYPOINT,
				"kafka-recv");
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugKafkaReceiveEntryPointIntrospectionJava;
	}

	@Override
	public boolean isSubPathSamplingEnabled() {
		// Sampling is on unless the Kafka disable flag is set.
		return !DebugFlags.debugDisableSubPathSamplingKafkaJava;
	}
}
