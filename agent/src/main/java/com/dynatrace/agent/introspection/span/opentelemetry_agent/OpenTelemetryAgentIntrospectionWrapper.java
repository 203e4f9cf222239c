/*
 * Static entry points that guard every call into OpenTelemetryAgentIntrospection. Most wrappers
 * trace the call in debug mode and then delegate. On any Throwable they log it, pass it to
 * utils.rethrowIfNecessary, and otherwise return a fallback, which is usually the caller's own
 * input, so the instrumented code keeps running unchanged. The static initializer must run in
 * order: sensor first, then the prefix read from it, then utils, which needs both.
 * GetCurrentContext differs from the others: before delegating it passes several gates, and it
 * pairs a successful beginIntrospection with endIntrospection in its finally block.
 */
package com.dynatrace.agent.introspection.span.opentelemetry_agent;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;

import java.util.List;

public final class OpenTelemetryAgentIntrospectionWrapper {

    private static final Sensor sensor;
    private static final String LOGGING_PREFIX;
    private static final IntrospectionUtils utils;

    private static final OpenTelemetryAgentIntrospection originalIntrospection;

    static {
        sensor = OpenTelemetrySensor.get();
        LOGGING_PREFIX = sensor.getLoggingPrefix();
        utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

        originalIntrospection = new OpenTelemetryAgentIntrospection();
    }

    // Note: This class should never be instantiated. It only contains static methods.
    private OpenTelemetryAgentIntrospectionWrapper() {
        // Throws so the class can only be used through its static methods.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    // *** INTROSPECTION WRAPPERS FOR API TYPES EXPOSED DIRECTLY *** //

    @IntrospectionCall
    public static Object CreateTracer(Tracer originalTracer, String name, String version) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryAgentIntrospection.class, "CreateTracer", null);
            }
            final Object retVal = originalIntrospection.CreateTracer(originalTracer, name, version);
            return retVal;
        } catch (final Throwable ex) {
            utils.logException("OpenTelemetryAgentIntrospection.CreateTracer", null, ex);
            utils.rethrowIfNecessary(ex);
            // Fallback: hand back the unwrapped tracer, so the application gets a working tracer
            // without the agent's wrapping.
            return originalTracer;
        }
    }

    @IntrospectionCall
    public static Object CreateTracerBuilder(Object originalTracerBuilder, String instrumentationName, Class<?> tracerBuilderInterfaceClazz) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryAgentIntrospection.class, "CreateTracerBuilder", null);
            }
            final Object retVal = originalIntrospection.CreateTracerBuilder(originalTracerBuilder, instrumentationName, tracerBuilderInterfaceClazz);
            return retVal;
        } catch (final Throwable ex) {
            utils.logException("OpenTelemetryAgentIntrospection.CreateTracerBuilder", null, ex);
            utils.rethrowIfNecessary(ex);
            // Fallback: the original builder, untouched.
            return originalTracerBuilder;
        }
    }

    @IntrospectionCall
    public static Object CreateContextPropagators(Object contextPropagators) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryAgentIntrospection.class, "CreateContextPropagators", null);
            }
            final Object retVal = originalIntrospection.CreateContextPropagators(contextPropagators);
            return retVal;
        } catch (final Throwable ex) {
            utils.logException("OpenTelemetryAgentIntrospection.CreateContextPropagators", null, ex);
            utils.rethrowIfNecessary(ex);
            // Fallback: the propagators the caller passed in.
            return contextPropagators;
        }
    }

    /**
     * This wrapper has no debug trace. On failure it returns false, so an error reports the
     * OpenTelemetry version as unsupported.
     */
    @IntrospectionCall
    public static boolean ValidateOpenTelemetrySupported(final Class<?> scopeClass,
                                                         final Class<?> spanClass,
                                                         final Class<?> spanBuilderClass,
                                                         final Class<?> spanContextClass,
                                                         final Class<?> tracerClass,
                                                         final Class<?> textMapPropagatorClass) {
        try {
            final boolean retVal = originalIntrospection.ValidateOpenTelemetrySupported(scopeClass,
                                                                                        spanClass,
                                                                                        spanBuilderClass,
                                                                                        spanContextClass,
                                                                                        tracerClass,
                                                                                        textMapPropagatorClass);
            return retVal;
        } catch (final Throwable ex) {
            utils.logException("OpenTelemetryAgentIntrospection.ValidateOpenTelemetrySupported", null, ex);
            utils.rethrowIfNecessary(ex);
            return false;
        }
    }

    @IntrospectionCall
    public static List<String> ExcludeOneAgentPackage(String propertyName, List<String> propertyList) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryAgentIntrospection.class, "ExcludeOneAgentPackage", null);
            }
            final List<String> retVal = originalIntrospection.ExcludeOneAgentPackage(propertyName, propertyList);
            return retVal;
        } catch (final Throwable ex) {
            utils.logException("OpenTelemetryAgentIntrospection.ExcludeOneAgentPackage", null, ex);
            utils.rethrowIfNecessary(ex);
            // Fallback: the caller's unmodified list. Because of this, a failure never adds the
            // exclusion pattern.
            return propertyList;
        }
    }

    /**
     * The trace tag arrives as Object. It is cast inside the try, so a ClassCastException is
     * caught and the caller's context is returned. Every early return below also gives back the
     * unchanged context: when the sensor flag check fails, when there is no tag, when the tag is
     * outside a link insertion area, or when beginIntrospection refuses.
     */
    @IntrospectionCall
    public static Object GetCurrentContext(long sensors, Object traceTag, Object context) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (!utils.checkSensorFlag(sensors)) {
                return context;
            }
            if (tag == null) {
                return context;
            }
            if (!utils.checkLinkInsertionArea(tag)) {
                return context;
            }
            if (!utils.beginIntrospection(tag)) {
                return context;
            }
            // Set only after beginIntrospection succeeded and only when tag is non-null. The
            // finally block therefore calls endIntrospection exactly for the calls that began one.
            beganIntrospection = true;
            final Object retVal = originalIntrospection.GetCurrentContext(tag, context);
            return retVal;
        } catch (final Throwable ex) {
            utils.logException("OpenTelemetryAgentIntrospection.GetCurrentContext", tag, ex);
            utils.rethrowIfNecessary(ex);
            return context;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    @IntrospectionCall
    public static Object ContextMakeCurrent(Object context) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryAgentIntrospection.class, "ContextMakeCurrent", null);
            }
            final Object retVal = originalIntrospection.ContextMakeCurrent(context);
            return retVal;
        } catch (final Throwable ex) {
            utils.logException("OpenTelemetryAgentIntrospection.ContextMakeCurrent", null, ex);
            utils.rethrowIfNecessary(ex);
            // Unlike the other wrappers, this fallback is null rather than the input.
            return null;
        }
    }

}
