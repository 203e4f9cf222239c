/*
 * Collects the details of one messaging operation (destination, message type, size, contents,
 * connection, vendor, queue manager name, temporary flag and received flag) and writes them into
 * an AttachmentBuilder. A BitSet indexed by attachment field id records which string and boolean
 * fields were already written to the current attachment, so repeated updateAttachment calls write
 * each of them only once. Setters of tracked fields clear that bit when the value really changes,
 * so the next update writes the new value again. Subclasses create the attachment, call
 * clearAttachmentFieldFlags before each new one, and then call updateAttachment.
 * updateMessagedReceived is a hook that subclasses can override.
 */
package com.dynatrace.agent.introspection.messaging;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.messaging.jms.MessagingDestinationData;
import com.dynatrace.agent.states.SensorState;

import java.util.Arrays;
import java.util.BitSet;

public abstract class MessagingCommonState extends SensorState {
    /**
     * Marks the message size as unknown; updateAttachment skips the size field while messageSize
     * equals this value.
     */
    private static final long DEFAULT_MESSAGE_SIZE = -1;

    // fields already written to the current attachment
    private final BitSet fieldSet = new BitSet(64);;

    /**
     * Tracked by the sent bit of MESSAGING_NODE_DESTINATION, so change it only through
     * setDestinationName or the bit will not be cleared.
     */
    private String destinationName;               /* JMS destination can be anything - especially not Queue or Topic - could be a virtual queuename - so just leave there the raw value */
    private String destinationType;               /* "Queue"/"Topic" */
    /**
     * Not tracked by a sent bit; it is written on every update unless it equals
     * Constants.JMS_MESSAGE_INVALID. It starts as byte 0, and commonReset does not touch it.
     */
    private byte messageType;
    private String messageContents;
    /**
     * A null value means no connection is known, and then no topology, hostname or port fields are
     * written.
     */
    private ConnectionInfo connectionInfo;
    /**
     * Starts at 0 when the object is constructed, until commonReset sets it to
     * DEFAULT_MESSAGE_SIZE.
     */
    private long messageSize;
    /**
     * Boxed so that null can mean unknown; updateBoolean never writes a null value.
     */
    private Boolean isTemporary;

    private String queueVendor;         /* one of QUEUE_VENDOR_... */
    private String mqQueueManagerName;  /* MQSeries queue manager name */
    /**
     * Three states: null (unknown, left out of the attachment), true or false. Only the subclass
     * hook updateMessagedReceived writes it.
     */
    private Boolean messageReceived = null;

