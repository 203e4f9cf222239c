/*
 * Turns instrumented JMS send, onMessage and receive calls into per-tag messaging state and client
 * or server attachments. Both send entries share sendMessageOrDestinationEnter, which enters
 * sendOrPublishEntryPointTracker with the call's serialNo, fills the producer state and creates an
 * updateable client attachment. SendMessageInsertLink then writes the tag's link into the message
 * and opens a link insertion area, and SendCommonExit leaves the tracker, closes that area and
 * adds the vendor ids. On the consumer side OnMessageEnter and OnMessageExit pair through
 * onMessageEntryPointTracker, ReceiveEnter and ReceiveExit go through MessagingIntrospection, and
 * the IbmMq pair sets and then clears destination fields. Producer and consumer state are looked
 * up from JmsSensor by TraceTag, so an enter and its exit meet through the same tag and, where one
 * is passed, the same serialNo.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.MessagingLogUtil;
import com.dynatrace.agent.introspection.messaging.MessagingProducerState;
import com.dynatrace.agent.introspection.messaging.VendorIds;
import com.dynatrace.agent.introspection.messaging.jms.support.JmsSupport;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.Map;

/**
 * JMS related introspection. Should only be called via {@link JMSIntrospectionWrapper} to do necessary checks and
 * intercept exceptions.
 */
public final class JMSIntrospection {

    // ################# SendMessage#Enter #####################

    public IntrospectionResult SendMessageEnter(TraceTag tag, int serialNo,
        Object argThis, // this
        Object message  // argument 0
    ) {
        // The helper ignores the destination when this flag is false, so null is passed for it.
        boolean isSendDestination = false;
        return sendMessageOrDestinationEnter(isSendDestination, serialNo, tag, argThis, message, null);
    }

    // ################# SendDestinationMessage#Enter #####################

    public IntrospectionResult SendDestinationMessageEnter(TraceTag tag, int serialNo,
        Object argThis, // this
        Object message,     // argument 1
        Object destination  // argument 0
    ) {
        // Here the destination is used; the instrumented method takes the destination as argument
        // 0 and the message as argument 1, while the helper takes the message before the
        // destination.
        boolean isSendDestination = true;
        return sendMessageOrDestinationEnter(isSendDestination, serialNo, tag, argThis, message, destination);
    }

    // ################# Insert link into JMSMessage (Send (Destination) Message Exit) #####################

    public void SendMessageInsertLink(TraceTag tag, int serialNo,
        Object message // argument 0
    ) {
        // Without tagging the message is left as is and no link insertion area is opened;
        // SendCommonExit checks for an active area before it leaves the entry point tracker.
        if (JmsTaggingUtil.isTagging()) {
            JmsTaggingUtil.insertLinkIntoMessage(message, tag);
            // The area is opened with this serialNo so that SendCommonExit can close it with the
            // same one after the send returns.
            tag.startLinkInsertionArea(JmsSensor.get(), serialNo);
        }
    }

    // ################# Common end of SendMessage#Exit #####################

