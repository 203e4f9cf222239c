/*
 * Static entry point for call counting that hands each call to one shared CallCounterIntrospection
 * instance. When the sensor is in debug mode, each Count call first traces itself. Any Throwable
 * from the delegate is logged through IntrospectionUtils and passed to rethrowIfNecessary.
 */
package com.dynatrace.agent.introspection.casp.callcounter;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class CallCounterIntrospectionWrapper {
    /**
     * Static initializers run in textual order, and the logging prefix and utils below both read
     * this sensor, so it must be declared first.
     */
    private static final Sensor sensor = CallCounterSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final CallCounterIntrospection originalIntrospection = new CallCounterIntrospection();

    /**
     * Throws so that no instance can ever be created, even through reflection; callers use only
     * the static Count.
     */
    private CallCounterIntrospectionWrapper() {
        throw new RuntimeException(
            "The constructor of generated Introspection Wrapper classes should never be called.");
    }


@IntrospectionCall
public static boolean Count(final long methodId, final String className, final String methodName) {
    try {
        if (sensor.isDebug()) {
            Logger.traceMethodCall(sensor, CallCounterIntrospection.class, "Count", null);
        }
        final boolean retVal = originalIntrospection.Count(methodId, className, methodName);
        return retVal;
    } catch (final Throwable ex) {
        utils.logException("CallCounterIntrospection.Count", null, ex);
        utils.rethrowIfNecessary(ex);
        // Reached only when rethrowIfNecessary did not throw; the swallowed error then yields
        // false to the caller.
        return false;
    }
}

}
