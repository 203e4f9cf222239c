package com.dynatrace.agent.introspection.thrift;

import com.dynatrace.agent.states.SensorState;

import java.util.WeakHashMap;

/**
 * Per-thread state for the thrift sensor.
 */
final class ThriftSensorState extends SensorState {
	// stores the host name and port for a service client object
	public final WeakHashMap<Object, HostNameAndPort> transportInfo = new WeakHashMap<Object, HostNameAndPort>();
	
	/**
	 * Value object to store the host name and the port.
	 */
	public final static class HostNameAndPort {
		public final String hostName;
		public final int port;
		
		public HostNameAndPort(String hostName, int port) {
			this.hostName = hostName;
			this.port = port;
		}
	}
}
