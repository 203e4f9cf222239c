/*
 * Exposes static entry points that forward to one shared ReactorThreadingIntrospection instance.
 * Each call is traced when the threading sensor is in debug mode. Any Throwable is logged and then
 * passed to utils.rethrowIfNecessary. Because every call goes through the same instance, its
 * per-interface validation cache lasts across calls.
 */
package com.dynatrace.agent.introspection.reactor3;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.threading.ThreadingSensor;

/**
 * ReactorThreadingIntrospectionWrapper
 * <p>
 * Delegates to ReactorThreadingIntrospection and logs any failures.
 */
public final class ReactorThreadingIntrospectionWrapper {

    /**
     * Must stay declared above LOGGING_PREFIX and utils, because their static initializers read it
     * and Java rejects forward references to static fields.
     */
    private static final Sensor sensor = ThreadingSensor.get();

    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * The single delegate used by both entry points, so results cached while validating interfaces
     * are reused.
     */
    private static final ReactorThreadingIntrospection originalIntrospection = new ReactorThreadingIntrospection();

    private ReactorThreadingIntrospectionWrapper() {
        // The class holds only static entry points, so creating an instance is treated as an
        // error.
        throw new RuntimeException(
                "The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static boolean ValidateReactorCoreSupported(Class<?> coreSubscriberClass) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ReactorThreadingIntrospection.class, "ValidateReactorCoreSupported", null);
            }

            boolean retVal = originalIntrospection.ValidateReactorCoreSupported(coreSubscriberClass);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("ReactorThreadingIntrospection.ValidateReactorCoreSupported", null, ex);
            utils.rethrowIfNecessary(ex);
            // Reached only when rethrowIfNecessary returns normally, so an exception during
            // validation reports the interface as unsupported.
            return false;
        }
    }

    @IntrospectionCall
    public static void HooksResetOnEachOperatorExit() {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, ReactorThreadingIntrospection.class, "HooksResetOnEachOperatorExit", null);
            }

            originalIntrospection.HooksResetOnEachOperatorExit();
        } catch (Throwable ex) {
            utils.logException("ReactorThreadingIntrospection.HooksResetOnEachOperatorExit", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }
}
