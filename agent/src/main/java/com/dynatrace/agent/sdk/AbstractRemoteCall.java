package com.dynatrace.agent.sdk;

/**
 * Holds the service identity shared by incoming and outgoing remote calls; only the protocol name
 * may change after construction.
 */
abstract class AbstractRemoteCall extends AbstractTaggableTracer {
	// optional
	private String protocolName;

	// these values are required for both incoming and outgoing remote calls
	protected final String serviceMethod;
	protected final String serviceName;
	protected final String serviceEndpoint;

	protected AbstractRemoteCall(OneAgentSdkImpl adkImpl, String serviceMethod, String serviceName, String serviceEndpoint) {
		super(adkImpl);
		this.serviceMethod = serviceMethod;
		this.serviceName = serviceName;
		this.serviceEndpoint = serviceEndpoint;
	}

	/**
	 * Sets the protocol used for the outgoing request. Optional.
	 *
	 * @param protocolName the protocol name
	 */
	public final void setProtocolName(String protocolName) {
		if (!assertBeforeEnd("protocolName")) {
			return;
		}
		this.protocolName = protocolName;
	}

	protected final String getProtocolName() {
		return protocolName;
	}

	/**
	 * Lets subclasses drop the protocol name; unlike the setter it does not check the node state.
	 */
	protected final void clearProtocolName() {
		protocolName = null;
	}
}