    public void SendCommonExit(TraceTag tag, int serialNo,
        Object message  // argument 0
    ) {
        // The tagging flag is read once and used both for the early return and for closing the
        // area below.
        boolean isTagging = JmsTaggingUtil.isTagging();
        // An active area while tagging is off ends the exit here, before the tracker is left or
        // any state is touched.
        if (!isTagging && tag.linkInsertionArea.isActive()) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.ABORT, "introspect: tag.linkInsertionArea.isActive()");
            }
            return;
        }

        MessagingProducerState messagingState = JmsSensor.getProducerState(tag);

        // tryToLeave pairs with the tryToEnter in sendMessageOrDestinationEnter by serialNo; when
        // it fails, the producer state is left as it is.
        if (!messagingState.sendOrPublishEntryPointTracker.tryToLeave(serialNo)) {
            // exit by wrong sendOrPublishEntryPointTracker
            return;
        }

        // Closes the area opened by SendMessageInsertLink; a failure is only logged as a throttled
        // warning, and the vendor ids are still recorded.
        if (isTagging && tag.linkInsertionArea.isActive()) {
            boolean finished = tag.endLinkInsertionArea(JmsSensor.get(), serialNo);
            if (!finished) {
                JmsSensor.get().logThrottledWarning("Failed to finish linkInserationArea for tag %s", tag);
            }
        }

        // Vendor support is chosen from the message alone here, whereas the consumer side also
        // passes the receiving object.
        JmsSupport jmsSupport = JmsVendorSupport.getVendorSupport(message);
        VendorIds vendorIds = jmsSupport.extractVendorIds(message);
        // The client attachment was created at entry with VendorIds.empty(); the ids extracted
        // from the sent message are filled in here.
        messagingState.updateAttachmentVendorIds(vendorIds);

        if (DebugFlags.debugJMSIntrospectionJava) {
            MessagingLogUtil.debugPrintIpContainerDetails(messagingState);
        }
    }

    // ################# MessageListener#onMessage Enter #####################

    public IntrospectionResult OnMessageEnter(TraceTag tag, int serialNo,
        Object argThis  , // this
        Object message  // argument 0
    ) {
        MessagingConsumerState messagingState = JmsSensor.getConsumerState(tag);

        // The message stored near the end of an earlier OnMessageEnter on this state; it is
        // compared by identity, not by equals.
        Object previousMessage = messagingState.getCurrentlyReceivedJmsMessage();

        // fast early out if this message is already being handled
        if (message == previousMessage) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.ABORT, "message already received. identityHashCode = %d", System.identityHashCode(message));
            }
            // OFF for a message instance already in progress, so a repeated call with the same
            // instance creates no second attachment.
            return IntrospectionResult.OFF;
        }

        // A refused entry returns OFF, which drops the flag so OnMessageExit does not run for this
        // call.
        if (!messagingState.onMessageEntryPointTracker.tryToEnter(serialNo)) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.ABORT, "exiting by onMessageEntryPointTracker %d", serialNo);
            }
            return IntrospectionResult.OFF;
        }

        // May be null; it is stored before the sub path check so it is set even when that check
        // fails, and its presence is later passed as a flag to the attachment.
        String mqQueueManagerName = MqJmsIntrospectionUtil.extractMqQueueManagerNameFromMessage(message);
        messagingState.setMqQueueManagerName(mqQueueManagerName);

        // Returning ON rather than OFF keeps the exit hook active, so OnMessageExit still leaves
        // the tracker entered above and resets the state, even though no attachment is created.
        if (!JmsTaggingUtil.ensureSubPathWithUplinkIsStartedFromMessage(tag, serialNo, message)) {
            return IntrospectionResult.ON;
        }

        // load necessary fields from JMSMessage
        messagingState.updateDestinationData(JmsIntrospectionUtil.getJMSDestinationNameFromMessage(message), false);
        // The type is read once and reused for the size and for the content capture below.
        byte jmsMessageType = JmsIntrospectionUtil.getJMSMessageType(message);
        messagingState.setMessageType(jmsMessageType);
        messagingState.setMessageSize(JmsIntrospectionUtil.getJMSMessageSize(message, jmsMessageType));
        messagingState.setTransmissionType(Constants.MESSAGE_TRANSMISSION_RECEIVE);

        // Connection info is extracted only when this consumer state does not hold it yet.
        if (!messagingState.isConnectionInfoSet()) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.INFO, "extractIpContainerAtConsumerSide %d", serialNo);
            }
            messagingState.setConnectionInfo(JmsIntrospectionUtil.extractIpContainerAtConsumerSide(argThis, message));
            if (DebugFlags.debugJMSIntrospectionJava) {
                MessagingLogUtil.debugPrintIpContainerDetails(messagingState);
            }
        }

        // capture the payload of the message as early as possible
        MessagingIntrospection.captureContents(messagingState, message, jmsMessageType);

        // prepare for creating server attachment
        messagingState.setQueueVendor(JmsIntrospectionUtil.extractJmsProviderName(argThis, message));

        // Here vendor support is looked up from both the receiving object and the message.
        JmsSupport jmsSupport = JmsVendorSupport.getVendorSupport(argThis, message);
        VendorIds vendorIds = jmsSupport.extractVendorIds(message);

        // Stored before the attachment is created, so a nested onMessage with the same instance
        // hits the identity check above.
        messagingState.setCurrentlyReceivedJmsMessage(message);
        // The three booleans tell the attachment whether connection info, a queue vendor and a
        // queue manager name are present.
        messagingState.createServerEntryAttachment(tag, serialNo, vendorIds,
            messagingState.isConnectionInfoSet(), messagingState.getQueueVendor() != null, mqQueueManagerName != null);

        return IntrospectionResult.ON;
    }

    // ################# MessageListener#onMessage Exit #####################

    public void OnMessageExit(TraceTag tag, int serialNo
        // no arguments
    ) {
        MessagingConsumerState messagingState = JmsSensor.getConsumerState(tag);

        // Pairs with the tryToEnter in OnMessageEnter by serialNo; when it fails, the consumer
        // state is kept as is.
        if (!messagingState.onMessageEntryPointTracker.tryToLeave(serialNo)) {
            // exit by wrong onMessageEntryPointTracker
            return;
        }

        // Runs only after a successful leave, so a failed leave never clears the state.
        messagingState.resetState();
    }

    /**
     * Reads the Map held in the field named destination of argThis by reflection; when that field
     * does not exist, the consumer state is left unchanged.
     */
    public void IbmMqFetchDestinationDataEnter(TraceTag tag,
        Object argThis // this
    ) {
        MessagingConsumerState state = JmsSensor.getConsumerState(tag);

        ReflectiveInvoker reflectiveInvoker = JmsSensor.get().getReflectiveInvoker();
        FieldAccessorInterface<Map> destinationAccessor = reflectiveInvoker.getField(Map.class, argThis, "destination");
        if (destinationAccessor.exists()) { // is MQMessage
            Map destination = destinationAccessor.get();
            // A missing key gives a null name; a value that is not a String throws
            // ClassCastException, which the wrapper catches.
            String destinationName = (String)destination.get("XMSC_DESTINATION_NAME"); // MQC.XMSC_DESTINATION_NAME
            // The boolean locals unbox the getter results and throw if a getter yields null. The
            // wrapper catches that.
            boolean isTopic = reflectiveInvoker.invokeGetter(boolean.class, destination, "isTopic");
            String destinationType = isTopic ? "Topic" : "Queue";
            boolean temporay = reflectiveInvoker.invokeGetter(boolean.class, destination, "isTemporary");
            // Passes true as the second argument, where OnMessageEnter passes false.
            state.updateDestinationData(new MessagingDestinationData(destinationName, destinationType, temporay), true);
        }
    }

    public void IbmMqFetchDestinationDataExit(TraceTag tag
        // no arguments
    ) {
        MessagingConsumerState state = JmsSensor.getConsumerState(tag);

        // Clears the destination name, type and temporary flag that the enter hook set, so they do
        // not carry over to later calls on this state.
        state.setDestinationName(null);
        state.setDestinationType(null);
        state.setTemporary(false);
    }

    // ################# Receive#Enter #####################

    public IntrospectionResult ReceiveEnter(TraceTag tag, int serialNo,
        Object argThis // this
    ) {
        // Delegates to the static helper, which is package-visible and needs no instance.
        return createServerAttachment(tag, serialNo, argThis);
    }

    static IntrospectionResult createServerAttachment(TraceTag tag, int serialNo, Object argThis) {
        // A null state means the receive is not traced; OFF then drops the sensor flag for this
        // call.
        MessagingConsumerState messagingState = MessagingIntrospection.commonReceiveEnter(tag, serialNo, argThis);
        if (messagingState == null) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.ABORT, "Messaging state is null", JmsTaggingUtil.isTagging(), tag.isSubPathStarted());
            }
            return IntrospectionResult.OFF;
        }

        // The attachment is updateable and has empty vendor ids because the received message only
        // arrives at exit as the return value; the connection flag is taken from
        // getConnectionInfo() here rather than from isConnectionInfoSet().
        messagingState.createUpdateableServerEntryAttachment(tag, serialNo, VendorIds.empty(),
            messagingState.getConnectionInfo() != null, messagingState.getQueueVendor() != null, messagingState.getMqQueueManagerName() != null);

        return IntrospectionResult.ON;
    }

    // ################# Receive#Exit #####################

    public void ReceiveExit(TraceTag tag, int serialNo,
        long methodHashId,
        Object argThis,    // this
        Object message     // return value
    ) {
        // The received message comes in as the return value, and all work is done in
        // MessagingIntrospection.commonReceiveExit.
        MessagingIntrospection.commonReceiveExit(tag, serialNo, methodHashId, argThis, message);
    }

    // ################# SendMessage#Enter and SendDestinationMessage#Enter #####################

    /**
     * @param isSendDestination
     *            if this is for {@link JMSIntrospection#SendDestinationMessageEnter(TraceTag, int, Object, Object, Object)} or
     *            {@link JMSIntrospection#SendMessageEnter(TraceTag, int, Object, Object)}
     * @param argThis
     *            the producer
     * @param message
     *            the message being sent
     * @param destination
     *            The destination-argument, if <code>isSendDestination == false</code> then this value is ignored (possibly
     *            null)
     */
    private static IntrospectionResult sendMessageOrDestinationEnter(boolean isSendDestination, int serialNo, TraceTag tag,
        Object argThis, // this
        Object message,
        Object destination) {

        MessagingProducerState messagingState = JmsSensor.getProducerState(tag);

        // A refused entry returns OFF before any state is filled, so the matching SendCommonExit
        // does not run.
        if (!messagingState.sendOrPublishEntryPointTracker.tryToEnter(serialNo)) {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.ABORT, "SendMessage/Destination exiting by sendOrPublishEntryPointTracker %d", serialNo);
            }
            return IntrospectionResult.OFF;
        }

        // OFF drops the JMS flag, so SendCommonExit does not run for this send: the entry point is
        // left here. The attachment needs a started sub path, so it is created only after
        // ensureSubPathIsStarted succeeds.
        boolean result = MessagingIntrospection.fillProducerState(serialNo, messagingState, isSendDestination, argThis, message, destination);
        // Short-circuit: when fillProducerState fails, no sub path start is tried; in both failure
        // cases the tracker is left right here because no exit hook will do it.
        if (!result || !tag.ensureSubPathIsStarted(JmsSensor.get(), serialNo)) {
            messagingState.sendOrPublishEntryPointTracker.tryToLeave(serialNo);
            return IntrospectionResult.OFF;
        }

        // Created with empty vendor ids; SendCommonExit fills them in from the message after the
        // send returns.
        messagingState.createUpdateableClientEntryAttachment(tag, serialNo, VendorIds.empty(),
            messagingState.isConnectionInfoSet(), messagingState.getQueueVendor() != null, messagingState.getMqQueueManagerName() != null);

        return IntrospectionResult.ON;
    }
}
