/*
 * Records IBM MQ put and get calls, and JMS sends made through an MQ producer, in per-trace
 * messaging state and links sender and receiver through custom async tags. PutEnter and GetEnter
 * must first pass an entry tracker keyed by serial number. They then fill the state by reflection
 * from the destination object (name and type, queue manager name, host and port) and create an
 * updateable attachment. PutExit and GetExit pass the matching leave check, read the message and
 * correlation ids from the message fields and update the attachment. On the put side a custom link
 * is inserted; on the get side the work goes to a shared receive helper that may start a subpath.
 * MqJmsCustomLink builds the same kind of tag from JMS getters, and only for destinations that
 * isMqTarget classifies as MQ.
 */
package com.dynatrace.agent.introspection.messaging.mqseries;

import static com.dynatrace.agent.Logger.Padding.ABORT;
import static com.dynatrace.agent.Logger.Padding.INFO;
import static com.dynatrace.agent.Logger.Padding.SUCCESS;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingCommonState;
import com.dynatrace.agent.introspection.messaging.MessagingConstants;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.MessagingLogUtil;
import com.dynatrace.agent.introspection.messaging.MessagingProducerState;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointUtil;
import com.dynatrace.agent.introspection.messaging.VendorIds;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

public final class MqSeriesIntrospection {

	/**
	 * Taken from the sensor singleton at class initialization and shared by every capture helper
	 * below.
	 */
	private static final ReflectiveInvoker reflectiveInvoker = MqSeriesSensor.get().getReflectiveInvoker();

	/**
	 * Codes compared with the result of getMessageBodyStyle in isMqTarget; UNSPECIFIED is also the
	 * default when the destination has no such method.
	 */
	private static final int WMQ_MESSAGE_BODY_JMS = 0;
	private static final int WMQ_MESSAGE_BODY_MQ = 1;
	private static final int WMQ_MESSAGE_BODY_UNSPECIFIED = 2;
	
