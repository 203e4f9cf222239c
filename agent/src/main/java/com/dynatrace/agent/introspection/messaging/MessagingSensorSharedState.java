/*
 * Gives messaging sensors their per-tag consumer and producer state through two
 * SensorStateThreadLocal holders kept in static fields. Each holder overrides initialValue to
 * build a fresh state object, which getOrCreate can hand back when the tag has none yet. The
 * constructor is private, so callers reach the state only through the two static getters.
 */
package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.states.SensorStateThreadLocal;

/**
 * This class contains the shared state for all messaging client sensors.
 */
public final class MessagingSensorSharedState {

	private MessagingSensorSharedState() {
	}

	/**
	 * Holds the consumer-side state. initialValue yields a new, empty MessagingConsumerState for
	 * each tag that lacks one.
	 */
	private static final SensorStateThreadLocal<MessagingConsumerState> consumerState = new SensorStateThreadLocal<MessagingConsumerState>() {
		@Override
		public MessagingConsumerState initialValue() {
			return new MessagingConsumerState();
		}
	};

	/**
	 * Holds the producer-side state, built the same way as the consumer holder but with
	 * MessagingProducerState.
	 */
	private static final SensorStateThreadLocal<MessagingProducerState> producerState = new SensorStateThreadLocal<MessagingProducerState>() {
		@Override
		public MessagingProducerState initialValue() {
			return new MessagingProducerState();
		}
	};

	/**
	 * Returns the consumer state for this tag from the holder's getOrCreate.
	 */
	public static MessagingConsumerState getConsumerState(TraceTag tag) {
		return consumerState.getOrCreate(tag);
	}

	public static MessagingProducerState getProducerState(TraceTag tag) {
		return producerState.getOrCreate(tag);
	}
}
