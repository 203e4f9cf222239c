/*
 * Sensor state for Kafka instrumentation. It holds three independent entry-point trackers, one
 * each for producer sends, consumer polls and stream processor nodes. It also keeps the current
 * stream processing context and the link captured while a stream task processes a record.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

public final class KafkaMessagingState extends SensorState {
  private final EntryPointTracker producerEntryPointTracker = new EntryPointTracker();
  private final EntryPointTracker consumerPollTracker = new EntryPointTracker();
  private final EntryPointTracker streamProcessorNodeTracker = new EntryPointTracker();

  /**
   * Mutable slot, null until set, and it can be replaced or cleared by setting null.
   */
  private KafkaStreamProcessingContext kafkaStreamProcessingContext;
  /**
   * Serialized link captured during stream task processing. It is stored as given, without a copy,
   * so callers share the array.
   */
  private byte[] streamTaskProcessUplink;

  public EntryPointTracker getProducerEntryPointTracker() {
    return producerEntryPointTracker;
  }

  public EntryPointTracker getConsumerPollTracker() {
    return consumerPollTracker;
  }

  public EntryPointTracker getStreamProcessorNodeTracker() {
    return streamProcessorNodeTracker;
  }

  public void setKafkaStreamProcessingContext(KafkaStreamProcessingContext value) {
    this.kafkaStreamProcessingContext = value;
  }

  public KafkaStreamProcessingContext getKafkaStreamProcessingContext() {
    return this.kafkaStreamProcessingContext;
  }

  public byte[] getStreamTaskProcessUplink() {
    return streamTaskProcessUplink;
  }

  public void setStreamTaskProcessUplink(byte[] blob) {
    this.streamTaskProcessUplink = blob;
  }
}
