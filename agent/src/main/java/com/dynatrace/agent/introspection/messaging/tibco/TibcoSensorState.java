/*
 * Holds per-sensor state for this sensor: separate entry-point trackers for receive and send, plus
 * attachment builders for send request and reply exits.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

class TibcoSensorState extends SensorState {

	final EntryPointTracker receiveEntryPointTracker = new EntryPointTracker();
	final EntryPointTracker sendEntryPointTracker = new EntryPointTracker();
	AttachmentBuilder sendRequestExitAttachment;
	AttachmentBuilder sendReplyExitAttachment;

}
