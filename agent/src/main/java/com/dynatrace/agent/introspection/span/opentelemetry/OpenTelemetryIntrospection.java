/*
 * Entry points that receive OpenTelemetry objects and return agent versions of them. They wrap
 * tracers and tracer builders in Dynatrace types, and they rebuild ContextPropagators so the
 * result always ends with a DynatraceTextMapPropagator around W3C trace context. They add a span
 * standing for the active PurePath sub-path to a Context, and they activate a DynatraceSpan when
 * its Context is made current. Dynatrace implementation classes are validated against given
 * interface classes, and the result is cached per interface. Several methods take Object and cast
 * it, so callers must pass the expected OpenTelemetry types or get a ClassCastException.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.ContextStorage;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.context.propagation.TextMapPropagator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** Provide some basic OpenTelemetry introspection capabilities. */
public final class OpenTelemetryIntrospection {

    /**
     * Each call with a tracer that is not already wrapped creates a new DynatraceTracer; nothing
     * is cached, so passing the same tracer twice yields two distinct wrappers.
     */
    public Object CreateTracer(
            Tracer originalTracer, String name, String version) {
        if (originalTracer instanceof DynatraceTracer) {
            // original tracer is already wrapped by DT - no need to wrap it again
            if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                Logger.logDebug("opentel   ", Logger.Padding.INFO,
                        "original tracer is already a DynatraceTracer: result = " +
                                Reflection.getSimpleObjectId(originalTracer));
            }
            return originalTracer;
        }

        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "originalTracer: " + Reflection.getSimpleObjectId(originalTracer));
        }
        DynatraceTracer res =
                new DynatraceTracer(originalTracer, new InstrumentationLibrary(name, version));
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(res));
        }
        return res;
    }

    /**
     * The argument is cast to Context; the debug trace fires only when both debug flags are set
     * and the result differs from the root context.
     */
    public Object GetCurrentContext(TraceTag tag, Object context) {
        Context result = getCurrentContextImpl(tag, (Context) context);

        if (DebugFlags.debugOpenTelemetryIntrospectionJava
                && result != Context.root()
                && DebugFlags.debugOpenTelemetryIntrospectionGetCurrentContextJava) {
            Logger.traceMethodCall(OpenTelemetrySensor.get(), OpenTelemetryIntrospection.class, "GetCurrentContext", tag);
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + result);
        }
        return result;
    }

    private Context getCurrentContextImpl(TraceTag tag, Context context) {
        // A non-root context that already carries a span is returned unchanged, so enrichment
        // happens only for contexts without a span.
        if (context != Context.root() && Span.fromContextOrNull(context) != null) {
            return context;
        }

        // Enrichment needs three things: the option not disabled, a non-null tag, and a started
        // sub-path. If any is missing, the context comes back as given.
        if (!AgentOptions.optionDisableOpenTelemetryPurePathRepresentingSpanJava && tag != null
            && tag.isSubPathStarted()) {
            // Enrich the context with a span representing the current PurePath sub-path.
            final SubPathReference subPathRef = tag.subPath.getSubPathRef();
            final Map<String, Object> contextMap = subPathRef.getContextMap();
            // The key combines the context's hash code with the node tree position of the sub-path.
            final String key = context.hashCode() + "-" + subPathRef.getNodeTreePosition();
            // computeIfAbsent stores the enriched context in the sub-path's context map. Repeated
            // calls for the same key return the identical Context object instead of building a new
            // composite each time. The composite pairs Span.current(), the thread's current span
            // rather than a span from the given context, with the PurePath-representing span.
            final Context enrichedContext = (Context) contextMap.computeIfAbsent(key,
                    k -> context.with(new DynatraceCompositeSpan(Span.current(),
                            new PurePathRepresentingImmutableSpan(subPathRef))));
            return enrichedContext;
        }
        return context;
    }

    /**
     * Flattens the original propagators, drops the ones the agent replaces or ignores, then
     * appends the agent's own, and returns the result as a single composite.
     */
    public Object CreateContextPropagators(Object contextPropagators) {
        final List<TextMapPropagator> originalTextMapPropagators =
                extractOriginalTextMapPropagators((ContextPropagators) contextPropagators);

        final List<TextMapPropagator> newTextMapPropagators = new ArrayList<>();
        boolean addW3CBaggagePropagatorJava = !AgentOptions.optionDontAddW3CBaggagePropagatorJava;

        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "original TextMapPropagators:");
        }
        for (TextMapPropagator originalTextMapPropagator : originalTextMapPropagators) {
            final Class<?> c = originalTextMapPropagator.getClass();
            if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                Logger.logDebug("opentel   ", Logger.Padding.INFO, "  " + c.getName());
            }

            // Skip rules: the baggage propagator is dropped only when a fresh one will be
            // appended, and W3C trace context is dropped only when the remove option is set. Any
            // existing DynatraceTextMapPropagator is dropped because a new one is always appended,
            // and no-op propagators are recognised by class-name suffix. For example, originals
            // [W3CTraceContext, W3CBaggage, X] with default options give [W3CTraceContext, X,
            // W3CBaggage, DynatraceTextMapPropagator].
            if ((c == W3CBaggagePropagator.class && addW3CBaggagePropagatorJava) ||
                (AgentOptions.optionRemoveW3CTraceContextPropagatorJava && c == W3CTraceContextPropagator.class) ||
                c == DynatraceTextMapPropagator.class ||
                c.getName().endsWith("NoopTextMapPropagator")) {
                // skip
            } else {
                newTextMapPropagators.add(originalTextMapPropagator);
            }
        }

        // Kept originals come first, then baggage, so the composite runs them in that order.
        if (addW3CBaggagePropagatorJava) {
            newTextMapPropagators.add(W3CBaggagePropagator.getInstance());
        }
        // Appended unconditionally and last, wrapping W3C trace context even when the original W3C
        // propagator was removed above.
        newTextMapPropagators.add(
                new DynatraceTextMapPropagator(W3CTraceContextPropagator.getInstance()));

        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "Create composite TextMapPropagator using:");
            for (TextMapPropagator textMapPropagator : newTextMapPropagators) {
                Logger.logDebug("opentel   ", Logger.Padding.INFO, "  " + textMapPropagator.getClass().getName());
            }
        }

        return ContextPropagators.create(TextMapPropagator.composite(newTextMapPropagators));
    }

    /** Extracts TextMapPropagators from a ContextPropagators. */
    private List<TextMapPropagator> extractOriginalTextMapPropagators(ContextPropagators contextPropagators) {
        // Unwraps only one level: a MultiTextMapPropagator's delegate array is read reflectively,
        // nested multi-propagators are not expanded further, and null entries are skipped. A null
        // getTextMapPropagator result gives an empty list. Any throwable that rethrowIfNecessary
        // lets through is logged and turns into an empty list. CreateContextPropagators then keeps
        // none of the originals.
        try {
            List<TextMapPropagator> result = new ArrayList<>();

            TextMapPropagator textMapPropagator = contextPropagators.getTextMapPropagator();
            if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                Logger.logDebug("opentel   ", Logger.Padding.INFO,
                        "original TextMapPropagator: " + Reflection.getSimpleObjectId(textMapPropagator));
            }
            if (textMapPropagator != null) {
                // Multi-propagators are recognised by class-name suffix rather than by type.
                if (textMapPropagator.getClass().getName().endsWith("MultiTextMapPropagator")) {
                    ReflectiveInvoker reflectiveInvoker = OpenTelemetrySensor.get().getReflectiveInvoker();
                    // try to extract delegate propagators
                    TextMapPropagator[] delegatePropagators =
                            reflectiveInvoker.getField(TextMapPropagator[].class,
                                                       textMapPropagator,
                                                       "textPropagators").get();
                    // The second field name is tried only when the first lookup yields null; if
                    // both yield null, no originals are kept and only debug output lists the
                    // declared fields.
                    if (delegatePropagators == null) {
                        delegatePropagators =
                                reflectiveInvoker.getField(TextMapPropagator[].class,
                                        textMapPropagator,
                                        "textMapPropagators").get();
                    }

                    if (delegatePropagators != null) {
                        for (TextMapPropagator delegatePropagator : delegatePropagators) {
                            if (delegatePropagator != null) {
                                result.add(delegatePropagator);
                            }
                        }
                    } else {
                        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                            final Field[] fields = textMapPropagator.getClass().getDeclaredFields();
                            Logger.logDebug("opentel   ", Logger.Padding.INFO,
                                    "failed to extract delegate propagators: "
                                            + "couldn't find field 'textPropagators' or 'textMapPropagators': "
                                            + "declared fields are " + Arrays.toString(fields));
                        }
                    }
                } else {
                    result.add(textMapPropagator);
                }
            }
            return result;
        } catch (Throwable t) {
            IntrospectionBase.rethrowIfNecessary(t);
            OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", t);
            return Collections.emptyList();
        }
    }

    /**
     * The proxy implements only the given interface and is defined in that interface's class
     * loader. The handler keeps the original builder as its proxee, so a tracer is built only when
     * the proxy's build is called.
     */
    public Object CreateTracerBuilder(
        Object originalTracerBuilder,
        String instrumentationName, Class<?> tracerBuilderInterfaceClazz) {
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "instrumentationName = \"" +
                                  instrumentationName +
                                  "\", fallback = " +
                                  Reflection.getSimpleObjectId(originalTracerBuilder));
        }

        return Proxy.newProxyInstance(
                tracerBuilderInterfaceClazz.getClassLoader(),
                new Class<?>[] {tracerBuilderInterfaceClazz},
                new DynatraceTracerBuilderInvocationHandler(originalTracerBuilder, instrumentationName));
    }

    /**
     * ValidateOpenTelemetrySupported checks whether the Dynatrace implementations match the given
     * OpenTelemetry interface classes.
     *
     * @param scopeClass - the OpenTelemetry interface "Scope"
     * @param spanClass - the OpenTelemetry interface "Span"
     * @param spanBuilderClass - the OpenTelemetry interface "SpanBuilder"
     * @param spanContextClass - the OpenTelemetry interface "SpanContext"
     * @param tracerClass - the OpenTelemetry interface "Tracer"
     * @param textMapPropagatorClass - the OpenTelemetry interface "TextMapPropagator"
     * @return true if all Dynatrace implementations are valid for the given interfaces. Else
     *     returns false.
     */
    public boolean ValidateOpenTelemetrySupported(
            Class<?> scopeClass,
            Class<?> spanClass,
            Class<?> spanBuilderClass,
            Class<?> spanContextClass,
            Class<?> tracerClass,
            Class<?> textMapPropagatorClass) {
        // The && chain stops at the first failing pair, so later interfaces are neither validated
        // nor cached in that call.
        return isDynatraceImplementationValid(DynatraceTracer.class, tracerClass)
                && isDynatraceImplementationValid(DynatraceScope.class, scopeClass)
                && isDynatraceImplementationValid(DynatraceSpan.class, spanClass)
                && isDynatraceImplementationValid(DynatraceSpanBuilder.class, spanBuilderClass)
                && isDynatraceImplementationValid(DynatraceSpanContext.class, spanContextClass)
                && isDynatraceImplementationValid(
                        DynatraceTextMapPropagator.class, textMapPropagatorClass);
    }

    /**
     * A {@link ClassValue} which maps an interface to an {@link AtomicReference} holding the cached
     * validation result. The AtomicReference holds an empty Optional until a validation has been
     * done for the given interface.
     */
    private static class OpenTelemetryValidationClassValue
            extends ClassValue<AtomicReference<Optional<Boolean>>> {
        /**
         * ClassValue calls this at most once per class under normal use, so each interface starts
         * with an empty Optional, meaning not yet validated.
         */
        @Override
        protected AtomicReference<Optional<Boolean>> computeValue(Class<?> type) {
            return new AtomicReference<>(Optional.empty());
        }
    }

    /**
     * An instance field, so each OpenTelemetryIntrospection instance keeps its own validation
     * cache.
     */
    private final OpenTelemetryValidationClassValue cacheInterfaceValidation = new OpenTelemetryValidationClassValue();

    /**
     * The cache is keyed by interface only. If the same interface class is checked against two
     * implementations, the result of the first check is reused for the second. Two threads may
     * both validate before either stores a result.
     */
    private boolean isDynatraceImplementationValid(Class<?> implementation, Class<?> iface) {
        final AtomicReference<Optional<Boolean>> ifaceReference =
                cacheInterfaceValidation.get(iface);
        final Optional<Boolean> cachedResult = ifaceReference.get();
        if (cachedResult.isPresent()) {
            return cachedResult.get();
        }
        try {
            // Any throwable from validation, not only a validation failure, is recorded as false
            // and never retried.
            ClassUtils.validate(implementation, iface);
            // validation wasn't done before and succeeded
            ifaceReference.set(Optional.of(true));
            return true;
        } catch (Throwable t) {
            if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                Logger.logDebug("opentel   ", Logger.Padding.ABORT, String.format(
                        "Failed to validate implementation '%s' of interface '%s': %s", implementation, iface, t)
                );
            }
            // validation wasn't done before and failed
            ifaceReference.set(Optional.of(false));
            return false;
        }
    }

    /**
     * The argument is cast to Context. A composite span is reduced to its Dynatrace part, so
     * activation follows the agent span and not the wrapped one.
     */
    public Object ContextMakeCurrent(Object contextO) {
        Context context = (Context) contextO;

        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "context = " + context);
        }
        Span span = Span.fromContextOrNull(context);
        if (span instanceof DynatraceCompositeSpan) {
            final DynatraceCompositeSpan dcs = (DynatraceCompositeSpan) span;
            return makeCurrent(dcs.getDynatraceSpan(), context);
        } else {
            return makeCurrent(span, context);
        }
    }

    private static Object makeCurrent(Span span, Context context) {
        // Returns null for any span that is not a DynatraceSpan, including a context without a
        // span, and attaches nothing to ContextStorage.
        if (!(span instanceof DynatraceSpan)) {
            return null;
        }

        final DynatraceSpan dynatraceSpan = (DynatraceSpan) span;
        // A Dynatrace span without a sub-path needs no activation; its context is only attached to
        // ContextStorage.
        if (!dynatraceSpan.hasSubPath()) {
            return ContextStorage.get().attach(context);
        }

        // The previous sub-path state is read before tryActivate receives the tag, so the scope
        // holds the values from before activation.
        final TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
        SpanSubPath previousSpanSubPath = traceTag.subPath.activeSpanSubPath;
        SubPathReference previousSubPathReference = traceTag.subPath.getSubPathRef();
        boolean hasActivatedSpanNode = dynatraceSpan.tryActivate(traceTag);
        // When no span node was activated, clearing both references tells the scope there is
        // nothing to restore on close.
        if (!hasActivatedSpanNode) {
            // no span to restore when the scope gets closed
            previousSpanSubPath = null;
            previousSubPathReference = null;
        }

        // Attaching happens after activation. The DynatraceScope wraps the ContextStorage scope
        // together with the span and restore data, so closing it can both detach the context and
        // restore the previous sub-path.
        Scope scope = ContextStorage.get().attach(context);
        final DynatraceScope result = new DynatraceScope(
                scope,
                dynatraceSpan,
                hasActivatedSpanNode,
                previousSpanSubPath,
                previousSubPathReference);
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
        }
        return result;
    }
}
