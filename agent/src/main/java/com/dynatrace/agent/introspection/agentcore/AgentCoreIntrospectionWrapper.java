/*
 * Exposes each agent core introspection call as a static method that forwards to one shared
 * AgentCoreIntrospection instance. Every forwarding call runs inside a catch of Throwable that
 * logs the failure under the introspection method's name. It then lets the helper decide whether
 * to rethrow. When the helper does not rethrow, the method returns a fallback value so the
 * instrumented caller can carry on. The three propagator calls also write a method trace first
 * when the core sensor's debug flag is on.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

/**
 * Static wrapper class for the introspection calls of AgentCoreIntrospection.
 * Exceptions are logged and only rethrown if necessary.
 */
public final class AgentCoreIntrospectionWrapper {

    /**
     * Only the static members are meant to be used; any attempt to create an instance fails at
     * once.
     */
    private AgentCoreIntrospectionWrapper() {
        throw new RuntimeException(
            "The constructor of generated Introspection Wrapper classes should never be called."
        );
    }

    /**
     * Static initializers run top to bottom, so the sensor must be assigned before the logging
     * prefix and the utilities, which both read from it.
     */
    private static final Sensor sensor = AgentCoreSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

    private static final IntrospectionUtils utils = new IntrospectionUtils(
        sensor,
        LOGGING_PREFIX
    );

    /**
     * A single introspection object serves every call from every thread; the state it keeps lives
     * in static fields of that class.
     */
    private static final AgentCoreIntrospection originalIntrospection =
        new AgentCoreIntrospection();

    @IntrospectionCall
    public static Object GetArgumentOrDummyForAdditionalAgentClass(
        Object arg,
        String className
    ) {
        try {
            Object retVal = originalIntrospection.GetArgumentOrDummyForAdditionalAgentClass(
                arg,
                className
            );
            return retVal;
        } catch (Throwable ex) {
            utils.logException(
                "AgentCoreIntrospection.GetArgumentOrDummyForAdditionalAgentClass",
                null,
                ex
            );
            utils.rethrowIfNecessary(ex);
            // Reached only when the exception is not rethrown; null is also what the call returns
            // for a null argument outside the Dynatrace servlet class prefixes.
            return null;
        }
    }

    @IntrospectionCall
    public static void VerifyErrorEvent(Throwable throwable) {
        try {
            originalIntrospection.VerifyErrorEvent(throwable);
        } catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.VerifyErrorEvent", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void ClassCastExceptionEvent(Exception exception, String message) {
        try {
            originalIntrospection.ClassCastExceptionEvent(exception, message);
        } catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.ClassCastExceptionEvent", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void CreateMBeanServerExit() {
        try {
            originalIntrospection.CreateMBeanServerExit();
        } catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.CreateMBeanServerExit", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void UncaughtExceptionEnter(Thread thread, Throwable throwable) {
        try {
            originalIntrospection.UncaughtExceptionEnter(thread, throwable);
        } catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.UncaughtExceptionEnter", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void UncaughtExceptionExit(Thread thread) {
        try {
            originalIntrospection.UncaughtExceptionExit(thread);
        } catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.UncaughtExceptionExit", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void RuntimeExitEnter() {
        try {
            originalIntrospection.RuntimeExitEnter();
        }  catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.RuntimeExitEnter", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void ClassLoaderFinalize() {
        try {
            originalIntrospection.ClassLoaderFinalize();
        }  catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.ClassLoaderFinalize", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static String[] filterAgentPackages(String[] packages) {
        try {
            // A null array is logged as a failed null check and handed back unchanged, because the
            // filter loop would dereference it.
            if (packages == null) {
                utils.logFailedNullCheck("packages");
                return packages;
            }
            String[] retVal = originalIntrospection.filterAgentPackages(packages);
            return retVal;
        }  catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.filterAgentPackages", null, ex);
            utils.rethrowIfNecessary(ex);
            // The input array is returned on failure. The filter may already have shifted entries
            // toward the front inside it, so its contents need not match what was passed in.
            return packages;
        }
    }

    @IntrospectionCall
    public static byte[] TransformAnonymousClass(Class<?> hostClass, byte[] data, Object[] cpPatches) {
        try {
            byte[] retVal = originalIntrospection.TransformAnonymousClass(hostClass,  data, cpPatches);
            return retVal;
        }  catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.TransformAnonymousClass", null, ex);
            utils.rethrowIfNecessary(ex);
            // Falling back to the untransformed bytes lets class definition go on without the
            // agent's changes.
            return data;
        }
    }


    @IntrospectionCall
    public static void TextMapPropagatorInject() {
        try {
            // The trace is written before delegating, so it appears even when the delegated call
            // fails.
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AgentCoreIntrospection.class, "TextMapPropagatorInject", null);
            }
            originalIntrospection.TextMapPropagatorInject();
        } catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.TextMapPropagatorInject", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void W3CTraceContextPropagatorInjectEnter() {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AgentCoreIntrospection.class, "W3CTraceContextPropagatorInjectEnter", null);
            }
            originalIntrospection.W3CTraceContextPropagatorInjectEnter();
        } catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.W3CTraceContextPropagatorInjectEnter", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void W3CTraceContextPropagatorInjectExit() {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, AgentCoreIntrospection.class, "W3CTraceContextPropagatorInjectExit", null);
            }
            originalIntrospection.W3CTraceContextPropagatorInjectExit();
        } catch (Throwable ex) {
            utils.logException("AgentCoreIntrospection.W3CTraceContextPropagatorInjectExit", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }
}
