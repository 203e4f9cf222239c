/*
 * Hook methods called by the Kafka sensor at instrumented points in Kafka clients, Kafka Streams
 * and Apache Camel, all keeping per-trace state in KafkaMessagingState obtained through
 * KafkaSensor.getState(tag). The client constructor hooks turn the bootstrap.servers config into a
 * KafkaClusterContextInfo, which later hooks read back from the client object through the
 * oaClusterContextInfo field. Sends run SendEnter, SendInsertLink and SendExit, where a tracker
 * keyed by serial number lets only the outermost call create the client attachment. Streams
 * processing pairs enter and exit hooks: the thread loop stores the cluster info, the task stores
 * the record's upstream link, and processor nodes use both to start a subpath and attach server
 * messaging data. The Camel hooks carry their state in a context object returned from the before
 * hook and passed to the after hook.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.MessagingCommonState;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.util.FlagUtil;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public final class KafkaIntrospection {
	/**
	 * Name of the field on producer and consumer classes that holds the KafkaClusterContextInfo;
	 * it is read reflectively both here and through consumerProducerInfoField.
	 */
	public static final String DYNATRACE_CLUSTER_CONTEXT_FIELD = "oaClusterContextInfo";

	private static final ReflectiveInvoker REFLECTIVE_INVOKER = KafkaSensor.get().getReflectiveInvoker();
	private static final String BOOTSTRAP_SERVERS_CONFIG = "bootstrap.servers";

	/**
	 * Per-class lookup of that field; it yields null for classes without it, which
	 * StreamThreadRunOnceEnter treats as nothing to do.
	 */
	private static final ClassValue<Field> consumerProducerInfoField = new FieldClassValue(DYNATRACE_CLUSTER_CONTEXT_FIELD);

	// returns the cluster info parsed from the producer's bootstrap.servers config
	public Object KafkaProducerConstructor(Object config) {
		return commonProducerConsumerInit(config);
	}

	// returns the cluster info parsed from the consumer's bootstrap.servers config
	public Object KafkaConsumerConstructor(Object config) {
		return commonProducerConsumerInit(config);
	}

	public IntrospectionResult SendEnter(TraceTag tag, int serialNo, Object thisArg, Object record) {
		// Without a started subpath a send is traced only when the receive entrypoint left a
		// SendTo response link; the local path is started from that link.
		if (!tag.isSubPathStarted()) {
			// we have a magic link stored by SpringKafka:
			ReceiveEntrypointState receiverState = KafkaReceiveEntrypointSensor.getState(tag);
			if (receiverState==null || !receiverState.hasLocalSendToResponseLink()) {
				if (KafkaSensor.get().isDebug())
					Logger.logDebug("kafka     ", "introspect: !tag.isSubPathStarted()");
				return IntrospectionResult.OFF;
			}
			if (!tag.startLocalPath(KafkaSensor.get(), serialNo, receiverState.getLocalSendToResponseLink())) {
				if (KafkaSensor.get().isDebug())
					Logger.logDebug("kafka     ", "could not start local subpath for SpringKafka SendTo response!");
				return IntrospectionResult.OFF;
			}
		}

		KafkaMessagingState state = KafkaSensor.getState(tag);
		// Nested send calls within the same trace are rejected here, so only the outermost send
		// creates an attachment.
		if (!state.getProducerEntryPointTracker().tryToEnter(serialNo)) {
			if (DebugFlags.debugKafkaIntrospectionJava)
				Logger.logDebugF("kafka     ", Logger.Padding.ABORT, "leaving by producerEntryPointTracker (%d)", serialNo);
			return IntrospectionResult.OFF;
		}

		String topicName = REFLECTIVE_INVOKER.getMethod(String.class, record, "topic").invoke();
		if (KafkaSensor.get().isExcludedTopic(topicName)) {
			if (DebugFlags.debugKafkaIntrospectionJava)
				Logger.logDebugF("kafka     ", Logger.Padding.ABORT, "Excluded topic: %s", topicName);
			return IntrospectionResult.OFF;
		}


		// The host and port come from the cluster info stored on the producer instance, not from
		// the record.
		createClientEntryAttachment(thisArg, topicName, tag.subPath.getSubPathRef(), serialNo);
		return IntrospectionResult.ON;
	}


	// stores the async link blob on the outgoing record
	public void SendInsertLink(TraceTag tag, int serialNo, Object record) {
		KafkaSensor.getState(tag);
		// The blob is written onto the outgoing record so the receiving side can link back to this
		// path.
		byte[] blob = tag.insertAsyncLinkAndGetBlob(KafkaSensor.get().getSensorId());
		KafkaIntrospectionUtil.storeLinkOnRecord(REFLECTIVE_INVOKER, blob, record, DebugFlags.debugKafkaIntrospectionJava, "kafka     ");
	}

	public void SendExit(TraceTag tag, int serialNo) {
		KafkaMessagingState state = KafkaSensor.getState(tag);
		// Releases the entry point claimed in SendEnter; for calls that were not the entry point
		// the tracker reports false and nothing else happens.
		if (!state.getProducerEntryPointTracker().tryToLeave(serialNo)) {
			if (DebugFlags.debugKafkaIntrospectionJava)
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "Skip. Not entry point");
			return ;
		}
	}

	// remembers the consumer's cluster info for the stream processing of this thread
	public void StreamThreadRunOnceEnter(TraceTag tag, Object consumer) throws Exception {
		if (consumer == null) {
			if (DebugFlags.debugKafkaIntrospectionVerboseJava)
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "consumer == null");
			return;
		}

		// The field may hold anything, so the value is type-checked below; a non-matching type is
		// only logged.
		Field field = consumerProducerInfoField.get(consumer.getClass());
		if (field == null) {
			if (DebugFlags.debugKafkaIntrospectionVerboseJava)
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "field == null");
			return;
		}

		// Field.get may throw for access problems, which the method passes on to the caller.
		Object consumerContext = field.get(consumer);
		if (consumerContext == null) {
			if (DebugFlags.debugKafkaIntrospectionVerboseJava) {
				Logger.logDebug("kafka     ", Logger.Padding.INFO, "consumer = "+consumer.getClass().getName());
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "consumerContext == null");
			}
			return;
		}
		if (consumerContext instanceof KafkaClusterContextInfo) {
			KafkaClusterContextInfo serverInfo = (KafkaClusterContextInfo) consumerContext;
			final KafkaMessagingState state = KafkaSensor.getState(tag);
			// Stored per trace so processor nodes running during this loop iteration can add the
			// consumer's host and port to their attachments.
			state.setKafkaStreamProcessingContext(new KafkaStreamProcessingContext(serverInfo));

			if (DebugFlags.debugKafkaIntrospectionVerboseJava)
				Logger.logDebugF("kafka     ", Logger.Padding.INFO, "consumer.serverInfo=%s", serverInfo);
		} else if (DebugFlags.debugKafkaIntrospectionVerboseJava) {
			Logger.logDebug("kafka     ", Logger.Padding.ABORT, "consumerContext has type "+consumerContext.getClass().getName());
		}
	}

	public void StreamThreadRunOnceExit(TraceTag tag) {
		final KafkaMessagingState state = KafkaSensor.getState(tag);
		// Cleared on exit so a later iteration does not reuse the cluster info of a previous
		// consumer.
		state.setKafkaStreamProcessingContext(null);
	}

	// keeps the link read from the record for the following processor node calls
	public void StreamTaskProcessCustomEnter(TraceTag tag, Object stampedRecord) throws Exception {
		if (stampedRecord == null) {
			if (DebugFlags.debugKafkaIntrospectionJava)
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "stampedRecord is null");
			return ;
		}

		// The link may be null when the record carries none; it is stored as is and
		// processorEnsureSubPathStarted treats null and empty the same.
		byte[] uplink = KafkaIntrospectionUtil.readLinkFromRecord(REFLECTIVE_INVOKER, stampedRecord, DebugFlags.debugKafkaIntrospectionJava, "kafka     ");

		if (DebugFlags.debugKafkaIntrospectionJava)
			Logger.logDebugF("kafka     ", Logger.Padding.INFO, "stampedRecord=%s, link=%s", Reflection.getObjectId(stampedRecord), HexUtil.bytesToHexString(uplink));

		KafkaMessagingState state = KafkaSensor.getState(tag);
		state.setStreamTaskProcessUplink(uplink);
	}

	public void StreamTaskProcessExitOrException(TraceTag tag) {
		final KafkaMessagingState state = KafkaSensor.getState(tag);
		// Cleared so processor nodes outside this task call do not pick up a stale link.
		state.setStreamTaskProcessUplink(null);
	}

	public IntrospectionResult ProcessorNodeProcessEnter(TraceTag tag, int serialNo, Object thisValue) {

		KafkaMessagingState state = KafkaSensor.getState(tag);
		// Processor nodes forwarding to child nodes nest inside each other; only the outermost
		// node passes, the inner ones return OFF.
		if (!state.getStreamProcessorNodeTracker().tryToEnter(serialNo)) {
			if (DebugFlags.debugKafkaIntrospectionJava) {
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "skip inner call");
			}
			return IntrospectionResult.OFF;
		}


		// Relies on StreamTaskProcessCustomEnter having stored the link earlier in the same trace;
		// otherwise it is null and only the root-path option can start a subpath.
		byte[] uplink = state.getStreamTaskProcessUplink();

		return processorNodeProcessEnterInternal(tag, state, serialNo, thisValue, uplink);
	}

	// variant that reads the link directly from the processed record
	public IntrospectionResult ProcessorNodeProcessEnter27(TraceTag tag, int serialNo, Object thisValue, Object record) {

		KafkaMessagingState state = KafkaSensor.getState(tag);
		if (!state.getStreamProcessorNodeTracker().tryToEnter(serialNo)) {
			if (DebugFlags.debugKafkaIntrospectionJava) {
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "skip inner call");
			}
			return IntrospectionResult.OFF;
		}
		if (DebugFlags.debugKafkaIntrospectionJava)
			Logger.logDebugF("kafka     ", Logger.Padding.INFO, "processorNode %s, serialNo=%d", Reflection.getObjectId(thisValue), serialNo);

		// Unlike the other variant, the link comes straight from the record argument, so no
		// earlier task hook is needed.
		byte[] uplink = KafkaIntrospectionUtil.readLinkFromRecord(REFLECTIVE_INVOKER, record, DebugFlags.debugKafkaIntrospectionJava, "kafka     ");

		if (DebugFlags.debugKafkaIntrospectionJava)
			Logger.logDebugF("kafka     ", Logger.Padding.INFO, "stampedRecord=%s, link=%s", Reflection.getObjectId(record), HexUtil.bytesToHexString(uplink));

		return processorNodeProcessEnterInternal(tag, state, serialNo, thisValue, uplink);
	}

	private IntrospectionResult processorNodeProcessEnterInternal(TraceTag tag, KafkaMessagingState state, int serialNo, Object thisValue, byte[] uplink) {
		// The attachment is created only when this call starts the subpath; if a path is already
		// running the method returns ON without adding one.
		if (!tag.isSubPathStarted()) {
			boolean started = processorEnsureSubPathStarted(tag, serialNo, uplink);
			if (!started) {
				return IntrospectionResult.OFF;
			}

			// Processor node classes hold their context in either a "context" or an
			// "internalProcessorContext" field, so both are tried in that order.
			Object context = REFLECTIVE_INVOKER.getField(Object.class, thisValue, "context").get();
			if (context == null)
				context = REFLECTIVE_INVOKER.getField(Object.class, thisValue, "internalProcessorContext").get();
			if (context != null) {
				String topicName = REFLECTIVE_INVOKER.getMethod(String.class, context, "topic").invoke();
				String vendorMessageId = KafkaIntrospectionUtil.createVendorMessageId(REFLECTIVE_INVOKER, context);
				// The cluster info comes from the stream processing context set by
				// StreamThreadRunOnceEnter and may be null when that hook did not run.
				createKafkaStreamServerMessagingAttachment(tag, serialNo, state.getKafkaStreamProcessingContext(), topicName, vendorMessageId);
			} else if (DebugFlags.debugKafkaIntrospectionJava) {
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "no context");
			}

			return IntrospectionResult.ON;
		}
		if (DebugFlags.debugKafkaIntrospectionJava)
			Logger.logDebugF("kafka     ", Logger.Padding.INFO, "already on path");

		return IntrospectionResult.ON;
	}

	public void ProcessorNodeProcessExit(TraceTag tag, int serialNo) {
		Logger.traceMethodCall(KafkaSensor.get(), KafkaIntrospection.class, "ProcessorNodeProcessExit");

		KafkaMessagingState state = KafkaSensor.getState(tag);
		// The result only feeds the debug log; leaving is attempted on every exit whether or not
		// this call was the entry point.
		boolean cleanupDone = state.getStreamProcessorNodeTracker().tryToLeave(serialNo);
		if (DebugFlags.debugKafkaIntrospectionJava)
			Logger.logDebugF("kafka     ", Logger.Padding.INFO, "entrypoint tracker left: %b", cleanupDone);
	}

	/**
	 * Synthetic method id used so a Camel record consumption appears as its own method node in the
	 * trace.
	 */
	private static final long CAMEL_CONSUMER_START_PROCESS_METHOD_ID = Agent.registerSyntheticMethod("Apache Camel KafkaConsumer", "consumeRecord");

	/**
	 * Carries what CamelKafkaConsumerBeforeProcess decided to CamelKafkaConsumerAfterProcess,
	 * which must close exactly what was opened.
	 */
	private static class CamelKafkaConsumerContext {
		public int serialNo;
		/**
		 * Flags returned by the receive entrypoint; they decide whether the entrypoint sensor is
		 * active for this call.
		 */
		public long sensorsEnabled;
		/**
		 * The caller's sensor flags with the receive entrypoint flag added, passed to the default
		 * method enter, exit and exception calls.
		 */
		public long defaultTransformerSensors;
		/**
		 * True only when MethodEnter ran, so the after hook does not exit a method that was never
		 * entered.
		 */
		public boolean wasMethodEntered;
	}

	public Object CamelKafkaConsumerBeforeProcess(long sensors, TraceTag tag, Object consumerRecord) {
		// A fresh serial number per record ties the receive entrypoint and the synthetic method
		// node to this single consumption.
		final int serialNo = Agent.getNextSerialNumber();
		sensors |= SensorConstants.FLAG_KAFKA_RECEIVEENTRYPOINT;
		CamelKafkaConsumerContext context = new CamelKafkaConsumerContext();
		context.defaultTransformerSensors = sensors;
		context.serialNo = serialNo;
		context.sensorsEnabled = KafkaReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointEnter(sensors, tag, serialNo, consumerRecord);
		// When the entrypoint turns itself off, the context is still returned so the after hook
		// can call OnReceiveEntryPointExit.
		if (!FlagUtil.isFlagActive(context.sensorsEnabled, SensorConstants.FLAG_KAFKA_RECEIVEENTRYPOINT)) {
			if (DebugFlags.debugKafkaReceiveEntryPointIntrospectionJava) {
				Logger.logDebug("kafka-recv", Logger.Padding.ABORT, "sensor is disabled is null");
			}
			context.wasMethodEntered = false;
			return context;
		}
		KafkaReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointCreateAttachment(context.sensorsEnabled, tag, serialNo, consumerRecord);
		DefaultIntrospection.MethodEnter(context.sensorsEnabled, tag, sensors, serialNo, CAMEL_CONSUMER_START_PROCESS_METHOD_ID, 0, -1);
		context.wasMethodEntered = true;
		return context;
	}

	public void CamelKafkaConsumerAfterProcess(TraceTag tag, Object contextO, Object exception) {
		// A null or foreign object is ignored, so the after hook does nothing if the before hook's
		// result was not passed through.
		if (contextO instanceof CamelKafkaConsumerContext) {
			final CamelKafkaConsumerContext context = (CamelKafkaConsumerContext)contextO;
			KafkaReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointExit(tag, context.serialNo);
			if (context.wasMethodEntered) {
				// Any Throwable marks the method as failed; any other value, including null,
				// counts as a normal exit.
				if (exception instanceof Throwable) {
					DefaultIntrospection.MethodException(context.sensorsEnabled, tag, context.defaultTransformerSensors, context.serialNo, (Throwable)exception);
				} else {
					DefaultIntrospection.MethodExit(context.sensorsEnabled, tag, context.defaultTransformerSensors, context.serialNo);
				}
			}
		}
	}

	private static KafkaClusterContextInfo commonProducerConsumerInit(Object config) {
		KafkaClusterContextInfo result = null;
		Map<String, Object> mapObj;
		// Clients pass either a plain config Map or a config object whose originals() returns the
		// user-supplied map.
		if (config instanceof Map) {
			mapObj = (Map<String, Object>) config;
		} else {
			mapObj = REFLECTIVE_INVOKER.getMethod(Map.class, config, "originals").invoke();
		}
		Object value = mapObj.get(BOOTSTRAP_SERVERS_CONFIG);
		// A String value may list several servers, which the parser reduces to the first usable
		// entry; for a List only the first element is used, and only if it is a String, so
		// ["a:1","b:2"] yields host "a" and port 1. Any other type, or a missing key, returns
		// null.
		if (value instanceof String) {
			result = createKafkaClusterContextInfo(value);
		} else if (value instanceof List) {
			List<Object> valueList = (List<Object>) value;
			if (!valueList.isEmpty()) {
				Object valueObject = valueList.get(0);
				if (valueObject instanceof String) {
					result = createKafkaClusterContextInfo(valueObject);
				}
			}
		}
		return result;
	}

	private static KafkaClusterContextInfo createKafkaClusterContextInfo(Object value) {
		KafkaClusterContextInfo result;
		// Callers check instanceof String before calling, so this cast holds.
		result = KafkaClusterContextInfo.parseFromBootstrapServersProperty((String)value);
		if (DebugFlags.debugKafkaIntrospectionJava) {
			Logger.logDebugF(KafkaSensor.get().getLoggingPrefix(), Logger.Padding.INFO, "bootstrap.server=%s, parsed: %s", value, result);
		}

		return result;
	}

	private static boolean processorEnsureSubPathStarted(TraceTag tag, int serialNo, byte[] linkBlob) {
		boolean started = false;
		// A non-empty link continues the upstream path; with no link a new root subpath starts
		// only when the Kafka Streams root-path option is on, otherwise the result is false and
		// the processor hook returns OFF.
		if (linkBlob != null && linkBlob.length != 0) {
			started = tag.ensureSubPathWithUplinkIsStarted(KafkaSensor.get(), serialNo, linkBlob);
		} else if (AgentOptions.optionKafkaStreamsStartRootPathsJava) {
			started = tag.startSubPath(KafkaSensor.get(), serialNo);
		}
		return started;
	}

	private static void createClientEntryAttachment(Object thisArg, String topicName, SubPathReference pathReference, int serialNo) {
		// The value may be null when the constructor hook stored none, which the null check below
		// handles.
		KafkaClusterContextInfo bootstrapProperty = (KafkaClusterContextInfo) REFLECTIVE_INVOKER.getField(Object.class, thisArg, DYNATRACE_CLUSTER_CONTEXT_FIELD).get();
		AttachmentBuilder theAttachmentBuilder = pathReference.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_MESSAGING_CLIENT_ID);
		// Fast access is turned off in the finally block, so the builder leaves that mode even if
		// a setter throws.
		theAttachmentBuilder.enableFastAccess();
		try {
			MessagingCommonState.setServiceDetectionFeatureFlags(theAttachmentBuilder, true, true, false, true, false);
			theAttachmentBuilder.setByte(AttachmentConstants.MESSAGING_NODE_TYPE, Constants.KAFKA_MESSAGE);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, "Apache Kafka");
			theAttachmentBuilder.setInt(AttachmentConstants.MESSAGING_NODE_TOPOLOGY, MessagingConstants.TOPOLOGY_EXTERNAL);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE,"Topic");
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION, topicName);
			// Host and port are written together or not at all; a parse failure gives EMPTY, which
			// adds neither.
			if (bootstrapProperty != null && !bootstrapProperty.isEmpty()) {
				theAttachmentBuilder.setHostname(AttachmentConstants.MESSAGING_NODE_HOSTNAME, bootstrapProperty.getServerName());
				theAttachmentBuilder.setInt(AttachmentConstants.MESSAGING_NODE_PORT, bootstrapProperty.getPort());
			}
		} finally {
			theAttachmentBuilder.disableFastAccess();
		}
	}

	private static void createKafkaStreamServerMessagingAttachment(TraceTag tag, int serialNo, KafkaStreamProcessingContext context, String topicName, String messageId) {
		// Without a topic no server attachment is created, even though the subpath was already
		// started.
		if (StringUtils.isNullOrEmpty(topicName)) {
			if (DebugFlags.debugKafkaIntrospectionJava)
				Logger.logDebug("kafka     ", Logger.Padding.ABORT, "empty topic name");
			return;
		}
		if (DebugFlags.debugKafkaIntrospectionJava)
			Logger.logDebugF("kafka     ", Logger.Padding.INFO, "create server messaging attachment, topic=%s, messageId=%s", topicName, messageId);

		AttachmentBuilder theAttachmentBuilder = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_MESSAGING_SERVER_ID);
		theAttachmentBuilder.enableFastAccess();
		try {
			MessagingCommonState.setServiceDetectionFeatureFlags(theAttachmentBuilder, true, true, false, true, false);
			theAttachmentBuilder.setByte(AttachmentConstants.MESSAGING_NODE_TYPE, Constants.KAFKA_MESSAGE);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION, topicName);
			theAttachmentBuilder.setByte(AttachmentConstants.MESSAGING_NODE_TRANSMISSION_TYPE, Constants.MESSAGE_TRANSMISSION_PROCESS);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, "Apache Kafka");
			theAttachmentBuilder.setInt(AttachmentConstants.MESSAGING_NODE_TOPOLOGY, MessagingConstants.TOPOLOGY_EXTERNAL);
			theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE,"Topic");

			// The vendor message id is optional and only written when it is non-empty.
			if (!StringUtils.isNullOrEmpty(messageId)) {
				theAttachmentBuilder.setCachedString(AttachmentConstants.MESSAGING_NODE_VENDOR_MESSAGE_ID, messageId);
			}

			if (context != null) {
				KafkaClusterContextInfo bootstrapProperty = context.getServerInfo();

				if (bootstrapProperty != null && !bootstrapProperty.isEmpty()) {
					theAttachmentBuilder.setHostname(AttachmentConstants.MESSAGING_NODE_HOSTNAME, bootstrapProperty.getServerName());
					theAttachmentBuilder.setInt(AttachmentConstants.MESSAGING_NODE_PORT, bootstrapProperty.getPort());
				}
			}
		} finally {
			theAttachmentBuilder.disableFastAccess();

		}
	}
}
