package com.dynatrace.agent.sdk;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.ProtobufEnums;

/**
 * Tracer for outgoing remote calls. The endpoint is parsed once at construction into a hostname
 * and port.
 */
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
		// Parsing happens in the constructor, so its errors are reported when the tracer is
		// created, not when it starts.
		EndpointParser endpointParser = new EndpointParser(channelType, channelEndpoint, adkImpl, getSensor());
		this.hostname = endpointParser.hostname;
		this.remotePort = endpointParser.remotePort;
	}

	protected ProtobufEnums.CallChannelType getRemoteCallChannelType() {
		return channelType;
	}

	@Override
	protected void createEntryAttachments(TraceTag tag, int subPathSpanId) {
		remoteCallClientAttachment = tag.subPath.createNodeAttachment(subPathSpanId, (byte) 92);
		remoteCallClientAttachment.enableFastAccess();
		try {
			remoteCallClientAttachment.setShort((short) 8,
					(short) this.getRemoteCallChannelType().getNumericValue());
			if (channelEndpoint != null)
				remoteCallClientAttachment.setCachedString((short) 9,
						channelEndpoint);
			remoteCallClientAttachment.setCachedString((short) 5, serviceEndpoint);
			// The port is written only when a hostname exists. A port without a host is dropped.
			if (hostname != null) {
				remoteCallClientAttachment.setHostname((short) 6, hostname);
				// -1 means no port was given
				if (remotePort != -1) {
					remoteCallClientAttachment.setInt((short) 7, remotePort);
				}
			}
			remoteCallClientAttachment.setCachedString((short) 3, serviceMethod);
			remoteCallClientAttachment.setCachedString((short) 4, serviceName);
			remoteCallClientAttachment.setShort((short) 0,
					RemoteCallWireProtocol.ADK.getProtobufValue());
			// The protocol name is cleared after it is written, so the exit step does not write it
			// a second time. A name set after entry is written at exit.
			if (this.getProtocolName() != null) {
				remoteCallClientAttachment.setCachedString((short) 1,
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

	@Override
	protected void createExitAttachments(TraceTag tag, int subPathSpanId) {
		if (this.getProtocolName() != null) {
			remoteCallClientAttachment.setCachedString((short) 1,
					this.getProtocolName());
			this.clearProtocolName();
		}
	}

	@Override
	protected Object getUplink() {
		// This tracer has no uplink.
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
