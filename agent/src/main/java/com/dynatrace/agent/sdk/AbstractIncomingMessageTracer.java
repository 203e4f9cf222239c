/*
 * Fills the messaging attachment for a received message. It uses the vendor, destination and
 * channel fields held by the message-tracer base and parses the channel endpoint into an optional
 * host name and port. It writes these together with the given transmission type and a topology
 * code derived from the channel type. Every tracer of this kind reports through the single
 * incoming-message sensor, which start checks before any attachment is written.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.messaging.MessagingCommonState;

abstract class AbstractIncomingMessageTracer extends AbstractMessageTracer {

	AbstractIncomingMessageTracer(OneAgentSdkImpl adkImpl, String vendorName, String destinationName,
			String destinationType, ProtobufEnums.CallChannelType channelType, String channelEndpoint) {
		super(adkImpl, vendorName, destinationName, destinationType, channelType, channelEndpoint);
	}

	/**
	 * create messaging attachment
	 */
	protected void createEntryAttachmentsHelper(AttachmentBuilder messagingAttachment, byte transmissionType, String logPrefix) {
		// The endpoint is parsed once, before the debug output, so the host name that is logged is
		// the same one written into the attachment below.
		EndpointParser parsedEndpoint = new EndpointParser(channelType, channelEndpoint, adkImpl, getSensor());
		if (DebugFlags.debugOneAgentSdkJava) {
			Logger.logDebug("sdk-inmsg ", logPrefix + " - MessagingAttachment");
			Logger.logDebugF("sdk-inmsg ", Logger.Padding.INFO, "destinationname=%s", destinationName);
			Logger.logDebugF("sdk-inmsg ", Logger.Padding.INFO, "destinationType=%s", destinationType);
			Logger.logDebugF("sdk-inmsg ", Logger.Padding.INFO, "endpoint=%s", channelEndpoint != null ? channelEndpoint : "");
			Logger.logDebugF("sdk-inmsg ", Logger.Padding.INFO, "queueVendor=%s", vendorName);
			if (parsedEndpoint.hasHostname()) {
				Logger.logDebugF("sdk-inmsg ", Logger.Padding.INFO, "hostname=%s", parsedEndpoint.hostname);
			} else {
				Logger.logDebugF("sdk-inmsg ", Logger.Padding.INFO, "no hostname");
			}
		}

		int topology = mapChannelTypeToTopology();

		// Fast access is on only for this block of writes. The finally clause turns it off again
		// even if a setter throws, so the builder is not left in fast-access mode.
		messagingAttachment.enableFastAccess();
		try {
			MessagingCommonState.setServiceDetectionFeatureFlags(messagingAttachment, true, true, false, true, false);

			// synthetic correlation id (all bits set)
			messagingAttachment.setLong(AttachmentConstants.MESSAGING_NODE_SIZE, -1);

			// set message properties
			messagingAttachment.setInt(AttachmentConstants.MESSAGING_NODE_TRANSMISSION_TYPE, transmissionType);

			// set queue properties - the vendor name is sent as queue name
			messagingAttachment.setCachedString(AttachmentConstants.MESSAGING_NODE_QUEUE_VENDOR, vendorName);
			messagingAttachment.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION, destinationName);
			messagingAttachment.setCachedString(AttachmentConstants.MESSAGING_NODE_DESTINATION_TYPE, destinationType);
			// The topology code comes from mapChannelTypeToTopology in the base. IN_PROCESS gives
			// 2; TCP_IP, NAMED_PIPE and UNIX_DOMAIN_SOCKET give 1; any other channel type gives 0.
			messagingAttachment.setInt(AttachmentConstants.MESSAGING_NODE_TOPOLOGY, topology);

			// set endpoint properties
			if (parsedEndpoint.hasHostname()) {
				messagingAttachment.setHostname(AttachmentConstants.MESSAGING_NODE_HOSTNAME, parsedEndpoint.hostname);
			}
			if (parsedEndpoint.hasPort()) {
				messagingAttachment.setInt(AttachmentConstants.MESSAGING_NODE_PORT, parsedEndpoint.remotePort);
			}
		} finally {
			messagingAttachment.disableFastAccess();
		}
	}

	/**
	 * Final, so every incoming-message tracer shares one sensor. Start checks its capture flag,
	 * and log and debug output go through it.
	 */
	@Override
	public final SdkSensorBase getSensor() {
		return IncomingMessageSensor.get();
	}
}