	/**
	 * Introspection for: com.ibm.mq.MQDestination.put(MQMessage, MQPutMessageOptions)
	 */
	public IntrospectionResult PutEnter(TraceTag tag, int serialNo, Object argThis, Object message) {
		MessagingProducerState messagingState = MqSeriesSensor.getProducerState(tag);
		// The tracker decides per serial number whether this call is handled; on refusal the put
		// runs uninstrumented (OFF). PutExit's tryToLeave with the same number pairs with this
		// entry.
		if (!messagingState.sendOrPublishEntryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebugF("mqseries  ", ABORT, "put sendOrPublishEntryPointTracker, leaving %d", serialNo);
			}		
			return IntrospectionResult.OFF;
		}
		if (message == null) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) { 
				Logger.logDebugF("mqseries  ", ABORT, "Message is null"); 
			}
			return IntrospectionResult.OFF;
		}
		
		// Vendor, destination, queue manager and connection data must be captured before the
		// attachment is created, because its presence flags are read from the state below.
		messagingState.setQueueVendor("MQSeries");
		captureDestinationInformation(messagingState, argThis);
		captureQueueManagerName(messagingState, argThis);
		captureIpContainer(messagingState, argThis);
		captureMessageInformation(messagingState, message);
		
		// Ids are passed empty here because messageId and correlationId are only read in PutExit,
		// after put has run; the three booleans report which state fields are already present.
		messagingState.createUpdateableClientEntryAttachment(tag, serialNo, VendorIds.empty(),
				messagingState.isConnectionInfoSet(), // ConnectionInfo - set by now						
				messagingState.getQueueVendor() != null, // QueueVendor - set by now 
				messagingState.getMqQueueManagerName() != null); // IBM MQ QueueManagerName - set by now

		return IntrospectionResult.ON;
	}

	/**
	 * Introspection for: com.ibm.mq.MQDestination.put(MQMessage, MQPutMessageOptions)
	 */
	public void PutExit(TraceTag tag, int serialNo, Object message) {
		MessagingProducerState messagingState = MqSeriesSensor.getProducerState(tag);
		if (!messagingState.sendOrPublishEntryPointTracker.tryToLeave(serialNo)) {
			return;
		}
		
		if (DebugFlags.debugMqSeriesIntrospectionJava) { MessagingLogUtil.debugPrintIpContainerDetails(messagingState); } 

		// A custom tag is built from queue manager name, destination name and message only when
		// tagging is on; a null tag means no link is inserted.
		if (MqSeriesTaggingUtil.isTagging()) {
			byte[] customTag = MqSeriesTaggingUtil.createCustomTag(
					messagingState.getMqQueueManagerName(), messagingState.getDestinationName(), message);
			if (customTag != null) {				
				boolean linkInserted = tag.insertAsyncCustomLink(
						SensorConstants.SENSOR_ID_MQSERIES, customTag, CorrelationInterface.CustomLinkType.IBM_MQ);
				if (DebugFlags.debugMqSeriesIntrospectionJava) {
					if (!linkInserted) {
						Logger.logDebugF("mqseries  ", INFO, "inserting async link with custom tag failed, serialNo=%d", serialNo);	
					} else {
						Logger.logDebugF("mqseries  ", INFO, "inserting async link with custom tag, serialNo=%d, tag=%s", serialNo, Arrays.toString(customTag));
					}
				}
			}
		}

		// update Attachment
		VendorIds vendorIds = VendorIds.ibmMq(
				reflectiveInvoker.getField(byte[].class, message, "messageId").get(),
				reflectiveInvoker.getField(byte[].class, message, "correlationId").get());
		// The ids come straight from the message's messageId and correlationId fields after put
		// returns, and complete the attachment created in PutEnter.
		messagingState.updateAttachment(vendorIds);
	}
	
	/**
	 * Introspection for: com.ibm.mq.MQDestination.get(MQMessage, MQGetMessageOptions, int)
	 */
	public IntrospectionResult GetEnter(TraceTag tag, int serialNo, Object argThis) {
		// Entry proceeds only if tagging is on or a subpath is already running; with both false
		// nothing is recorded for this get.
		if (!MqSeriesTaggingUtil.isTagging() && !tag.isSubPathStarted()) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebugF("mqseries  ", ABORT, "don't enter GetEnter introspaction, isTagging==false, not on subpath");
			}
			return IntrospectionResult.OFF;
		}
	
		if (DebugFlags.debugMqSeriesIntrospectionJava) { 
			Logger.logDebugF("mqseries  ", INFO, "GetEnter start %d", serialNo); 
		}

		MessagingConsumerState messagingState = MqSeriesSensor.getConsumerState(tag);		
		// Pairs with tryToLeave in GetExit; a refused serial number leaves the get uninstrumented.
		if (!messagingState.receiveEntryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebugF("mqseries  ", ABORT, "get receiveEntryPointTracker, leaving %d", serialNo); 
			}
			return IntrospectionResult.OFF;
		}
		
		// Consumer state for the tag is reused across receives, so values from an earlier get are
		// cleared before new ones are captured.
		messagingState.resetState();
		messagingState.setTransmissionType(Constants.MESSAGE_TRANSMISSION_RECEIVE);
		messagingState.setQueueVendor("MQSeries");
		
		captureDestinationInformation(messagingState, argThis);
		captureQueueManagerName(messagingState, argThis);
		captureIpContainer(messagingState, argThis);
		
		// Read before the subpath check so the flag reflects what captureIpContainer found for
		// this destination.
		boolean willHaveConnectionInfo = (messagingState.getConnectionInfo() != null);
		// With tagging on but no subpath yet, destination data has been captured and the tracker
		// entered, but no attachment is created and OFF is returned.
		if (MqSeriesTaggingUtil.isTagging() && !tag.isSubPathStarted()) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) { 
				Logger.logDebugF("mqseries  ", ABORT, "isTagging but !isSubPathStarted, leaving %d", serialNo); 
			}
			return IntrospectionResult.OFF;
		}
		
		// True is passed for the second flag because transmission type and vendor were set just
		// above.
		messagingState.createUpdateableServerEntryAttachment(tag, serialNo, VendorIds.empty(), 
				willHaveConnectionInfo, // ConnectionInfo
				true, // transmission type, queue vendor are set by now				
				messagingState.getMqQueueManagerName() != null); // IBM MQ QueueManagerName - set by now
	
		return IntrospectionResult.ON;
	}
	
	/**
	 * @param message the message IN argument
	 */
	public void GetExit(TraceTag tag, int serialNo, long methodHashId, Object argThis, final Object message) {
		if (DebugFlags.debugMqSeriesIntrospectionJava) { 
			Logger.logDebugF("mqseries  ", "GetExit start %d", serialNo); 
		}
		
		MessagingConsumerState messagingState = MqSeriesSensor.getConsumerState(tag);
		if (!messagingState.receiveEntryPointTracker.tryToLeave(serialNo)) {
			return;
		}

		// Repeats the entry gate: with tagging off and no subpath there is nothing to attach or
		// link.
		if (!MqSeriesTaggingUtil.isTagging() && !tag.isSubPathStarted()) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) { 
				Logger.logDebugF("mqseries  ", "  - Skip. isTagging: %s, isSubPathStarted: %s", MqSeriesTaggingUtil.isTagging(), tag.isSubPathStarted()); 
			}
			return;
		}
		
		// A null message at exit is treated as the get having ended by exception, so no ids or tag
		// are read.
		if (message == null) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebugF("mqseries  ", ABORT, "left by exception (message == null) %d", serialNo);
			}
			return;
		}
		
		VendorIds vendorIds = VendorIds.ibmMq(
				reflectiveInvoker.getField(byte[].class, message, "messageId").get(),
				reflectiveInvoker.getField(byte[].class, message, "correlationId").get());
		// Message size is captured after the get, when the message has been filled; the tag then
		// uses the queue manager and destination names captured in GetEnter.
		captureMessageInformation(messagingState, message);

		final byte[] customTag = MqSeriesTaggingUtil.createCustomTag(
				messagingState.getMqQueueManagerName(), messagingState.getDestinationName(), message);

		// The shared helper either updates the existing attachment or creates a node and inserts a
		// link. The callback starts the subpath from the message and gets the custom tag only
		// while tagging is on; otherwise it passes null.
		ReceiveEntrypointUtil.updateAttachmentOrCreateNodeAndInsertLink(tag, serialNo, methodHashId, MqSeriesSensor.get(), 
				MqSeriesTaggingUtil.isTagging(), messagingState, 
				MqSeriesReceiveEntrypointSensor.getState(tag), vendorIds,
			new ReceiveEntrypointUtil.SubPathStarter() {
				@Override
				public boolean startSubPath(TraceTag tag, int serialNo) {
					return MqSeriesTaggingUtil.ensureSubPathWithUplinkIsStartedFromMessage(tag, serialNo,
							(MqSeriesTaggingUtil.isTagging() ? customTag : null));					
				}
			});		
	}


	/**
	 * inserts an async Link for a jms message send with a IBM MQ MQMessageProducer (aka XMSMessageProducer).
	 */
	public void MqJmsCustomLink(TraceTag tag, Object mqMessageProducer, Object jmsMessage) throws URISyntaxException {
		// Without MQ tagging the send is not linked here at all.
		if (!MqSeriesTaggingUtil.isTagging()) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebug("mqseries  ", ABORT, "no need for custom link as tagging for IBM MQ is disabled.");
			}
			return;
		}

		ReflectiveInvoker invoker = MqSeriesSensor.get().getReflectiveInvoker();
		Object destination = invoker.invokeGetter(Object.class, jmsMessage, "getJMSDestination");
		if (destination == null) {
			return;
		}

		// Only destinations classified as MQ get an MQ custom link; other JMS destinations return
		// without a link.
		if (!isMqTarget(invoker, destination)) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebug("mqseries  ", ABORT, "Skip. message has no IBM target client");
			}
			// not an IBM MQ message - do not link
			return;
		}

		String msgIdStr = invoker.invokeGetter(String.class, jmsMessage, "getJMSMessageID");
		// The JMS message id string is converted to the byte form that createCustomTag takes
		// alongside the correlation id bytes.
		byte[] messageId = MqSeriesTaggingUtil.convertMsgIdToByteArray(msgIdStr);
		byte[] correlationId = invoker.invokeGetter(byte[].class, jmsMessage, "getJMSCorrelationIDAsBytes");
		
		String destinationName = invoker.invokeGetter(String.class, destination, "getQueueName");
		if (destinationName == null) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebug("mqseries  ", ABORT, "Skip. message has null queuename");
			}
			return;
		}
		
		destinationName = new URI(destinationName).getPath().substring(1);

		// The queue manager name comes from the producer's XMSC_WMQ_RESOLVED_QUEUE_MANAGER string
		// property.
		String queueManagerName = invoker.getMethod(String.class, mqMessageProducer, "getStringProperty", String.class).invoke("XMSC_WMQ_RESOLVED_QUEUE_MANAGER");
		byte[] customTag = MqSeriesTaggingUtil.createCustomTag(queueManagerName, destinationName, messageId, correlationId);
		if (customTag != null) {
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebug("mqseries  ", SUCCESS, "start custom link: " +  HexUtil.bytesToHexString(customTag));
			}
			tag.insertAsyncCustomLink(SensorConstants.SENSOR_ID_MQSERIES, customTag, CorrelationInterface.CustomLinkType.IBM_MQ);
		}
	}

	/**
	 * Body style JMS (0) gives false and MQ (1) gives true. Unspecified (2), which is also the
	 * value when getMessageBodyStyle is missing, falls back to getTargetClient, where only 1
	 * counts as MQ. For example, style 2 with target client 0 returns false. Any other style value
	 * also returns false.
	 */
	private static boolean isMqTarget(ReflectiveInvoker invoker, Object destination) {
		if (DebugFlags.debugMqSeriesIntrospectionJava) { 
			Class<?> mqDestinationClass = destination.getClass(); 
			Logger.logDebug("mqseries  ", INFO, "mqDestinationClass: " + mqDestinationClass.getName());
		}
		int messageBodyStyle = WMQ_MESSAGE_BODY_UNSPECIFIED;
		MethodAccessorInterface<Integer> method = invoker.getMethod(int.class, destination, "getMessageBodyStyle");
		if (method.exists()) {
			messageBodyStyle = method.invoke();
		}
		if (DebugFlags.debugMqSeriesIntrospectionJava) {
			Logger.logDebug("mqseries  ", INFO, "messageBodyStyle: " + messageBodyStyle);
		}
		if (messageBodyStyle == WMQ_MESSAGE_BODY_JMS) {
			return false;
		}
		if (messageBodyStyle == WMQ_MESSAGE_BODY_MQ) {
			return true;
		}
		if (messageBodyStyle == WMQ_MESSAGE_BODY_UNSPECIFIED) {	
			int targetClient = invoker.invokeGetter(int.class, destination, "getTargetClient");
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebug("mqseries  ", INFO, "targetClient: " + targetClient);
			}
			if (targetClient == 1) { // WMQ_TARGET_DEST_MQ - map to IBM MQ here - all others to generic JMS
				return true;
			}
		}
		return false;
	}
	
	// helper methods

	private static void captureIpContainer(MessagingCommonState state, Object destination) {
		// The path is destination field osession, then session field mqManCon, then public
		// hostname and port properties with defaults null and -1. Connection info is set only when
		// both are found; otherwise the state's existing value is left as it was.
		Object session = reflectiveInvoker.getField(Object.class, destination, "osession").getOrDefault(null);
		
		if (session != null) {
			Object connection = reflectiveInvoker.getField(Object.class, session, "mqManCon").getOrDefault(null);
			if (connection != null) {
				String host = reflectiveInvoker.publicOnly().getMethod(String.class, connection, "getStringProperty", Object.class, String.class).invoke("hostname", null);
				int port = reflectiveInvoker.publicOnly().getMethod(int.class, connection, "getIntegerProperty", Object.class, int.class).invoke("port", -1);
				if ((host != null) && (port != -1)) {
					state.setConnectionInfo(new ConnectionInfo(host, port, MessagingConstants.TOPOLOGY_EXTERNAL));
				} else {
					if (DebugFlags.debugMqSeriesIntrospectionJava) {
						Logger.logDebugF("mqseries  ", "  - host/port properties not available: %s:%d", host, port);
					}
				}
			}
		}

		if (DebugFlags.debugMqSeriesIntrospectionJava) {
			if (state.getConnectionInfo() != null) {
				Logger.logDebugF("mqseries  ", "  + ipContainer: %s:%d", state.getConnectionInfo().getHostname(), state.getConnectionInfo().getPort());
			} else {
				Logger.logDebugF("mqseries  ", ABORT, "failed to detect ipContainer");
			}
		}
	}
		
	private static void captureQueueManagerName(MessagingCommonState state, Object destination) {
		// The queue manager comes from the destination's mgr field and its name from getName;
		// without that field the state's name is left unchanged.
		Object queueManager = reflectiveInvoker.getField(Object.class, destination, "mgr").getOrDefault(null);
		if (queueManager != null) {
			state.setMqQueueManagerName(reflectiveInvoker.getMethod(String.class, queueManager, "getName").invoke());			
		}
		
		if (DebugFlags.debugMqSeriesIntrospectionJava) {
			if (state.getMqQueueManagerName() != null) {
				Logger.logDebugF("mqseries  ", SUCCESS, "queueManagerName: %s", state.getMqQueueManagerName());
			} else {
				Logger.logDebugF("mqseries  ", ABORT, "failed to detect queueManagerName");
			}
		}
	}
		
	/**
	 * The null check is also needed when called from PutEnter, where the caller already returned
	 * on null, because the helper may be reached with any message argument.
	 */
	private static void captureMessageInformation(MessagingCommonState state, Object message) {
		if (message == null) { 
			if (DebugFlags.debugMqSeriesIntrospectionJava) { 
				Logger.logDebugF("mqseries  ", ABORT, "Message is null"); 
			}
			return;
		}
		
		// detect messageType
		state.setMessageType(Constants.MQSERIES_MESSAGE); 		
		
		// detect messageSize
		int messageSize = reflectiveInvoker.publicOnly().getMethod(int.class, message, "getMessageLength").invokeOrDefault(-1);
		state.setMessageSize(messageSize);
		if (DebugFlags.debugMqSeriesIntrospectionJava) {
			if (messageSize > 0) {
				Logger.logDebugF("mqseries  ", SUCCESS, "messageSize: %d", messageSize);
			} else {
				Logger.logDebugF("mqseries  ", ABORT, "failed to detect messageSize");
			}
		}
	}

	private static void captureDestinationInformation(MessagingCommonState state, Object destination) {
		// Only the exact class names MQQueue and MQTopic are recognized, so subclasses fall into
		// the unknown branch. Names are trimmed to drop the blank padding MQ uses, and
		// "unavailable" is the sentinel that the debug check below tests for.
		Class<?> destinationClass = destination.getClass();
		String destinationClassName = destinationClass.getName();
		
		if (destinationClassName.equals("com.ibm.mq.MQQueue")) {
			state.setDestinationType("Queue");			
			state.setDestinationName(
					reflectiveInvoker.publicOnly().getMethod(String.class, destination, "getName").invokeOrDefault("unavailable").trim());			
		} else if (destinationClassName.equals("com.ibm.mq.MQTopic")) {
			state.setDestinationType("Topic");
			state.setDestinationName(
					reflectiveInvoker.publicOnly().getMethod(String.class, destination, "getName").invokeOrDefault("unavailable").trim());
		} else {
			// An empty type and the "unavailable" name mark an unrecognized destination for the
			// checks further down.
			state.setDestinationType("");
			state.setDestinationName("unavailable");
			if (DebugFlags.debugMqSeriesIntrospectionJava) {
				Logger.logDebugF("mqseries  ", ABORT, "unknown destination class: %s", destinationClassName);
			}
		}
		
		if (DebugFlags.debugMqSeriesIntrospectionJava) {
			if (!state.getDestinationType().equals("")) {
				Logger.logDebugF("mqseries  ", SUCCESS, "destinationType: %s", state.getDestinationType());
			} else {
				Logger.logDebugF("mqseries  ", ABORT, "failed to detect destinationType");				
			}
			if (!state.getDestinationName().equals("unavailable")) {
				Logger.logDebugF("mqseries  ", SUCCESS, "destinationName: %s", state.getDestinationName());
			} else {
				Logger.logDebugF("mqseries  ", ABORT, "failed to detect destinationName");				
			}
		}
		// temporary destinations are not detected
		state.setTemporary(false);
	}

}
