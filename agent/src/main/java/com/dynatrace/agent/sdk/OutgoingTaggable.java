/*
 * Exposes an outgoing tracer's propagation tag as a string or bytes, along with its sensor.
 */
package com.dynatrace.agent.sdk;

public interface OutgoingTaggable {
	public String getDynatraceStringTag();
	public byte[] getDynatraceByteTag();
	SdkSensorBase getSensor();
}
