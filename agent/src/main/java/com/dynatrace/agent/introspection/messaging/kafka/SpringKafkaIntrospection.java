/*
 * Spring Kafka listener instrumentation that splits the receive-entry-point work across a
 * message-level pair and an annotated-method group of calls, all sharing the per-tag
 * ReceiveEntrypointState. OnMessageEnter copies the link, topic, size and vendor id from the
 * record into the state. The annotated-method calls then decide the entry point and build the
 * attachment from those stored values alone. OnMessageExit clears the state. OnMessageEnter must
 * therefore run before the annotated-method calls for them to see this record's data. Unlike the
 * plain receive path, no topic is excluded here.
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

public class SpringKafkaIntrospection {
	private final static ReflectiveInvoker REFLECTIVE_INVOKER = KafkaReceiveEntrypointSensor.get().getReflectiveInvoker();

	public IntrospectionResult OnMessageEnter(TraceTag tag, int serialNo, Object consumerRecord) {
		ReceiveEntrypointState state = KafkaReceiveEntrypointSensor.getState(tag);

		// Uses the general Kafka debug flag rather than the receive entry point one.
		byte[] uplinkBlob = KafkaIntrospectionUtil.readLinkFromRecord(REFLECTIVE_INVOKER, consumerRecord, DebugFlags.debugKafkaIntrospectionJava, "kafka     ");
		boolean uplinkFound = uplinkBlob != null && uplinkBlob.length > 0;
		
		if (uplinkFound) {
			ReceiveEntryPointTag uplink = new ReceiveEntryPointTag(uplinkBlob);
			state.setLink(uplink);
		} else {
			// Cleared so that a link from an earlier record on the same state is not reused.
			state.clearLink();
		}

		String topicName = REFLECTIVE_INVOKER.getMethod(String.class, consumerRecord, "topic").invoke();
		int valueSize = (int)REFLECTIVE_INVOKER.getMethod(int.class, consumerRecord, "serializedValueSize").invoke();
		String vendorMessageId = KafkaIntrospectionUtil.createVendorMessageId(REFLECTIVE_INVOKER, consumerRecord);
		
		// kept for the attachment created later in the annotated listener method
		state.setTopicName(topicName);
		state.setValueSize(valueSize);
		state.setVendorMessageId(vendorMessageId);
		
		// Always ON; the entry point decision is deferred to AnnotatedMethodEnter.
		return IntrospectionResult.ON;
	}

	public void OnMessageExit(TraceTag tag, int serialNo) {
		ReceiveEntrypointState state = KafkaReceiveEntrypointSensor.getState(tag);
		
		// Clearing both the link and the stored properties keeps a later listener call on this
		// state from reporting this record's data.
		state.clearLink();
		state.clearAttachmentProperties();
	}

	public IntrospectionResult AnnotatedMethodEnter(TraceTag tag, int serialNo) {
		ReceiveEntrypointState state = KafkaReceiveEntrypointSensor.getState(tag);
		
		// Rebuilds the same test as OnMessageEnter from the stored link: a null link, a null blob
		// or an empty blob all give false.
		boolean uplinkFound = state.getLink() != null && state.getLink().blob != null && state.getLink().blob.length > 0;
		return ReceiveEntrypointUtil.OnReceiveEntrypointEnter(serialNo, tag, KafkaReceiveEntrypointSensor.get(), state, uplinkFound);
	}

	public void AnnotatedMethodExit(TraceTag tag, int serialNo) {
		ReceiveEntrypointState state = KafkaReceiveEntrypointSensor.getState(tag);
		
		ReceiveEntrypointUtil.OnReceiveEntrypointExit(serialNo, KafkaReceiveEntrypointSensor.get(), state);
	}

	public void AnnotatedMethodExitSendTo(TraceTag tag, int serialNo) {
		ReceiveEntrypointState state = KafkaReceiveEntrypointSensor.getState(tag);
		// A local async link is inserted for this sensor's id, and its value is stored in the
		// state before the shared exit logic runs with that state.
		long localResponseLink = tag.insertLocalAsyncLink(KafkaReceiveEntrypointSensor.get().getSensorId(), 1);
		state.setLocalSendToResponseLink(localResponseLink);
		ReceiveEntrypointUtil.OnReceiveEntrypointExit(serialNo, KafkaReceiveEntrypointSensor.get(), state);
	}
	
	public void AnnotatedMethodEntryPointCreateAttachment(TraceTag tag, int serialNo) {
		ReceiveEntrypointState state = KafkaReceiveEntrypointSensor.getState(tag);
		// These values come only from the state filled by OnMessageEnter; the record itself is not
		// read here.
		String topicName = state.getTopicName();
		int valueSize = state.getValueSize();
		String vendorMessageId = state.getVendorMessageId();
		
		// message broker attachment describing the received record
		AttachmentBuilder theAttachmentBuilder = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_MESSAGING_SERVER_ID);
		theAttachmentBuilder.enableFastAccess();

		try {
			MessagingCommonState.setServiceDetectionFeatureFlags(theAttachmentBuilder, true, true, false, true, false);
			theAttachmentBuilder.setByte(AttachmentConstants.MESSAGING_NODE_TYPE, Constants.KAFKA_MESSAGE);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, "Apache Kafka");
			theAttachmentBuilder.setInt(AttachmentConstants.MESSAGING_NODE_TOPOLOGY, MessagingConstants.TOPOLOGY_EXTERNAL);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION, topicName);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE, "Topic");
			// As on the plain receive path, a zero or negative size and an empty vendor id are
			// left out.
			if (valueSize > 0) {
				theAttachmentBuilder.setInt(AttachmentConstants.MESSAGING_NODE_SIZE, valueSize);
			}
			if (!StringUtils.isNullOrEmpty(vendorMessageId)) {
				theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_VENDOR_MESSAGE_ID, vendorMessageId);
			}
		} finally {
			theAttachmentBuilder.disableFastAccess();
		}
	}
}
