/*
 * Forwards MQ receive-entry-point enter and exit to ReceiveEntrypointUtil, supplying the
 * receive-entrypoint sensor and the per-thread state that sensor keeps for the tag.
 */
package com.dynatrace.agent.introspection.messaging.mqseries;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointState;
import com.dynatrace.agent.introspection.messaging.ReceiveEntrypointUtil;

@SuppressWarnings("all")
public final class MqSeriesReceiveEntrypointIntrospection {
	public IntrospectionResult OnReceiveEntryPointEnter(TraceTag tag, int serialNo) {
		ReceiveEntrypointState state = MqSeriesReceiveEntrypointSensor.getState(tag);
		return ReceiveEntrypointUtil.OnReceiveEntrypointEnter(serialNo, tag, MqSeriesReceiveEntrypointSensor.get(), state);
	}

	public void OnReceiveEntryPointExit(TraceTag tag, int serialNo) {
		ReceiveEntrypointState state = MqSeriesReceiveEntrypointSensor.getState(tag);
		// Exit looks up the same state object as enter for the tag, so whatever enter recorded
		// there is visible; the tag itself is not passed on.
		ReceiveEntrypointUtil.OnReceiveEntrypointExit(serialNo, MqSeriesReceiveEntrypointSensor.get(), state);
	}
}
