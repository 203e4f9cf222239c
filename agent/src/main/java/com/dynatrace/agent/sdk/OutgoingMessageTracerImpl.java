/*
 * Traces an outgoing message for the SDK by filling in the hooks AbstractMessageTracer calls at
 * entry and exit. On entry it creates the messaging client attachment and records the destination,
 * its type, the topology, the parsed host and port, and the vendor. On exit it adds the vendor
 * message ID and correlation ID to that same attachment, so entry must run before exit. The string
 * and byte tags that OutgoingTaggable exposes come from values cached in the base class.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.messaging.MessagingCommonState;

public final class OutgoingMessageTracerImpl extends AbstractMessageTracer implements OutgoingTaggable {

	private static final LazyMethodHash outgoingMessageMethodHash = new LazyMethodHash("OneAgent SDK", "Outgoing message");
	private Object link;
	/**
	 * Stays null until createEntryAttachments runs; createExitAttachments writes into it without a
	 * null check.
	 */
	private AttachmentBuilder messagingAttachment = null;

	OutgoingMessageTracerImpl(OneAgentSdkImpl adkImpl, String vendorName, String destinationName, String destinationType,
			final ProtobufEnums.CallChannelType sdkStubChannelType, String channelEndpoint) {
		super(adkImpl, vendorName, destinationName, destinationType, sdkStubChannelType, channelEndpoint);
	}

	@Override
	protected void createEntryAttachments(TraceTag tag, int subPathSpanId) {
		// The endpoint is parsed at entry time, unlike OutgoingRemoteCallTracerImpl, which parses
		// in its constructor; hostname and port are written only if the parser found them.
		EndpointParser parsedEndpoint = new EndpointParser(channelType, channelEndpoint, adkImpl, getSensor());

		if (DebugFlags.debugOneAgentSdkJava) {
			Logger.logDebug("sdk-outmsg", "OutgoingMessageAttachment");
			Logger.logDebugF("sdk-outmsg", Logger.Padding.INFO,
					"destinationname=%s", destinationName);
			Logger.logDebugF("sdk-outmsg", Logger.Padding.INFO,
					"destinationType=%s", destinationType);
			Logger.logDebugF("sdk-outmsg", Logger.Padding.INFO,
					"connectionInfo=%s", channelEndpoint != null ? channelEndpoint : "");
			Logger.logDebugF("sdk-outmsg", Logger.Padding.INFO,
					"queueVendor=%s", vendorName);
		}
		int protobufEnumChannelType = mapChannelTypeToTopology();

		messagingAttachment = tag.subPath.createNodeAttachment(subPathSpanId, AttachmentConstants.ATTACHMENT_MESSAGING_CLIENT_ID);
		// Fast access is turned on only for the batch of setters below; the finally block turns it
		// off even if a setter throws.
		messagingAttachment.enableFastAccess();
		try {
			MessagingCommonState.setServiceDetectionFeatureFlags(messagingAttachment, true, true, false, true, false);
			messagingAttachment.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION, destinationName);
			messagingAttachment.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE, destinationType);
			messagingAttachment.setInt(AttachmentConstants.MESSAGING_NODE_TOPOLOGY, protobufEnumChannelType);
			if (parsedEndpoint.hasHostname())
				messagingAttachment.setHostname(AttachmentConstants.MESSAGING_NODE_HOSTNAME, parsedEndpoint.hostname);
			if (parsedEndpoint.hasPort())
				messagingAttachment.setInt(AttachmentConstants.MESSAGING_NODE_PORT, parsedEndpoint.remotePort);
			messagingAttachment.setCachedString(AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, vendorName);

		} finally {
			messagingAttachment.disableFastAccess();
		}
	}
	
	@Override
	protected void createExitAttachments(TraceTag tag, int subPathSpanId) {
		// Only IDs that have been set by the time of exit are written; null ones are skipped.
		if (this.getVendorMessageId() != null)
			messagingAttachment.setString(AttachmentConstants.MESSAGING_NODE_VENDOR_MESSAGE_ID, getVendorMessageId());
		if (this.getCorrelationId() != null)
			messagingAttachment.setString(AttachmentConstants.MESSAGING_NODE_VENDOR_CORRELATION_ID, getCorrelationId());

	}

	@Override
	protected Object getUplink() {
		return link;
	}

	@Override
	protected boolean notifySubpathAlreadyStarted() {
		return true;
	}

	@Override
	protected long getMethodHash() {
		return outgoingMessageMethodHash.get();
	}

	@Override
	public SdkSensorBase getSensor() {
		return OutgoingMessageSensor.get();
	}
	
	/**
	 * Both tag getters return the base class's cached values, so repeated calls give the same tag.
	 */
	@Override
	 public String getDynatraceStringTag() {
	 return super.getCachedOutgoingTaggableStringTag();
	 }
	 @Override
	 public byte[] getDynatraceByteTag() {
	 return super.getCachedOutgoingTaggableByteTag();
	 }

	@Override
	protected boolean shouldInsertSyncLinks() {
		return false;
	}
}
