/*
 * Static entry point that forwards Main to one shared GraalNativeCoreIntrospection instance. It
 * traces the call when the sensor is in debug mode and hands any Throwable to the introspection
 * utils to log and possibly rethrow.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class GraalNativeCoreIntrospectionWrapper {
	/**
	 * The static fields are initialized in declaration order: the logging prefix and the utils
	 * depend on the sensor above them.
	 */
	private static final Sensor sensor = AgentCoreSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final GraalNativeCoreIntrospection originalIntrospection = new GraalNativeCoreIntrospection();

	/**
	 * Throws so that the class is used only through its static method.
	 */
	private GraalNativeCoreIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static void Main() {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, GraalNativeCoreIntrospection.class, "Main", null);
            }

            originalIntrospection.Main();
        } catch (Throwable ex) {
            utils.logException("GraalNativeCoreIntrospection.Main", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }
}
