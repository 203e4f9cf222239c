/*
 * Static helpers for introspection facades. beginMethodCall creates a MethodCallTracer,
 * endMethodCall ends that tracer for the given method, and handleException passes the throwable to
 * IntrospectionBase.rethrowIfNecessary.
 */
package com.dynatrace.agent.introspection;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;

public class BaseIntrospectionFacade {
	protected static boolean isDebug(Sensor sensor) {
		return sensor.isDebug();
	}

	protected static MethodCallTracer beginMethodCall(AgentMethod method, Sensor sensor) {
		// Sensor debugging takes precedence over profiling, so at most one of the two tracer modes
		// is on.
		if (sensor.isDebug()) {
			return new MethodCallTracer(true, false);
		} else if (DebugFlags.debugEnableIntrospectionProfilingJava) {
			return new MethodCallTracer(false, true);
		}
		// Null means neither debugging nor profiling is on; endMethodCall accepts null and then
		// does nothing.
		return null;
	}

	protected static void endMethodCall(AgentMethod method, MethodCallTracer callTracer) {
		if (callTracer != null) {
			callTracer.end(method);
		}
	}

	protected static void handleException(AgentMethod method, MethodCallTracer callTracer, Throwable t) {
		IntrospectionBase.rethrowIfNecessary(t);
	}
}
