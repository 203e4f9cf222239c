/*
 * Invocation handler for a dynamic proxy over a tracer builder interface. It answers setSchemaUrl
 * and setInstrumentationVersion itself, and on build() it asks the proxee for its tracer and wraps
 * that tracer in a DynatraceTracer named by the stored name and version. Every other method falls
 * through to NonDefaultInvocationHandler.invoke. The version is held in a mutable field, so it
 * appears in the InstrumentationLibrary only if setInstrumentationVersion runs before build.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.util.NonDefaultInvocationHandler;
import com.dynatrace.agent.util.Reflection;

import io.opentelemetry.api.trace.Tracer;

import java.lang.reflect.Method;

/**
 * A method call InvocationHandler for a proxied tracer builder. It records the instrumentation
 * version and wraps the tracer built by the proxee into a DynatraceTracer.
 */
final class DynatraceTracerBuilderInvocationHandler extends NonDefaultInvocationHandler {

    private final String instrumentationName;
    /**
     * Remains null until a String version is supplied, and null is then passed into the
     * InstrumentationLibrary built by build.
     */
    private String instrumentationVersion;

    DynatraceTracerBuilderInvocationHandler(Object proxee, String instrumentationName) {
        super(proxee);
        this.instrumentationName = instrumentationName;
    }

    @Override
    public Object invoke(
            Object proxy, Method method, Object[] args) throws Throwable {
        try {
            if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                Logger.logDebugF("opentel   ", "DynatraceTracerBuilderInvocationHandler#invoke method=%s", method.getName());
            }

            // Calls are matched by method name and parameter count rather than by a Method object,
            // so any single-parameter overload with this name takes this branch.
            if (method.getName().equals("setSchemaUrl") && method.getParameterTypes().length == 1) {
                // the schemaUrl is ignored
                return proxy;

            } else if (method.getName().equals("setInstrumentationVersion") && method.getParameterTypes().length == 1) {
                // A non-String argument, including null, is silently ignored and leaves any
                // earlier version in place.
                if (args[0] instanceof String) {
                    setInstrumentationVersion((String) args[0]);
                }
                // Returning the proxy rather than the proxee keeps the following chained calls,
                // including build, routed through this handler.
                return proxy;

            } else if (method.getName().equals("build") && method.getParameterTypes().length == 0) {
                // delegate this one to the proxee
                return build((Tracer) method.invoke(proxee));

            } else {
                return super.invoke(proxy, method, args);
            }
        } catch (Throwable t) {
            // Any throwable, whether from the proxee's build, the super handler or the wrapping,
            // is logged as a warning and then rethrown unchanged.
            OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "caught exception in DynatraceTracerBuilderInvocationHandler#invoke", t);
            throw t;
        }
    }

    public void setInstrumentationVersion(String instrumentationVersion) {
        this.instrumentationVersion = instrumentationVersion;
    }

    /**
     * Each call creates a new DynatraceTracer holding a fresh InstrumentationLibrary with the
     * version current at that moment; nothing is cached between calls.
     */
    public Tracer build(Tracer originalTracer) {
        DynatraceTracer res =
                new DynatraceTracer(originalTracer, new InstrumentationLibrary(instrumentationName, instrumentationVersion));
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "instrumentationName    = " + instrumentationName);
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "instrumentationVersion = " + instrumentationVersion);
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(res));
        }
        return res;
    }
}
