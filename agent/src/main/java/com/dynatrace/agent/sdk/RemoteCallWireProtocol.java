package com.dynatrace.agent.sdk;

/**
 * Describes the type of the network protocol a remote call is transported with.
 */
public enum RemoteCallWireProtocol {
	/**
	 * The short passed here is the value getProtobufValue returns, so changing it changes the
	 * value the protocol reports.
	 */
	ADK((short) 1);

	private final short protobufValue;

	RemoteCallWireProtocol(short protoProtocolValue) {
		this.protobufValue = protoProtocolValue;
	}

	public short getProtobufValue() {
		return protobufValue;
	}
}
