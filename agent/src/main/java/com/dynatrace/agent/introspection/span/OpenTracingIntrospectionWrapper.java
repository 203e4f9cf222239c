/*
 * Static entry point for the CreateTracer introspection call, forwarding to one shared
 * OpenTracingIntrospection instance and logging the call when the sensor is in debug mode. Its
 * static fields are set when the class loads, from the OpenTracingSensor singleton.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class OpenTracingIntrospectionWrapper {
	private static final Sensor sensor = OpenTracingSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final OpenTracingIntrospection originalIntrospection = new OpenTracingIntrospection();

	private OpenTracingIntrospectionWrapper() {
		// Throws so the class is used only through its static method.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static Object CreateTracer(Object fallback, Class<?> scopeClass, Class<?> scopeManagerClass, Class<?> spanClass, Class<?> spanBuilderClass, Class<?> spanContextClass, Class<?> tracerClass) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, OpenTracingIntrospection.class, "CreateTracer", null);
			}
			java.lang.Object retVal = originalIntrospection.CreateTracer(fallback, scopeClass, scopeManagerClass, spanClass, spanBuilderClass, spanContextClass, tracerClass);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("OpenTracingIntrospection.CreateTracer", null, ex);
			utils.rethrowIfNecessary(ex);
			return fallback;
		}
	}
}
