/*
 * enterClientCallStart reports whether the entry-point tracker let this serial number enter,
 * logging only on success. leaveClientCallStart hands the serial number back to the tracker.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

class GRPCClientState extends SensorState {

	private final EntryPointTracker clientCallNewEntryPointTracker = new EntryPointTracker();

	public boolean enterClientCallStart(int serialNo){
		final boolean ret = clientCallNewEntryPointTracker.tryToEnter(serialNo);
		if (GRPCSensor.get().isDebug() && ret){
			Logger.logDebugF("grpc      ", Logger.Padding.SUCCESS,
					"entering ClientCallStart with serialNo %d", serialNo);
		}
		return ret;
	}

	public void leaveClientCallStart(int serialNo){
		clientCallNewEntryPointTracker.tryToLeave(serialNo);
	}
}