    public boolean isConnectionInfoSet() {
        return connectionInfo != null;
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    /**
     * Shares the single EMBEDDED_CONNECTION instance (hostname "localhost", port -1) rather than
     * creating a new one.
     */
    public void setEmbeddedConnection() {
        this.connectionInfo = ConnectionInfo.EMBEDDED_CONNECTION;
    }

    public String getQueueVendor() {
        return queueVendor;
    }

    public void setQueueVendor(String queueVendor) {
        // Clear the sent bit before assigning, while the old value is still available for
        // comparison; an equal value keeps the bit, so the field is not written again.
        clearSentBitForField(AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, this.queueVendor, queueVendor);

        this.queueVendor = queueVendor;
    }

    public String getMqQueueManagerName() {
        return mqQueueManagerName;
    }

    public void setMqQueueManagerName(String mqQueueManagerName) {
        clearSentBitForField(AttachmentConstants.MESSAGING_NODE_MQ_QUEUE_MANAGER_NAME, this.mqQueueManagerName, mqQueueManagerName);

        this.mqQueueManagerName = mqQueueManagerName;
    }

    public Boolean isMessageReceived() {
        return messageReceived;
    }

    public void setMessageReceived(boolean messageReceived) {
        this.messageReceived = Boolean.valueOf(messageReceived);
    }

    /**
     * Assigns the fields directly, not through the setters, so no sent bits are cleared here.
     * Destination name, destination type, the temporary flag and messageType keep their values.
     */
    public void commonReset() {
        this.connectionInfo = null;
        this.queueVendor = null;
        this.mqQueueManagerName = null;
        this.messageSize = DEFAULT_MESSAGE_SIZE;
        this.messageContents = null;
        this.messageReceived = null;
    }

    /**
     * Copies name, type and temporary flag together when the incoming name is anything other than
     * "unavailable", or when writeDefaultValues is set and the current name is null or still
     * "unavailable". Example: current "orders", incoming "unavailable", writeDefaultValues true:
     * nothing changes and "orders" is kept. Current null with the same input: "unavailable" is
     * copied. A null incoming name is treated as a real name, because the equals call is made on
     * the constant.
     */
    public void updateDestinationData(MessagingDestinationData data, boolean writeDefaultValues) {
        if (!MessagingConstants.DESTINATION_NAME_UNAVAILABLE.equals(data.getDestinationName()) || (writeDefaultValues
                && (destinationName == null || MessagingConstants.DESTINATION_NAME_UNAVAILABLE.equals(destinationName)))) {
            setDestinationName(data.getDestinationName());
            setDestinationType(data.getDestinationType());
            setTemporary(data.isTemporary());
        }
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        clearSentBitForField(AttachmentConstants.MESSAGING_NODE_DESTINATION, this.destinationName, destinationName);

        this.destinationName = destinationName;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(String destinationType) {
        clearSentBitForField(AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE, this.destinationType, destinationType);

        this.destinationType = destinationType;
    }

    public byte getMessageType() {
        return messageType;
    }

    public void setMessageType(byte messageType) {
        this.messageType = messageType;
    }

    public String getMessageContents() {
        return messageContents;
    }

    public void setMessageContents(String messageContents) {
        clearSentBitForField(AttachmentConstants.MESSAGING_NODE_MESSAGE_CONTENT, this.messageContents, messageContents);

        this.messageContents = messageContents;
    }

    public long getMessageSize() {
        return messageSize;
    }

    /**
     * Not tracked by a sent bit; any value other than -1 is written again on every update.
     */
    public void setMessageSize(long messageSize) {
        this.messageSize = messageSize;
    }

    public void setTemporary(Boolean isTemporary) {
        clearSentBitForField(AttachmentConstants.MESSAGING_NODE_IS_TEMPORARY_QUEUE, this.isTemporary, isTemporary);

        this.isTemporary = isTemporary;
    }

    /**
     * A null attachment makes the call a no-op, so subclasses can pass a builder that may not
     * exist.
     */
    protected void updateAttachment(/*@Nullable*/ AttachmentBuilder attachment, /*@Nullable*/ VendorIds vendorIds) {
        if (attachment == null) {
            return;
        }

        if (DebugFlags.debugJMSIntrospectionVerboseJava) {
            final String TAG = "jms       ";
            Logger.logDebug(TAG, Logger.Padding.INFO, "update attachment " + attachment.getDebugHandleId());
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    destinationname=%s", destinationName);
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    destinationType=%s", destinationType);
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    messageContents=%s", messageContents);
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    messageType=%d", messageType);
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    messageSize=%s", messageSize);
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    connectionInfo=%s", (connectionInfo != null ? connectionInfo : ""));
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    isTemporary=%b", isTemporary);
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    queueVendor=%s", (queueVendor != null ? queueVendor : ""));
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    mqQueueManagerName=%s", (mqQueueManagerName != null ? mqQueueManagerName : ""));
            Logger.logDebugF(TAG, Logger.Padding.INFO, "    messageReceived=%b", messageReceived);
        }

        // Fast access is turned off in the finally block, so it is undone even if a setter throws.
        attachment.enableFastAccess();
        try {
            // Strings go through updateCachedString, which writes a value only when it is non-null
            // and its bit is not yet set.
            updateCachedString(attachment, AttachmentConstants.MESSAGING_NODE_DESTINATION, destinationName);
            updateCachedString(attachment, AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE, destinationType);
            updateCachedString(attachment, AttachmentConstants.MESSAGING_NODE_MESSAGE_CONTENT, messageContents);

            // Message type, size and connection info have no sent bits and are rewritten on every
            // call that has a valid value.
            if (messageType != Constants.JMS_MESSAGE_INVALID) {
                attachment.setByte(AttachmentConstants.MESSAGING_NODE_TYPE, messageType);
            }

            if (messageSize != DEFAULT_MESSAGE_SIZE) {
                attachment.setLong(AttachmentConstants.MESSAGING_NODE_SIZE, messageSize);
            }

            if (connectionInfo != null) {
                if (DebugFlags.debugJMSIntrospectionVerboseJava) {
                    final String TAG = "jms       ";
                    Logger.logDebugF(TAG, "    update connectioninfo in attachment topology=%s, hostname=%s, port=%d", connectionInfo.getTopology(), connectionInfo.getHostname(), connectionInfo.getPort());
                }
                attachment.setInt(AttachmentConstants.MESSAGING_NODE_TOPOLOGY, connectionInfo.getTopology());
                attachment.setHostname(AttachmentConstants.MESSAGING_NODE_HOSTNAME, connectionInfo.getHostname());
                attachment.setInt(AttachmentConstants.MESSAGING_NODE_PORT, connectionInfo.getPort());
            }

            // Temporary flag follows the same write-once rule as the cached strings.
            updateBoolean(attachment, AttachmentConstants.MESSAGING_NODE_IS_TEMPORARY_QUEUE, isTemporary);

            updateCachedString(attachment, AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, queueVendor);
            updateCachedString(attachment, AttachmentConstants.MESSAGING_NODE_MQ_QUEUE_MANAGER_NAME, mqQueueManagerName);

            // update the vendor-specific message and correlation ids, if any
            updateAttachmentVendorIds(attachment, vendorIds);

            // Runs last, inside the fast-access block; the base implementation writes nothing.
            updateMessagedReceived(attachment);
        } finally {
            attachment.disableFastAccess();
        }
    }

    /**
     * Writes each of the four vendor ids only when present, and the byte-array forms only when
     * non-empty. These fields are not tracked by bits, so every call with ids writes them again.
     * Null or empty VendorIds write nothing.
     */
    protected static void updateAttachmentVendorIds(AttachmentBuilder attachment, /*@Nullable*/ VendorIds vendorIds) {
        if (vendorIds != null && !vendorIds.isEmpty()) {

            if (DebugFlags.debugJMSIntrospectionVerboseJava) {
                final String TAG = "jms       ";
                Logger.logDebug(TAG, Logger.Padding.INFO, "update vendor ids in attachment");
                Logger.logDebugF(TAG, Logger.Padding.INFO, "    vendorMessageId=%s", vendorIds.vendorMessageId());
                Logger.logDebugF(TAG, Logger.Padding.INFO, "    vendorMessageIdBytes=%s", Arrays.toString(vendorIds.vendorMessageIdBytes()));
                Logger.logDebugF(TAG, Logger.Padding.INFO, "    vendorCorrelationId=%s", vendorIds.vendorCorrelationId());
                Logger.logDebugF(TAG, Logger.Padding.INFO, "    vendorCorrelationIdBytes=%s", Arrays.toString(vendorIds.vendorCorrelationIdBytes()));
            }

            // send the vendor-specific message id
            if (vendorIds.vendorMessageId() != null) {
                attachment.setString(AttachmentConstants.MESSAGING_NODE_VENDOR_MESSAGE_ID, vendorIds.vendorMessageId());
            }
            if (vendorIds.vendorMessageIdBytes() != null && vendorIds.vendorMessageIdBytes().length > 0) {
                attachment.setByteArray(AttachmentConstants.MESSAGING_NODE_VENDOR_MESSAGE_ID_BYTES, vendorIds.vendorMessageIdBytes());
            }

            // send the vendor-specific correlation id
            if (vendorIds.vendorCorrelationId() != null) {
                attachment.setString(AttachmentConstants.MESSAGING_NODE_VENDOR_CORRELATION_ID, vendorIds.vendorCorrelationId());
            }
            if (vendorIds.vendorCorrelationIdBytes() != null && vendorIds.vendorCorrelationIdBytes().length > 0) {
                attachment.setByteArray(AttachmentConstants.MESSAGING_NODE_VENDOR_CORRELATION_ID_BYTES, vendorIds.vendorCorrelationIdBytes());
            }
        } else {
            if (DebugFlags.debugJMSIntrospectionVerboseJava) {
                final String TAG = "jms       ";
                Logger.logDebug(TAG, Logger.Padding.INFO, "vendor ids in attachment are empty - don't update attachment");
            }
        }
    }

    /**
     * MessagingConsumerState overrides this to write the received flag; producers keep this empty
     * version.
     */
    protected void updateMessagedReceived(AttachmentBuilder attachment) {
        //by default do nothing
    }

    /**
     * Writes the five caller-given booleans into their WILL_HAVE attachment fields; both
     * subclasses call it once while creating an attachment, before any values are written.
     */
    public static void setServiceDetectionFeatureFlags(AttachmentBuilder attachment,
                                                       boolean willHaveDestinationType,
                                                       boolean willHaveTopology,
                                                       boolean willHaveTemporaryQueue,
                                                       boolean willHaveQueueVendorName,
                                                       boolean willHaveMqQueueManagerName) {

        attachment.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_DESTINATION_TYPE, willHaveDestinationType);
        attachment.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_TOPOLOGY, willHaveTopology);
        attachment.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_TEMPORARY_QUEUE, willHaveTemporaryQueue);
        attachment.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_QUEUE_VENDOR_NAME, willHaveQueueVendorName);
        attachment.setBool(AttachmentConstants.MESSAGING_NODE_WILL_HAVE_MQ_QUEUE_MANAGER_NAME, willHaveMqQueueManagerName);
    }

    /**
     * The bits describe the previous attachment, so they must be cleared before a new one is
     * filled, or values already sent there would be skipped.
     */
    protected void clearAttachmentFieldFlags() {
        fieldSet.clear();
    }

    /**
     * The typed overloads limit tracked fields to String and Boolean values; both delegate to the
     * same Object comparison.
     */
    private void clearSentBitForField(short field, final String oldValue, final String newValue) {
        internalClearSentBitForField(field, oldValue, newValue);
    }

    private void clearSentBitForField(final short field, final Boolean oldValue, final Boolean newValue) {
        internalClearSentBitForField(field, oldValue, newValue);
    }

    private void internalClearSentBitForField(final short field, final Object oldValue, final Object newValue) {
        // True whenever old and new differ, null included. Examples: "Queue" to "Topic" clears the
        // bit; "Queue" to null clears it, since equals(null) is false; null to null leaves it set.
        if ((oldValue != null && !oldValue.equals(newValue)) || (oldValue == null && newValue != null)) {
            if (DebugFlags.debugJMSIntrospectionVerboseJava) {
                final String TAG = "jms       ";
                Logger.logDebugF(TAG, Logger.Padding.INFO, "clear bit for field=%d", field);
            }
            fieldSet.clear(field);
        }
    }

    /**
     * A null value leaves both the attachment field and the bit untouched, so a later non-null
     * value is still written. The bit is set only after the value has been written.
     */
    private void updateCachedString(AttachmentBuilder attachment, short field, String value) {
        if (value != null && !fieldSet.get(field)) {
            attachment.setCachedString(field, value);
            if (DebugFlags.debugJMSIntrospectionVerboseJava) {
                final String TAG = "jms       ";
                Logger.logDebugF(TAG, Logger.Padding.INFO, "    update field=%d value=%s", field, value);
            }
            fieldSet.set(field);
        }
    }

    /**
     * Same write-once rule as updateCachedString; the Boolean is unboxed for setBool only after
     * the null check.
     */
    private void updateBoolean(AttachmentBuilder attachment, short field, Boolean value) {
        if (value != null && !fieldSet.get(field)) {
            attachment.setBool(field, value);
            if (DebugFlags.debugJMSIntrospectionVerboseJava) {
                final String TAG = "jms       ";
                Logger.logDebugF(TAG, Logger.Padding.INFO, "    update field=%d value=%b", field, value);
            }
            fieldSet.set(field);
        }
    }
}
