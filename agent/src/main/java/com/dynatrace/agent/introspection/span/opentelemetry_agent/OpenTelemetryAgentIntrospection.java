/*
 * Forwards each OpenTelemetry hook to one OpenTelemetryIntrospection delegate, which the static
 * initializer creates once and every instance of this class shares. The delegate's results come
 * back as Object, so callers don't need the wrapped types at compile time. ExcludeOneAgentPackage
 * is the exception: it goes to OpenTelemetryAgentUtils instead of the delegate. ContextMakeCurrent
 * narrows its untyped argument to the shaded Context before forwarding. The wrapper class in this
 * package creates a single instance and routes all of its static calls through it.
 */
package com.dynatrace.agent.introspection.span.opentelemetry_agent;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.shaded.opentelemetry.OpenTelemetryIntrospection;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;

import java.util.List;

public final class OpenTelemetryAgentIntrospection {

    /**
     * Static, so the delegate is built once per class load and shared by every instance, including
     * the one the wrapper holds.
     */
    private final static OpenTelemetryIntrospection openTelemetryIntrospection;

    static {
        openTelemetryIntrospection = new OpenTelemetryIntrospection();
    }

    public Object CreateTracer(Tracer originalTracer, String name, String version) {
        return openTelemetryIntrospection.CreateTracer(originalTracer, name, version);
    }

    public Object CreateTracerBuilder(Object originalTracerBuilder, String instrumentationName, Class<?> tracerBuilderInterfaceClazz) {
        return openTelemetryIntrospection.CreateTracerBuilder(originalTracerBuilder, instrumentationName, tracerBuilderInterfaceClazz);
    }

    public Object CreateContextPropagators(Object contextPropagators) {
        return openTelemetryIntrospection.CreateContextPropagators(contextPropagators);
    }

    public boolean ValidateOpenTelemetrySupported(final Class<?> scopeClass,
                                                  final Class<?> spanClass,
                                                  final Class<?> spanBuilderClass,
                                                  final Class<?> spanContextClass,
                                                  final Class<?> tracerClass,
                                                  final Class<?> textMapPropagatorClass) {
        return openTelemetryIntrospection.ValidateOpenTelemetrySupported(scopeClass,
                                                                         spanClass,
                                                                         spanBuilderClass,
                                                                         spanContextClass,
                                                                         tracerClass,
                                                                         textMapPropagatorClass);
    }

    public List<String> ExcludeOneAgentPackage(String propertyName, List<String> propertyList) {
        // This is the only method here that skips the shared delegate and calls the static utility
        // directly.
        return OpenTelemetryAgentUtils.excludeOneAgentPackage(propertyName, propertyList);
    }

    public Object GetCurrentContext(TraceTag tag, Object context) {
        return openTelemetryIntrospection.GetCurrentContext(tag, context);
    }

    public Object ContextMakeCurrent(Object context) {
        // The cast throws ClassCastException when the argument is not a shaded Context. The
        // wrapper catches it and returns null.
        return openTelemetryIntrospection.ContextMakeCurrent((Context) context);
    }

}
