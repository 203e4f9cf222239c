/*
 * Builds the client-side messaging attachment for a sent message.
 * createUpdateableClientEntryAttachment creates the attachment, writes the feature flags and the
 * current values, and keeps the builder. Later, updateAttachment writes the values that changed,
 * and updateAttachmentVendorIds writes only the vendor ids. Unlike the consumer side, there is no
 * transmission type and no received flag.
 */
package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.util.ExceptionHelper;

/**
 * Messaging producer state.
 */
public final class MessagingProducerState extends MessagingCommonState {

    public final EntryPointTracker sendOrPublishEntryPointTracker = new EntryPointTracker();

    /*@Nullable*/    private AttachmentBuilder attachment;

    public void createUpdateableClientEntryAttachment(
            TraceTag tag,
            int serialNo,
            /*@Nullable*/ VendorIds vendorIds,
            boolean willHaveConnectionInfo,
            boolean willHaveQueueVendorName,
            boolean willHaveMqQueueManagerName) {

        // Keeps the builder, so updateAttachment and updateAttachmentVendorIds can add data to it
        // later.
        attachment = internalCreateClientEntryAttachment(tag, serialNo, vendorIds, willHaveConnectionInfo, willHaveQueueVendorName, willHaveMqQueueManagerName);
    }

    /**
     * Only resets the shared values; the kept attachment and the sent bits stay as they are.
     */
    public void resetState() {
        commonReset();
    }

    public void updateAttachment() {
        updateAttachment(VendorIds.empty());
    }

    public void updateAttachment(/*@Nullable*/ VendorIds vendorIds) {
        // Without a created attachment, the update is skipped with a warning whose rate is limited
        // by the Logger.
        if (attachment == null) {
            if (DebugFlags.debugJMSIntrospectionJava || Logger.isLoggingAllowedAtThisSourceCodeLocation(Logger.ONE_LOG_PER_DAY)) {
                Logger.log(Logger.LogLevel.WARNING, "jms       ",
                        "Invalid call to MessagingProduerState#updateAttachment as attachmentBuilder is null\n" +
                                ExceptionHelper.getBacktrace());
            }
            return;
        }
        updateAttachment(attachment, vendorIds);
    }

    /**
     * Writes only the vendor ids, not the other fields. Null or empty ids skip the write and the
     * fast-access toggle entirely.
     */
    public void updateAttachmentVendorIds(/*@Nullable*/ VendorIds vendorIds) {
        if (attachment == null) {
            if (DebugFlags.debugJMSIntrospectionJava || Logger.isLoggingAllowedAtThisSourceCodeLocation(Logger.ONE_LOG_PER_DAY)) {
                Logger.log(Logger.LogLevel.WARNING, "jms       ",
                        "Invalid call to MessagingProduerState#updateAttachmentVendorIds as attachmentBuilder is null\n" +
                                ExceptionHelper.getBacktrace());
            }
            return;
        }
        if (vendorIds != null && !vendorIds.isEmpty()) {
            attachment.enableFastAccess();
            try {
                // The two-argument call resolves to the inherited static method, not to this
                // one-argument overload.
                updateAttachmentVendorIds(attachment, vendorIds);
            } finally {
                attachment.disableFastAccess();
            }
        }
    }

    /*@Nonnull*/
    private AttachmentBuilder internalCreateClientEntryAttachment(TraceTag tag,
                                                                  int serialNo,
                                                                  /*@Nullable*/ VendorIds vendorIds,
                                                                  boolean willHaveConnectionInfo,
                                                                  boolean willHaveQueueVendorName,
                                                                  boolean willHaveMqQueueManagerName) {

        // Bits from the previous attachment must go, or values already sent there would be skipped
        // in this one.
        clearAttachmentFieldFlags(); // clear all first...

        // Uses the client attachment id, where the consumer uses the server id.
        AttachmentBuilder theAttachmentBuilder = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_MESSAGING_CLIENT_ID);
        theAttachmentBuilder.enableFastAccess();
        try {
            // The flags are written in their own fast-access block, which is closed before
            // updateAttachment opens its own.
            setServiceDetectionFeatureFlags(theAttachmentBuilder, true, willHaveConnectionInfo, true, willHaveQueueVendorName, willHaveMqQueueManagerName);
        } finally {
            theAttachmentBuilder.disableFastAccess();
        }

        // Fills the new attachment with the values set so far and marks the tracked fields as
        // sent.
        updateAttachment(theAttachmentBuilder, vendorIds);
        return theAttachmentBuilder;
    }
}
