/*
 * Records consumer and producer details for JMS instrumentation and links receive calls into the
 * trace. commonReceiveEnter and commonReceiveExit form a pair keyed by serialNo: enter claims the
 * per-tag consumer state through receiveEntryPointTracker, and exit proceeds only if tryToLeave
 * accepts the same serial number. Between them, the consumer state is reset and filled at enter,
 * then completed from the received message at exit. Exit then writes an uplink attachment and
 * hands the state to ReceiveEntrypointUtil. fillProducerState fills a producer state the same way
 * for sends.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.messaging.ConnectionInfo;
import com.dynatrace.agent.introspection.messaging.MessagingCommonState;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.MessagingLogUtil;
import com.dynatrace.agent.introspection.messaging.MessagingProducerState;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointUtil;
import com.dynatrace.agent.introspection.messaging.UplinkAttachmentHelper;
import com.dynatrace.agent.introspection.messaging.VendorIds;
import com.dynatrace.agent.introspection.messaging.jms.support.JmsSupport;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

/**
 * Holds only static helpers shared by the JMS introspection subclasses; the constructor just
 * passes the sensor to IntrospectionBase.
 */
abstract class MessagingIntrospection extends IntrospectionBase {

	public MessagingIntrospection(final JmsSensor jmsSensor) {
		super(jmsSensor);
	}

	/**
	 * Returns the consumer state only when a sub-path is already started. With tagging on and no
	 * sub-path, the state is still reset and filled but null is returned, so the caller gets
	 * nothing while exit can still use the filled data.
	 */
	protected static MessagingConsumerState commonReceiveEnter(final TraceTag tag, final int serialNo, final Object argThis) {
		if (!JmsTaggingUtil.isTagging() && !tag.isSubPathStarted()) {
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebug("jms       ", Padding.ABORT, " not tagging or not on subpath");
			return null;
		}

		if (DebugFlags.debugJMSIntrospectionJava) Logger.logDebugF("jms       ", Padding.INFO, "serialNo = %d", serialNo);
		final MessagingConsumerState messagingState = JmsSensor.getConsumerState(tag);
		// A rejected serial number, such as a nested receive inside one already tracked, leaves
		// the state untouched.
		if (!messagingState.receiveEntryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebugF("jms       ", Padding.ABORT, "receiveEntryPointTracker, leaving %d", serialNo);
			return null;
		}

		fillConsumerStateAtReceiveEnter(serialNo, messagingState, argThis);
		// Runs after the fill on purpose, so the exit call finds prepared state even when enter
		// reports null.
		if (JmsTaggingUtil.isTagging() && !tag.isSubPathStarted()) {
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebugF("jms       ", Padding.ABORT, "isTagging: %s, isSubPathStarted: %s, returning null",
						JmsTaggingUtil.isTagging(), tag.isSubPathStarted());
			return null;
		}
		return messagingState;
	}

	/**
	 * Must follow a commonReceiveEnter with the same serialNo; otherwise tryToLeave fails and
	 * nothing is recorded.
	 */
	protected static void commonReceiveExit(final TraceTag tag, final int serialNo, final long methodHashId,
			final Object argThis, final Object message) {
		if (DebugFlags.debugJMSIntrospectionJava) Logger.logDebugF("jms       ", Padding.INFO, "serialNo = %d", serialNo);

		final MessagingConsumerState messagingState = JmsSensor.getConsumerState(tag);
		if (!messagingState.receiveEntryPointTracker.tryToLeave(serialNo)) return;

		// Continues if a sub-path is started, or if tagging is on and a message arrived. With
		// tagging on, no sub-path and a null message, it returns here.
		if (!(tag.isSubPathStarted() || (JmsTaggingUtil.isTagging() && (message != null)))) {
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebugF("jms       ", Padding.ABORT, "Skip. isTagging==false (%s) or message is null",
						JmsTaggingUtil.isTagging());
			return;
		}

		// Vendor ids are taken before the state is filled; with a null message this still runs
		// whenever a sub-path is started.
		final JmsSupport jmsSupport = JmsVendorSupport.getVendorSupport(argThis, message);
		final VendorIds vendorIds = jmsSupport.extractVendorIds(message);
		fillConsumerStateAtReceiveExit(serialNo, messagingState, argThis, message);
		// The uplink comes from the link stored in the message, so it is written only when both a
		// message and a started sub-path exist.
		if ((message != null) && tag.isSubPathStarted()) {
			final String linkString = JmsTaggingUtil.getLinkFromMessage(message);
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebug("jms       ", Padding.INFO, "Add UplinkAttachment for link " + linkString);
			UplinkAttachmentHelper.writeAttachment(linkString, tag, serialNo);
		}

		// The anonymous SubPathStarter lets the utility start a sub-path from this message's link
		// only when it decides one is needed.
		ReceiveEntrypointUtil.updateAttachmentOrCreateNodeAndInsertLink(tag, serialNo, methodHashId, JmsSensor.get(),
				JmsTaggingUtil.isTagging(), messagingState, JmsReceiveEntrypointSensor.getState(tag), vendorIds,
				message, new ReceiveEntrypointUtil.SubPathStarter() {
					@Override
					public boolean startSubPath(final TraceTag tag, final int serialNo) {
						return JmsTaggingUtil.ensureSubPathWithUplinkIsStartedFromMessage(tag, serialNo, message);
					}
				});
	}

