/*
 * Traces an outgoing remote call for the SDK, writing a remote call client attachment for
 * AbstractRemoteCall. The channel endpoint is parsed once in the constructor, and only the
 * resulting hostname and port are kept. On entry the tracer records the channel type, endpoints,
 * host and port, method, service name and ADK wire protocol in one fast-access batch. The protocol
 * name is written on entry if it is set by then, or on exit if it is set later. It is cleared
 * after each write so the same name is not written twice.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;

public final class OutgoingRemoteCallTracerImpl extends AbstractRemoteCall implements OutgoingTaggable {

	private static final LazyMethodHash outgoingRemoteCallMethodHash = new LazyMethodHash("OneAgent SDK",
			"Outgoing remote call");

	private AttachmentBuilder remoteCallClientAttachment;

	private final ProtobufEnums.CallChannelType channelType;
	private final String channelEndpoint;
	private final String hostname;
	private final int remotePort;

	OutgoingRemoteCallTracerImpl(OneAgentSdkImpl adkImpl, String remoteMethod, String remoteService,
			String serviceEndpoint, ProtobufEnums.CallChannelType channelType, String channelEndpoint) {
		super(adkImpl, remoteMethod, remoteService, serviceEndpoint);
		this.channelType = channelType;
		this.channelEndpoint = channelEndpoint;
		// The parser runs with this tracer's sensor, so any parsing diagnostics are attributed to
		// remote calls; hostname and port stay fixed for the tracer's lifetime.
		EndpointParser endpointParser = new EndpointParser(channelType, channelEndpoint, adkImpl, getSensor());
		this.hostname = endpointParser.hostname;
		this.remotePort = endpointParser.remotePort;
	}

	protected ProtobufEnums.CallChannelType getRemoteCallChannelType() {
		return channelType;
	}

	@Override
	protected void createEntryAttachments(TraceTag tag, int subPathSpanId) {
		remoteCallClientAttachment = tag.subPath.createNodeAttachment(subPathSpanId, AttachmentConstants.ATTACHMENT_REMOTE_CALL_CLIENT_ID);
		remoteCallClientAttachment.enableFastAccess();
		try {
			remoteCallClientAttachment.setShort(AttachmentConstants.REMOTE_CALL_CHANNEL_TYPE_ID,
					(short) this.getRemoteCallChannelType().getNumericValue());
			if (channelEndpoint != null)
				remoteCallClientAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_CHANNEL_ENDPOINT_ID,
						channelEndpoint);
			remoteCallClientAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_SERVICE_ENDPOINT_ID, serviceEndpoint);
			// The port is written only together with a hostname; with a null hostname the port is
			// skipped even when it is not -1.
			if (hostname != null) {
				remoteCallClientAttachment.setHostname(AttachmentConstants.REMOTE_CALL_HOSTNAME_ID, hostname);
				// -1 means no port was given
				if (remotePort != -1) {
					remoteCallClientAttachment.setInt(AttachmentConstants.REMOTE_CALL_PORTNO_ID, remotePort);
				}
			}
			remoteCallClientAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_SERVICE_METHOD_ID, serviceMethod);
			remoteCallClientAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_SERVICE_NAME_ID, serviceName);
			remoteCallClientAttachment.setShort(AttachmentConstants.REMOTE_CALL_PROTOCOL_TYPE_ID,
					RemoteCallWireProtocol.ADK.getProtobufValue());
			// A protocol name set before entry is written here and then cleared, so
			// createExitAttachments writes only a name that was set after entry.
			if (this.getProtocolName() != null) {
				remoteCallClientAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_PROTOCOL_NAME_ID,
						this.getProtocolName());
				this.clearProtocolName();
			}

		} finally {
			remoteCallClientAttachment.disableFastAccess();
		}
	}

	@Override
	 public String getDynatraceStringTag() {
		 return super.getCachedOutgoingTaggableStringTag();
    }
	 @Override
	 public byte[] getDynatraceByteTag() {
	 	return super.getCachedOutgoingTaggableByteTag();
	 }

	/**
	 * Relies on createEntryAttachments having created the attachment first.
	 */
	@Override
	protected void createExitAttachments(TraceTag tag, int subPathSpanId) {
		if (this.getProtocolName() != null) {
			remoteCallClientAttachment.setCachedString(AttachmentConstants.REMOTE_CALL_PROTOCOL_NAME_ID,
					this.getProtocolName());
			this.clearProtocolName();
		}
	}

	@Override
	protected Object getUplink() {
		return null;
	}

	@Override
	protected boolean notifySubpathAlreadyStarted() {
		return true;
	}

	@Override
	protected long getMethodHash() {
		return outgoingRemoteCallMethodHash.get();
	}

	@Override
	public SdkSensorBase getSensor() {
		return OutgoingRemoteCallSensor.get();
	}
}
