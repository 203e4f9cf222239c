/*
 * Per-thread state for the Akka HTTP sensor: trackers for the HTTP and route entry points plus one
 * pending attachment, which getAndResetAttachment hands out once and then clears, so a second call
 * returns null.
 */
package com.dynatrace.agent.introspection.akka.http;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

class AkkaHTTPSensorState extends SensorState {
	
	public final EntryPointTracker httpEntryPointTracker = new EntryPointTracker();
	public final EntryPointTracker routeEntryPointTracker = new EntryPointTracker();

	private AttachmentBuilder http;
	
	public void setAttachment(AttachmentBuilder http) {
		this.http = http;
	}
	
	public AttachmentBuilder getAndResetAttachment() {
		AttachmentBuilder result = http;
		http = null;
		return result;
	}
}
