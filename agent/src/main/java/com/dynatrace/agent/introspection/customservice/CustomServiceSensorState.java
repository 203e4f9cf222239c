/*
 * Per-trace-tag stack of the custom service IDs currently entered, innermost on top. isActive
 * compares only the top, enterService pushes and leaveService pops.
 */
package com.dynatrace.agent.introspection.customservice;

import com.dynatrace.agent.states.SensorState;
import com.dynatrace.agent.util.ObjectStack;

final class CustomServiceSensorState extends SensorState {

	private final ObjectStack<String> stack = new ObjectStack<String>();

	public boolean isActive(String serviceId) {
		return !stack.isEmpty() && stack.peek().equals(serviceId);
	}

	public void enterService(String serviceId) {
		// Null IDs are rejected before the stack is touched.
		if (serviceId == null)
			throw new IllegalArgumentException("serviceId was null");
		stack.push(serviceId);
	}

	public void leaveService(String serviceId) {
		if (serviceId == null)
			throw new IllegalArgumentException("serviceId was null");
		stack.pop();
	}
}
