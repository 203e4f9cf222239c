/*
 * Holds the entry points through which the agent swaps in its own OpenTelemetry objects. Tracers
 * are wrapped in DynatraceTracer and tracer builders in a proxy. Context propagators are rebuilt
 * with a Dynatrace propagator appended, and contexts with a started sub path are enriched with a
 * span representing it. ValidateOpenTelemetrySupported checks the Dynatrace classes against the
 * given interfaces and caches each result per interface. ContextMakeCurrent attaches a context
 * and, for Dynatrace spans with a sub path, activates the span node and returns a DynatraceScope
 * holding the previous sub path state.
 */
package com.dynatrace.agent.shaded.opentelemetry;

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

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.ContextStorage;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.TextMapPropagator;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class OpenTelemetryIntrospection {

	public Object CreateTracer(final Tracer originalTracer, final String name, final String version) {
		// A tracer that is already a DynatraceTracer is returned unchanged, so repeated calls
		// never nest wrappers.
		if (originalTracer instanceof DynatraceTracer) {
			if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "original tracer is already a DynatraceTracer: result = " + Reflection.getSimpleObjectId(originalTracer));
			}
			return originalTracer;
		}

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "originalTracer: " + Reflection.getSimpleObjectId(originalTracer));
		}

		final DynatraceTracer res = new DynatraceTracer(originalTracer, new InstrumentationLibrary(name, version));

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(res));
		}

		return res;
	}

	/**
	 * Parameters are typed Object, so a context that is not a Context fails the cast here with
	 * ClassCastException.
	 */
	public Object GetCurrentContext(final TraceTag tag, final Object context) {
		final Context result = getCurrentContextImpl(tag, (Context) context);

		// Logs only when the result is not the root context and both debug flags are set. A
		// non-root context returned unchanged is logged too.
		if (DebugFlags.debugOpenTelemetryIntrospectionJava
					&& result != Context.root()
					&& DebugFlags.debugOpenTelemetryIntrospectionGetCurrentContextJava) {
			Logger.traceMethodCall(OpenTelemetrySensor.get(), OpenTelemetryIntrospection.class,"GetCurrentContext", tag);
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + result);
		}

		return result;
	}

	/**
	 * Each early check returns the given context untouched. A new context is built only when the
	 * option allows it, a tag with a started sub path exists, and the context carries no span.
	 */
	private Context getCurrentContextImpl(TraceTag tag, Context context) {
		// Disabled
		if (AgentOptions.optionDisableOpenTelemetryPurePathRepresentingSpanJava) {
			return context;
		}

		// No tag
		if (tag == null) {
			return context;
		}
		// sub path is not activated
		if (tag.isSubPathStarted() == false) {
			return context;
		}
		// The context already carries a span
		if (context != Context.root() && Span.fromContextOrNull(context) != null) {
			return context;
		}

		SubPathReference subPathRef = tag.subPath.getSubPathRef();

		final Map<String,Object> contextMap = subPathRef.getContextMap();

		// The key joins the context hash code and the sub path's node tree position: hash 12345
		// gives "12345-" followed by the position. Repeated calls with the same context at the
		// same node therefore reuse one enriched context from the sub path's map.
		final String key = String.valueOf(context.hashCode()) + "-" + subPathRef.getNodeTreePosition();

		// The composite pairs Span.current(), the currently active span rather than one taken from
		// the given context, with an immutable span for the sub path.
		final Context enrichedContext = (Context) contextMap.computeIfAbsent(key,
			k -> context.with(new DynatraceCompositeSpan(Span.current(), new PurePathRepresentingImmutableSpan(subPathRef))));

		return enrichedContext;
	}

	/**
	 * Works in this order: flatten and filter the original propagators, append the W3C baggage
	 * propagator unless that is disabled, and append the Dynatrace propagator last. All of them
	 * are combined into one composite.
	 */
	public Object CreateContextPropagators(final Object contextPropagators) {
		final List<TextMapPropagator> originalTextMapPropagators = extractOriginalTextMapPropagators((ContextPropagators) contextPropagators);
		final List<TextMapPropagator> newTextMapPropagators = new ArrayList<>();

		final boolean addW3CBaggagePropagatorJava = !AgentOptions.optionDontAddW3CBaggagePropagatorJava;

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "original TextMapPropagators:");
		}

		for (final TextMapPropagator originalTextMapPropagator : originalTextMapPropagators) {
			final Class<?> c = originalTextMapPropagator.getClass();

			if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "  " + c.getName());
			}

			// A baggage propagator is dropped when it will be re-added below, which avoids a
			// duplicate. W3C trace context is dropped only when its removal option is set.
			// Existing Dynatrace and Noop-named propagators are always dropped, so repeated calls
			// do not stack. With defaults, [W3CTraceContext, W3CBaggage] becomes [W3CTraceContext,
			// W3CBaggage, Dynatrace].
			if ((c != W3CBaggagePropagator.class || addW3CBaggagePropagatorJava == false)
					&& (AgentOptions.optionRemoveW3CTraceContextPropagatorJava == false || c != W3CTraceContextPropagator.class)
					&& (c != DynatraceTextMapPropagator.class)
					&& (!c.getName().endsWith("NoopTextMapPropagator"))) {
				newTextMapPropagators.add(originalTextMapPropagator);
			}
		}
		
		if (addW3CBaggagePropagatorJava) {
			newTextMapPropagators.add(W3CBaggagePropagator.getInstance());
		}
		// The Dynatrace propagator wraps the W3C trace context propagator instance and is appended
		// whatever the options.
		newTextMapPropagators.add(new DynatraceTextMapPropagator(W3CTraceContextPropagator.getInstance()));
		
		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "Create composite TextMapPropagator using:");
			for (final TextMapPropagator textMapPropagator : newTextMapPropagators) {
				Logger.logDebug("opentel   ", Logger.Padding.INFO, "  " + textMapPropagator.getClass().getName());
			}
		}

		return ContextPropagators.create(TextMapPropagator.composite(newTextMapPropagators));
	}
	
	/**
	 * Returns the top-level propagator as a one-item list, or, when its class name ends with
	 * MultiTextMapPropagator, the non-null entries of its delegate array read by reflection. A
	 * null propagator yields an empty list. Any failure also yields an empty list, so the caller
	 * keeps only the propagators it appends itself.
	 */
	private List<TextMapPropagator> extractOriginalTextMapPropagators(final ContextPropagators contextPropagators) {
		try {

		    final List<TextMapPropagator> result = new ArrayList<>();
		
		    final TextMapPropagator textMapPropagator = contextPropagators.getTextMapPropagator();
		
		    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "original TextMapPropagator: " + Reflection.getSimpleObjectId(textMapPropagator));
		    }
		
		    if (textMapPropagator != null) {
			if (textMapPropagator.getClass().getName().endsWith("MultiTextMapPropagator")) {

			    final ReflectiveInvoker reflectiveInvoker = OpenTelemetrySensor.get().getReflectiveInvoker();

			    // The field name is tried as "textPropagators" first. A null result falls back to
			    // "textMapPropagators". If both are null, nothing from the composite is kept.
			    TextMapPropagator[] delegatePropagators = reflectiveInvoker.getField(TextMapPropagator[].class, textMapPropagator, "textPropagators").get();
			    
			    if (delegatePropagators == null) {
				    delegatePropagators = reflectiveInvoker.getField(TextMapPropagator[].class, textMapPropagator, "textMapPropagators").get();
			    }

                            if (delegatePropagators != null) {
                              for (final TextMapPropagator delegatePropagator : delegatePropagators) {
                                if (delegatePropagator != null) {
                                  result.add(delegatePropagator);
                                }
                              }
                            } else if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                                final Field[] fields = textMapPropagator.getClass().getDeclaredFields();
                                Logger.logDebug("opentel   ",
                                        Logger.Padding.INFO,
                                        "failed to extract delegate propagators: couldn't find field 'textPropagators' or 'textMapPropagators': declared fields are "
                                            + Arrays.toString(fields));
                            }
			} else
			    result.add(textMapPropagator);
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
	 * loader. Every call on it goes through DynatraceTracerBuilderInvocationHandler, which wraps
	 * the original builder.
	 */
	public Object CreateTracerBuilder(final Object originalTracerBuilder, final String instrumentationName,
							final Class<?> tracerBuilderInterfaceClazz) {
		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "instrumentationName = \"" + instrumentationName + "\", fallback = " + Reflection.getSimpleObjectId(originalTracerBuilder));
		}
		
		return Proxy.newProxyInstance(tracerBuilderInterfaceClazz.getClassLoader(), new Class[]{tracerBuilderInterfaceClazz}, new DynatraceTracerBuilderInvocationHandler(originalTracerBuilder, instrumentationName));
	}
	
	/*
	 * Validate that the OpenTelemetry API abstraction classes still contain the methods
	 * we expect them to contain.
	 */

	public boolean ValidateOpenTelemetrySupported(final Class<?> scopeClass, final Class<?> spanClass,
							final Class<?> spanBuilderClass, final Class<?> spanContextClass,
							final Class<?> tracerClass, final Class<?> textMapPropagatorClass) {
	    // All six pairs must pass. Because && stops at the first failure, later pairs are neither
	    // validated nor cached on that call.
	    return
			isDynatraceImplementationValid(DynatraceTracer.class, tracerClass) &&
			isDynatraceImplementationValid(DynatraceScope.class, scopeClass) &&
			isDynatraceImplementationValid(DynatraceSpan.class, spanClass) &&
			isDynatraceImplementationValid(DynatraceSpanBuilder.class, spanBuilderClass) &&
			isDynatraceImplementationValid(DynatraceSpanContext.class, spanContextClass) &&
			isDynatraceImplementationValid(DynatraceTextMapPropagator.class, textMapPropagatorClass);
	}
	
	/**
	 * Caches the validation result per interface class.
	 */
	private static class OpenTelemetryValidationClassValue extends ClassValue<AtomicReference<Optional<Boolean>>> {
		/**
		 * ClassValue creates one reference per interface class, starting empty to mean not yet
		 * validated.
		 */
		@Override
		protected AtomicReference<Optional<Boolean>> computeValue(Class<?> type) {
			return new AtomicReference<Optional<Boolean>>(Optional.empty());
		}
	}
	
	/**
	 * The cache is an instance field, so each OpenTelemetryIntrospection keeps its own results,
	 * keyed by interface class only.
	 */
	private final OpenTelemetryValidationClassValue cacheInterfaceValidation =
		new OpenTelemetryValidationClassValue();
	
	/**
	 * The cache key is the interface alone, so once an interface is cached, later calls return
	 * that result whatever implementation they pass.
	 */
	private boolean isDynatraceImplementationValid(final Class<?> implementation, final Class<?> iface) {
	        final AtomicReference<Optional<Boolean>> ifaceReference = cacheInterfaceValidation.get(iface);

		final Optional<Boolean> cachedResult = ifaceReference.get();

		if (cachedResult.isPresent()) {
			return cachedResult.get().booleanValue();
		}

		try {
			ClassUtils.validate(implementation, iface);
			ifaceReference.set(Optional.of(Boolean.TRUE));
			return true;
		} catch (Throwable t) {
			if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
				Logger.logDebug("opentel   ", Logger.Padding.ABORT, String.format("Failed to validate implementation '%s' of interface '%s': %s", implementation, iface, t));
			}

			// Any throwable from validation is cached as false, so that interface is not validated
			// again.
			ifaceReference.set(Optional.of(Boolean.FALSE));
			return false;
		}
	}

	/**
	 * A composite span is unwrapped to its Dynatrace part so that the sub path handling below
	 * still applies to it.
	 */
	public Object ContextMakeCurrent(final Object contextO) {
		final Context context = (Context) contextO;

		if(DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "context = " + context);
		}

		final Span span =  Span.fromContextOrNull(context);

		if (span instanceof DynatraceCompositeSpan) {
			final DynatraceCompositeSpan dcs = (DynatraceCompositeSpan) span;
			return makeCurrent(dcs.getDynatraceSpan(), context);
		}

		return makeCurrent(span, context);
	}

	/**
	 * Returns null for spans that are not DynatraceSpan, without attaching the context. A
	 * DynatraceSpan without a sub path gets a plain attached Scope. Otherwise the result is a
	 * DynatraceScope.
	 */
	private static Object makeCurrent(final Span span, final Context context) {
		if (span instanceof DynatraceSpan == false) {
			return null;
		}
		final DynatraceSpan dynatraceSpan = (DynatraceSpan) span;

		if (dynatraceSpan.hasSubPath() == false) {
			return ContextStorage.get().attach(context);
		}

		// The current sub path state is read before tryActivate, which may change it, so the scope
		// can later get back the values from before activation.
		final TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
		SpanSubPath previousSpanSubPath = traceTag.subPath.activeSpanSubPath;
		SubPathReference previousSubPathReference = traceTag.subPath.getSubPathRef();

		boolean hasActivatedSpanNode = dynatraceSpan.tryActivate(traceTag);
		// When activation fails, the saved values are cleared, so the scope gets null for both.
		if (!hasActivatedSpanNode) {
			previousSpanSubPath = null;
			previousSubPathReference = null;
		}

		// The context is attached only after the span node has been activated or has failed to
		// activate.
		final Scope scope = ContextStorage.get().attach(context);
		final DynatraceScope result = new DynatraceScope(scope, dynatraceSpan, hasActivatedSpanNode, previousSpanSubPath, previousSubPathReference);

		if(DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
		}

		return result;
	}

}