	/**
	 * Returns false, leaving the state unchanged, when there is no message or when a
	 * destination-taking send got a null destination. Otherwise the destination name comes from
	 * the explicit destination or, for plain sends, from the producer itself.
	 */
	protected static boolean fillProducerState(final int serialNo, final MessagingProducerState messagingState,
			final boolean isSendDestination, final Object argThis, final Object message, final Object destination) {
		if (message == null) {
			if (DebugFlags.debugJMSIntrospectionJava) Logger.logDebugF("jms       ", Padding.ABORT, "message = null  %d", serialNo);
			return false;
		}

		if (isSendDestination && (destination == null)) {
			if (DebugFlags.debugJMSIntrospectionJava) Logger.logDebugF("jms       ", Padding.ABORT, "destination = null  %d", serialNo);
			return false;
		}

		if (isSendDestination) messagingState.updateDestinationData(
				JmsIntrospectionUtil.getJMSDestinationNameFromDestination(destination), true);
		else messagingState.updateDestinationData(
				JmsIntrospectionUtil.getJMSDestinationNameFromMessageProducer(argThis), true);

		final byte jmsMessageType = JmsIntrospectionUtil.getJMSMessageType(message);
		messagingState.setMessageType(jmsMessageType);

		// A failed size lookup is only logged, so the send is still recorded with its other data.
		try {
			messagingState.setMessageSize(JmsIntrospectionUtil.getJMSMessageSize(message, jmsMessageType));
		} catch (final Throwable t) {
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebugF("jms       ", Padding.ABORT, "Could not retrieve message size: %s", t.toString());
		}

		// Connection info already on the state is kept, which avoids a repeated extraction from
		// the producer.
		if (!messagingState.isConnectionInfoSet()) {
			messagingState.setConnectionInfo(JmsIntrospectionUtil.extractConnectionInfoFromProducer(argThis, serialNo));
		}

		captureContents(messagingState, message, jmsMessageType);

		String queueVendor = JmsIntrospectionUtil.extractJmsProviderNameFromProducer(argThis);
		if (queueVendor == null) {
			// fallback, if the vendor could not be extracted from the producer side
			queueVendor = JmsIntrospectionUtil.extractJmsProviderNameFromMessage(message);
		}

		messagingState.setQueueVendor(queueVendor);
		// Null for producers whose vendor support is not MQ; it is stored as is either way.
		final String mqQueueManagerName = MqJmsIntrospectionUtil.extractMqQueueManagerNameFromProducer(argThis);
		messagingState.setMqQueueManagerName(mqQueueManagerName);

		return true;
	}

	/**
	 * Resets the state, then sets connection info and provider name only if none is present after
	 * the reset. The destination name comes from the consumer, using vendor support when known and
	 * a generic lookup otherwise.
	 */
	private static void fillConsumerStateAtReceiveEnter(final int serialNo, final MessagingConsumerState messagingState,
			final Object consumer) {
		messagingState.resetState();
		messagingState.setTransmissionType(Constants.MESSAGE_TRANSMISSION_RECEIVE);

		final String consumerClassName = consumer.getClass().getName();
		final JmsSupport support = JmsVendorSupport.getVendorSupportByConsumer(consumer);

		if ((support == null) && DebugFlags.debugJMSIntrospectionJava)
			Logger.logDebugF("jms       ", Padding.INFO, "unknown consumer class '%s'", consumerClassName);

		String jmsProviderName = null;
		if (!messagingState.isConnectionInfoSet()) {
			if (DebugFlags.debugJMSIntrospectionJava) Logger.logDebugF("jms       ", Padding.INFO,
					"extractIpContainerAtConsumerSide %d", serialNo);

			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebugF("jms       ", Padding.INFO, "argThis: %s  %d", consumer.getClass().getName(), serialNo);

			ConnectionInfo connectionInfo = null;

			// without vendor support there is no connection info and no provider name
			if (support != null) {
				connectionInfo = support.extractConnectionInfoFromMessageConsumerWithCaching(consumer);
				jmsProviderName = support.getVendorName();
			}

			messagingState.setConnectionInfo(connectionInfo);
			messagingState.setQueueVendor(jmsProviderName); // don't retrieve again in ReceiveExit

			if (DebugFlags.debugJMSIntrospectionJava) MessagingLogUtil.debugPrintIpContainerDetails(messagingState);
		}

		// Uses the generic lookup when no vendor support matched, so the destination is still
		// attempted for unknown consumer classes.
		final Object destination = (support != null) //
				? support.extractDestinationFromMessageConsumer(consumer) //
				: JmsSupport.extractDestinationFromConsumerGeneric(consumer);
		messagingState.updateDestinationData(JmsIntrospectionUtil.getJMSDestinationNameFromDestination(destination), false);

		// Marks the type invalid until exit reads the real type from a received message; if no
		// message arrives it stays invalid.
		messagingState.setMessageType(Constants.JMS_MESSAGE_INVALID);
	}

