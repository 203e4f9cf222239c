/*
 * Builds and fills the server-side messaging attachment for a consumed message. There are three
 * creation paths. createServerEntryAttachment writes the current values once and keeps no builder.
 * createEmptyServerEntryAttachment keeps a builder that holds only the transmission type and
 * feature flags. createUpdateableServerEntryAttachment keeps a builder and fills it right away.
 * When a builder is kept, later updateAttachment calls write the changed values into it; with no
 * kept builder they only log a warning. The state also holds a weak reference to the message
 * currently being received.
 */
package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.util.ExceptionHelper;

import java.lang.ref.WeakReference;

/**
 * Messaging consumer state.
 */
public final class MessagingConsumerState extends MessagingCommonState {

    public final EntryPointTracker onMessageEntryPointTracker = new EntryPointTracker();
    public final EntryPointTracker receiveEntryPointTracker = new EntryPointTracker();

    /*@Nullable*/ private AttachmentBuilder attachment;

    /**
     * Set by callers; resetState puts it back to false, while isReceiveBody is left unchanged
     * there.
     */
    public boolean isComplete;
    public boolean isReceiveBody = false;
    /**
     * Written into every new attachment, so set it before calling any create method.
     */
    private byte transmissionType;

    /**
     * Weak, so this state never keeps a received message from being garbage collected.
     */
    private WeakReference<Object> currentlyReceivedJmsMessage;

    public void createServerEntryAttachment(
            TraceTag tag,
            int serialNo,
            /*@Nullable*/ VendorIds vendorIds,
            boolean willHaveConnectionInfo,
            boolean willHaveQueueVendorName,
            boolean willHaveMqQueueManagerName) {

        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            Logger.logDebug("jms       ", Logger.Padding.INFO, "Create JMS server attachment");
        }
        // Drops any earlier builder, so updateAttachment calls that follow take the warning path
        // instead of writing to a stale attachment.
        attachment = null;
        AttachmentBuilder attachmentBuilder = internalCreateAttachmentBuilder(tag, serialNo, willHaveConnectionInfo, willHaveQueueVendorName, willHaveMqQueueManagerName);
        updateAttachment(attachmentBuilder, vendorIds);
    }

    public void createEmptyServerEntryAttachment(
            TraceTag tag,
            int serialNo,
            boolean willHaveConnectionInfo,
            boolean willHaveQueueVendorName,
            boolean willHaveMqQueueManagerName) {

        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            Logger.logDebug("jms       ", Logger.Padding.INFO, "Create empty JMS server attachment");
        }

        // Only the transmission type and feature flags are written now; the values are added by a
        // later updateAttachment call.
        attachment = internalCreateAttachmentBuilder(tag, serialNo, willHaveConnectionInfo, willHaveQueueVendorName, willHaveMqQueueManagerName);
    }

    public void createUpdateableServerEntryAttachment(
            TraceTag tag,
            int serialNo,
            /*@Nullable*/ VendorIds vendorIds,
            boolean willHaveConnectionInfo,
            boolean willHaveQueueVendorName,
            boolean willHaveMqQueueManagerName) {

        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            Logger.logDebug("jms       ", Logger.Padding.INFO, "Create updateable JMS server attachment");
        }
        attachment = internalCreateAttachmentBuilder(tag, serialNo, willHaveConnectionInfo, willHaveQueueVendorName, willHaveMqQueueManagerName);

        updateAttachment(attachment, vendorIds);
    }

    public void updateAttachment() {
        // The empty VendorIds makes updateAttachmentVendorIds write no vendor fields.
        updateAttachment(VendorIds.empty());
    }

    public void updateAttachment(/*@Nullable*/ VendorIds vendorIds) {
        if (attachment == null) {
            // Logged only with the debug flag set, or when the Logger's per-location limit allows
            // it, so repeated misuse does not flood the log.
            if (DebugFlags.debugJMSIntrospectionJava || Logger.isLoggingAllowedAtThisSourceCodeLocation(Logger.ONE_LOG_PER_DAY)) {
                Logger.log(Logger.LogLevel.WARNING, "jms       ",
                        "Invalid call to MessagingConsumerState#updateAttachment as attachmentBuilder is null\n" +
                                ExceptionHelper.getBacktrace());
            }
            return;
        }
        updateAttachment(attachment, vendorIds);
    }

    @Override
    protected void updateMessagedReceived(AttachmentBuilder attachment) {
        // A null value means receipt is unknown, and the field is left out.
        final Boolean received = isMessageReceived();
        if (received != null) {
            attachment.setBool(AttachmentConstants.MESSAGING_NODE_MESSAGE_RECEIVED, received.booleanValue());
        }
    }

    /**
     * Transmission type, isReceiveBody, the destination fields and the sent bits are not reset
     * here.
     */
    public void resetState() {
        commonReset();
        isComplete = false;
        currentlyReceivedJmsMessage = null;
    }

    /*@Nullable*/
    public Object getCurrentlyReceivedJmsMessage() {
        // May still return null once the message has been collected.
        if (currentlyReceivedJmsMessage != null) {
            return currentlyReceivedJmsMessage.get();
        } else {
            return null;
        }
    }

    public void setCurrentlyReceivedJmsMessage(/*@Nullable*/ Object message) {
        if (message == null) {
            currentlyReceivedJmsMessage = null;
        } else {
            if (DebugFlags.debugJMSIntrospectionJava) {
                Logger.logDebugF("jms       ", Logger.Padding.INFO, "Received message identityHasCode = %d",
                        System.identityHashCode(message));
            }
            currentlyReceivedJmsMessage = new WeakReference<Object>(message);
        }
    }

    /*@Nonnull*/
    private AttachmentBuilder internalCreateAttachmentBuilder(
            TraceTag tag,
            int serialNo,
            boolean willHaveConnectionInfo,
            boolean willHaveQueueVendorName,
            boolean willHaveMqQueueManagerName) {

        // Must run before any value is written, so this new attachment receives every value that
        // is currently set.
        clearAttachmentFieldFlags(); // clear all first...

        AttachmentBuilder anAttachmentBuilder = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_MESSAGING_SERVER_ID);
        anAttachmentBuilder.enableFastAccess();
        try {
            // Uses the transmission type as it stands when the attachment is created; a later
            // setTransmissionType does not reach this attachment.
            anAttachmentBuilder.setByte(AttachmentConstants.MESSAGING_NODE_TRANSMISSION_TYPE, getTransmissionType());

            // Destination type and temporary queue are always announced as true;
            // willHaveConnectionInfo feeds the topology flag.
            setServiceDetectionFeatureFlags(anAttachmentBuilder, true, willHaveConnectionInfo, true, willHaveQueueVendorName, willHaveMqQueueManagerName);
        } finally {
            anAttachmentBuilder.disableFastAccess();
        }

        return anAttachmentBuilder;
    }

    public byte getTransmissionType() {
        return transmissionType;
    }

    public void setTransmissionType(byte transmissionType) {
        this.transmissionType = transmissionType;
    }
}
