/*
 * Static entry points that forward each call to one shared OpenTelemetryIntrospection instance and
 * guard it. Any Throwable is logged, handed to rethrowIfNecessary, and otherwise turned into a
 * fallback result: the caller's own input, null, or false. Most methods first emit a debug trace
 * when the sensor is in debug mode. GetCurrentContext is the only gated call: it returns the given
 * context unchanged unless the sensor flag, a non-null trace tag, the link insertion area check
 * and beginIntrospection all pass. Each successful beginIntrospection is paired with
 * endIntrospection.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;

import io.opentelemetry.api.trace.Tracer;

@SuppressWarnings("unchecked")
public final class OpenTelemetryIntrospectionWrapper {
    /**
     * The next two initializers read this sensor, so it must stay declared before them.
     */
    private static final Sensor sensor = OpenTelemetrySensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    /**
     * A single instance serves every call from every thread.
     */
    private static final OpenTelemetryIntrospection originalIntrospection = new OpenTelemetryIntrospection();

    /**
     * Throwing keeps the class a static-only holder, even if the constructor is reached through
     * reflection.
     */
    private OpenTelemetryIntrospectionWrapper() {
        // disallow instantiation of wrapper class
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    @IntrospectionCall
    public static Object CreateTracer(Tracer originalTracer, String name, String version) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryIntrospection.class, "CreateTracer", null);
            }

            // The result is passed back as is; the caller sees the introspection's result, not the
            // original tracer.
            Object retVal = originalIntrospection.CreateTracer(originalTracer, name, version);


            return retVal;

        } catch (Throwable ex) {
            utils.logException("OpenTelemetryIntrospection.CreateTracer", null, ex);
            utils.rethrowIfNecessary(ex);
            // When the exception is not rethrown, the caller gets null rather than a tracer.
            return null;
        }
    }

    @IntrospectionCall
    public static Object GetCurrentContext(long sensors, Object traceTag, Object context) {
        // Declared outside the try so that the catch block can log with the tag and the finally
        // block can end introspection on it.
        TraceTag tag = null;

        // The finally block reads this flag, so endIntrospection runs only after a successful
        // beginIntrospection, including when the delegate throws.
        boolean beganIntrospection = false;
        try {
            // A traceTag that is not a TraceTag throws ClassCastException here; the catch block
            // then returns the untouched context.
            tag = (TraceTag)traceTag;
            // Each early return hands back the caller's context as it was, so a filtered-out call
            // changes nothing.
            if (!utils.checkSensorFlag(sensors))
                return context;

            if (tag == null)
                return context;

            if (!utils.checkLinkInsertionArea(tag))
                return context;

            if (!utils.beginIntrospection(tag))
                return context;
            beganIntrospection = true;

            Object retVal = originalIntrospection.GetCurrentContext(tag, context);

            return retVal;

        } catch (Throwable ex) {
            utils.logException("OpenTelemetryIntrospection.GetCurrentContext", tag, ex);
            utils.rethrowIfNecessary(ex);
            // The fallback is the original context, so a failure leaves the caller's context in
            // place.
            return context;

        } finally {
            if (beganIntrospection) tag.endIntrospection();
        }
    }

    @IntrospectionCall
    public static Object CreateContextPropagators(Object contextPropagators) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryIntrospection.class, "CreateContextPropagators", null);
            }

            Object retVal = originalIntrospection.CreateContextPropagators(contextPropagators);


            return retVal;

        } catch (Throwable ex) {
            utils.logException("OpenTelemetryIntrospection.CreateContextPropagators", null, ex);
            utils.rethrowIfNecessary(ex);
            // On failure the original propagators are returned, so the caller keeps the ones it
            // passed in.
            return contextPropagators;
        }
    }

    @IntrospectionCall
    public static Object CreateTracerBuilder(Object originalTracerBuilder, String instrumentationName, Class<?> tracerBuilderInterfaceClazz) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryIntrospection.class, "CreateTracerBuilder", null);
            }

            Object retVal = originalIntrospection.CreateTracerBuilder(originalTracerBuilder, instrumentationName, tracerBuilderInterfaceClazz);


            return retVal;

        } catch (Throwable ex) {
            utils.logException("OpenTelemetryIntrospection.CreateTracerBuilder", null, ex);
            utils.rethrowIfNecessary(ex);
            // On failure the caller gets back its own tracer builder.
            return originalTracerBuilder;
        }
    }

    @IntrospectionCall
    public static boolean ValidateOpenTelemetrySupported(Class<?> scopeClass, Class<?> spanClass, Class<?> spanBuilderClass, Class<?> spanContextClass, Class<?> tracerClass, Class<?> textMapPropagatorClass) {
        try {
            // Unlike the other entry points, this one writes no debug trace before delegating.
            boolean retVal = originalIntrospection.ValidateOpenTelemetrySupported(scopeClass, spanClass, spanBuilderClass, spanContextClass, tracerClass, textMapPropagatorClass);


            return retVal;

        } catch (Throwable ex) {
            utils.logException("OpenTelemetryIntrospection.ValidateOpenTelemetrySupported", null, ex);
            utils.rethrowIfNecessary(ex);
            // A failure counts as unsupported.
            return false;
        }
    }

    @IntrospectionCall
    public static Object ContextMakeCurrent(Object contextO) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, OpenTelemetryIntrospection.class, "ContextMakeCurrent", null);
            }

            Object retVal = originalIntrospection.ContextMakeCurrent(contextO);


            return retVal;

        } catch (Throwable ex) {
            utils.logException("OpenTelemetryIntrospection.ContextMakeCurrent", null, ex);
            utils.rethrowIfNecessary(ex);
            // When the exception is not rethrown, the caller gets null.
            return null;
        }
    }
}
