/*
 * Holds the fields shared by incoming and outgoing message tracers. The destination description is
 * fixed at construction, while the vendor message id and correlation id may be set at any point
 * until the node has ended. It also maps the channel type to the integer topology code that
 * messaging attachments carry.
 */
package com.dynatrace.agent.sdk;

import com.dynatrace.agent.constants.ProtobufEnums;

abstract class AbstractMessageTracer extends AbstractTaggableTracer {

	// these values are required for both incoming and outgoing messages
	protected final String vendorName;
	protected final String destinationName;
	protected final String destinationType;
	protected final ProtobufEnums.CallChannelType channelType;
	protected final String channelEndpoint;

	private String vendorMessageId = null;
	private String correlationId = null;

	protected AbstractMessageTracer(OneAgentSdkImpl adkImpl, String vendorName, String destinationName, String destinationType, ProtobufEnums.CallChannelType channelType, String channelEndpoint) {
		super(adkImpl);
		this.vendorName = vendorName;
		this.destinationName = destinationName;
		this.destinationType = destinationType;
		this.channelType = channelType;
		this.channelEndpoint = channelEndpoint;
	}

	public String getVendorMessageId() {
		return vendorMessageId;
	}

	/**
	 * The value is dropped silently while the node is IGNORED, and with an optional warning once
	 * it has ended. Passing null clears an earlier value, and the same rule applies to
	 * setCorrelationId.
	 */
	public void setVendorMessageId(String vendorMessageId) {
		if (!assertBeforeEnd("vendorMessageId")) {
			return;
		}

		this.vendorMessageId = vendorMessageId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		if (!assertBeforeEnd("correlationId")) {
			return;
		}

		this.correlationId = correlationId;
	}

	protected int mapChannelTypeToTopology() {
		int topology;
		switch (channelType) {
		case IN_PROCESS:
			topology = 2;
			break;
		case TCP_IP:
		case NAMED_PIPE:
		case UNIX_DOMAIN_SOCKET:
			topology = 1;
			break;
		default:
			topology = 0;
			break;
		}
		return topology;
	}
}
