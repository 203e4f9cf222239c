/*
 * Decides whether a call into a custom service gets its own node in the trace. ServiceEnter checks
 * the service ID against the whitelist in the sensor's current config, makes sure a sub-path is
 * running, and refuses a node when the same ID is already on top of the tag's state stack.
 * Otherwise it pushes the ID and marks the next node as that custom service. ServiceExit pops that
 * per-tag stack again.
 */
package com.dynatrace.agent.introspection.customservice;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;

public final class CustomServiceIntrospection {

	public IntrospectionResult ServiceEnter(TraceTag tag, int serialNo, String serviceId) {
		if (DebugFlags.debugCustomServiceIntrospectionJava) {
			Logger.logDebug("custom    ", Logger.Padding.INFO, "Service ID: " + serviceId);
		}

		// The whitelist is checked unless the agent option disables it. With the default config
		// the whitelist is empty, so every service ID returns OFF until a configuration has been
		// read.
		if (!AgentOptions.optionDisableCustomServiceWhitelistJava) {
			if(!CustomServiceSensor.get().getConfig().getServiceIdWhitelist().contains(serviceId)) {
				if (DebugFlags.debugCustomServiceIntrospectionJava) {
					Logger.logDebug("custom    ", Logger.Padding.ABORT, "NOT creating node for custom service call since not on whitelist.");
				}
				return IntrospectionResult.OFF;
			}
		}

		// When ensureSubPathIsStarted reports false, the call is not traced and no state is
		// pushed.
		if (!tag.ensureSubPathIsStarted(CustomServiceSensor.get(), serialNo))
			return IntrospectionResult.OFF;

		CustomServiceSensorState state = CustomServiceSensor.getState(tag);

		// Only the innermost active service is compared. With A and then B entered, a nested call
		// for A still gets a node because the top is B, while a direct repeat of B does not.
		if (state.isActive(serviceId)) {
			// if custom service with the same service id is already active, don't create a new node
			if (DebugFlags.debugCustomServiceIntrospectionJava) {
				Logger.logDebug("custom    ", Logger.Padding.ABORT, "NOT creating node for custom service call. Same custom service is already active");
			}
			return IntrospectionResult.OFF;
		}

		if (DebugFlags.debugCustomServiceIntrospectionJava) {
			Logger.logDebug("custom    ", Logger.Padding.SUCCESS, "Creating new node for custom service call");
		}

		// The push comes before the node is named, so a nested call with the same ID now finds it
		// active and is turned away.
		state.enterService(serviceId);
		tag.subPath.setNextNodeCustomService(serviceId);
		return IntrospectionResult.ON;
	}

	public void ServiceExit(TraceTag tag, String serviceId) {
		if (DebugFlags.debugCustomServiceIntrospectionJava) {
			Logger.logDebug("custom    ", Logger.Padding.INFO, "Service ID: " + serviceId);
		}

		CustomServiceSensorState state = CustomServiceSensor.getState(tag);
		// Pops the innermost entry of this tag's stack.
		state.leaveService(serviceId);
		if (DebugFlags.debugCustomServiceIntrospectionJava) {
			Logger.logDebug("custom    ", Logger.Padding.SUCCESS, "Finished custom service call");
		}
	}
}
