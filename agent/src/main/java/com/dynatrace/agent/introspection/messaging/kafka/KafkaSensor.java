/*
 * Provides the single Kafka sensor, which creates per-tag Kafka messaging state on first request
 * and answers whether a topic name matches the configured topic exclude option. Debug output and
 * sub path sampling follow Kafka debug flags.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.BasicStringMatcher;

public final class KafkaSensor extends Sensor {
	/**
	 * Built during class initialization, and the constructor is private, so the configuration call
	 * in the constructor runs once, on first use of the class.
	 */
	private final static KafkaSensor instance = new KafkaSensor();

	private final SensorStateThreadLocal<KafkaMessagingState> state = new SensorStateThreadLocal<KafkaMessagingState>() {
		@Override
		public KafkaMessagingState initialValue() {
			return new KafkaMessagingState();
		}
	};

	/**
	 * The thread-local store is an instance field, so this static accessor reaches it through the
	 * singleton, and all callers share one store.
	 */
	public static KafkaMessagingState getState(TraceTag tag) {
		return instance.state.getOrCreate(tag);
	}

	public static KafkaSensor get() {
		return instance;
	}

	private KafkaSensor() {
		super(SensorConstants.KEY_JAVA_KAFKA, SensorConstants.FLAG_KAFKA,
				SensorConstants.SENSOR_ID_KAFKA, "kafka     ");
		// Called in the constructor so the sensor starts from the current configuration.
		sensorConfigurationChanged();
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugKafkaIntrospectionJava;
	}

	@Override
	public boolean isSubPathSamplingEnabled() {
		return !DebugFlags.debugDisableSubPathSamplingKafkaJava;
	}

	/**
	 * Reads the current exclude option on each match, so configuration changes apply without
	 * rebuilding the sensor.
	 */
	private static final BasicStringMatcher.BasicStringMatcherFromConfigString cachedExcludedTopicsMatcher = new BasicStringMatcher.BasicStringMatcherFromConfigString() {
		
		@Override
		protected String getCurrentConfig() {
			return AgentOptions.optionKafkaTopicExcludesJava;
		}
	};
	
	/**
	 * The Kafka receive entry point passes each record's topic here, and a match makes that entry
	 * point return OFF.
	 */
	public boolean isExcludedTopic(String topicName) {
		return cachedExcludedTopicsMatcher.matches(topicName);
	}
}
