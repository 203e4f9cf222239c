/*
 * Records the receipt of a Kafka consumer record as a trace entry point and describes it with a
 * messaging attachment. On enter, the upstream link bytes carried by the record are stored in the
 * per-tag receive state, or cleared from it. Excluded topics then turn the sensor off. Otherwise
 * the shared entry-point logic makes the decision, and on exit it gets the same state back. Record
 * properties are read by reflection through the sensor's invoker, which is why the record is typed
 * as Object.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.MessagingCommonState;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.introspection.messaging.ReceiveEntryPointTag;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointUtil;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public final class KafkaReceiveEntrypointIntrospection {
	/**
	 * Taken once at class load from the sensor singleton and shared by every call.
	 */
	private final static ReflectiveInvoker REFLECTIVE_INVOKER = KafkaReceiveEntrypointSensor.get().getReflectiveInvoker();
	
	public IntrospectionResult OnReceiveEntryPointEnter(TraceTag tag, int serialNo, Object consumerRecord) {
		ReceiveEntrypointState state = KafkaReceiveEntrypointSensor.getState(tag);

		// Uses the receive entry point debug flag and the same "kafka-recv" prefix the sensor
		// passes to its constructor.
		byte[] uplinkBlob = KafkaIntrospectionUtil.readLinkFromRecord(REFLECTIVE_INVOKER, consumerRecord, DebugFlags.debugKafkaReceiveEntryPointIntrospectionJava, "kafka-recv");
		// An empty array counts as no link, just like null.
		boolean uplinkFound = uplinkBlob != null && uplinkBlob.length > 0;
		
		if (uplinkFound) {
			ReceiveEntryPointTag uplink = new ReceiveEntryPointTag(uplinkBlob);
			state.setLink(uplink);
		} else {
			// The state comes from getOrCreate for the tag, so it is cleared here to keep a link
			// stored for an earlier record from being carried over to this one.
			state.clearLink();
		}

		String topicName = REFLECTIVE_INVOKER.getMethod(String.class, consumerRecord, "topic").invoke();
		
		// The link has already been stored or cleared before this check, so an excluded topic
		// still leaves the state updated while returning OFF.
		if(KafkaSensor.get().isExcludedTopic(topicName)) {
			return IntrospectionResult.OFF;
		}

		// uplinkFound tells the shared logic whether the record carried a link from the sending
		// side.
		return ReceiveEntrypointUtil.OnReceiveEntrypointEnter(serialNo, tag, KafkaReceiveEntrypointSensor.get(), state, uplinkFound);
	}

	public void OnReceiveEntryPointExit(TraceTag tag, int serialNo) {
		ReceiveEntrypointState state = KafkaReceiveEntrypointSensor.getState(tag);

		ReceiveEntrypointUtil.OnReceiveEntrypointExit(serialNo, KafkaReceiveEntrypointSensor.get(), state);
	}

	public void OnReceiveEntryPointCreateAttachment(TraceTag tag, int serialNo, Object consumerRecord) {
		String topicName = REFLECTIVE_INVOKER.getMethod(String.class, consumerRecord, "topic").invoke();
		// The size is read as a primitive int and is only written to the attachment when positive
		// (see below).
		int valueSize = (int)REFLECTIVE_INVOKER.getMethod(int.class, consumerRecord, "serializedValueSize").invoke();
		String vendorMessageId = KafkaIntrospectionUtil.createVendorMessageId(REFLECTIVE_INVOKER, consumerRecord);
		
		// message broker attachment describing the received record
		AttachmentBuilder theAttachmentBuilder = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_MESSAGING_SERVER_ID);
		// Fast access stays enabled only for the setters below; the finally block turns it off
		// even if a setter throws.
		theAttachmentBuilder.enableFastAccess();

		try {
			MessagingCommonState.setServiceDetectionFeatureFlags(theAttachmentBuilder, true, true, false, true, false);
			theAttachmentBuilder.setByte(AttachmentConstants.MESSAGING_NODE_TYPE, Constants.KAFKA_MESSAGE);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, "Apache Kafka");
			theAttachmentBuilder.setInt(AttachmentConstants.MESSAGING_NODE_TOPOLOGY, MessagingConstants.TOPOLOGY_EXTERNAL);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION, topicName);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE, "Topic");
			// A zero or negative size is left out of the attachment rather than reported.
			if (valueSize > 0) {
				theAttachmentBuilder.setInt(AttachmentConstants.MESSAGING_NODE_SIZE, valueSize);
			}
			// The vendor message id is written only when it is non-empty, so null and "" both omit
			// the field.
			if (!StringUtils.isNullOrEmpty(vendorMessageId)) {
				theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_VENDOR_MESSAGE_ID, vendorMessageId);
			}
		} finally {
			theAttachmentBuilder.disableFastAccess();
		}
	}
}