	/**
	 * Returns whether a message was received. With a null message, only the destination fields are
	 * completed from the consumer; otherwise type, size, connection info and contents come from
	 * the message.
	 */
	private static boolean fillConsumerStateAtReceiveExit(final int serialNo, final MessagingConsumerState messagingState,
			final Object consumer, final Object message) {
		if (message == null) {
			// receive left by exception or no message received (message == null)
			messagingState.setMessageReceived(false);
			final JmsSupport.DestinationInfo destinationInfo = extractDestinationInfoFromConsumer(consumer);

			// destination name may already have been set in ReceiveEnter
			if (messagingState.getDestinationName() == null) messagingState.setDestinationName(destinationInfo.getName());

			// Unlike the name, the type is always overwritten, even with the empty type from the
			// fallback.
			messagingState.setDestinationType(destinationInfo.getType());
			if (DebugFlags.debugJMSIntrospectionJava) Logger.logDebug("jms       ", Padding.INFO,
					"receive left by exception or no message received (message == null)");
			return false;
		}

		messagingState.setMessageReceived(true);

		messagingState.updateDestinationData(JmsIntrospectionUtil.getJMSDestinationNameFromMessage(message), true);

		final byte jmsMessageType = JmsIntrospectionUtil.getJMSMessageType(message);
		messagingState.setMessageType(jmsMessageType);
		try {
			messagingState.setMessageSize(JmsIntrospectionUtil.getJMSMessageSize(message, jmsMessageType));
		} catch (final Throwable t) {
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebugF("jms       ", Padding.ABORT, "Could not retrieve message size: %s", t.toString());
		}

		// Still needed at exit, because enter sets connection info only through known vendor
		// support; this path can use the message too.
		if (!messagingState.isConnectionInfoSet()) {
			if (DebugFlags.debugJMSIntrospectionJava) Logger.logDebugF("jms       ", Padding.SUCCESS, //
					"extractIpContainerAtConsumerSide %d", serialNo);
			final ConnectionInfo consumerContainer = JmsIntrospectionUtil.extractIpContainerAtConsumerSide(consumer, message);
			messagingState.setConnectionInfo(consumerContainer);
			if (DebugFlags.debugJMSIntrospectionJava) MessagingLogUtil.debugPrintIpContainerDetails(messagingState);
		}
		captureContents(messagingState, message, jmsMessageType);

		return true;
	}

	/**
	 * Tries the consumer's getQueue, then getTopic, by reflection. If both give null, it returns
	 * name "unavailable" with an empty type instead of null, so callers can read it without a
	 * check.
	 */
	private static JmsSupport.DestinationInfo extractDestinationInfoFromConsumer(final Object consumer) {
		final ReflectiveInvoker invoker = JmsSensor.get().getReflectiveInvoker();

		Object destination = invoker.invokeGetter(Object.class, consumer, "getQueue");
		if (destination == null) destination = invoker.invokeGetter(Object.class, consumer, "getTopic");

		if (destination == null) {
			if (DebugFlags.debugJMSIntrospectionJava)
				Logger.logDebug("jms       ", Padding.INFO, "could not find destination from consumer");
			return new JmsSupport.DestinationInfo("unavailable", "");
		}

		return JmsSupport.extractDestinationInfoGeneric(destination);
	}

	/**
	 * Reads the sensor config on each call, so a change to captureContents applies to the next
	 * message.
	 */
	protected static void captureContents(final MessagingCommonState messagingState, final Object message,
			final byte jmsMessageType) {
		final JmsSensorConfig props = JmsSensor.get().getConfig();
		if (props.captureContents) {
			messagingState.setMessageContents(JmsIntrospectionUtil.getJMSMessageContent(message, jmsMessageType));
		} else {
			// Contents are set to null explicitly so that no earlier value stays on the state when
			// capture is off.
			messagingState.setMessageContents(null);
		}
	}
}
