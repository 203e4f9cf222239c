/*
 * Mutable per-thread RMI tagging state: the protocol type, weakly held client and server
 * connection objects that start with a null referent, and a serialized uplink blob.
 */
package com.dynatrace.agent.introspection.rmi.bootstrap;

import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.states.SensorState;

import java.lang.ref.WeakReference;

public final class RmiTaggingState extends SensorState {
	
	public byte rmiWireProtocolType = Constants.RMI_WIRE_PROTOCOL_TYPE_NOT_SET;
	public WeakReference<Object> clientConnection = new WeakReference<Object>(null);
	public WeakReference<Object> serverConnection = new WeakReference<Object>(null);
	
	public byte serializedUplinkBlob[] = null;
	
	
}
