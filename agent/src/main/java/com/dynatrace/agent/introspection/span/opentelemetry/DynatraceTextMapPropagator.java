/*
 * Propagates trace context as an OpenTelemetry TextMapPropagator, writing and reading x-dynatrace
 * and W3C traceparent/tracestate headers according to the agent's trace settings. On inject, a
 * composite span is first unwrapped to its Dynatrace span. A recording Dynatrace span then has its
 * Dynatrace headers merged with those produced by the wrapped W3C propagator, or has only its
 * serialized link headers written when merging is disabled by an agent option. A non-recording
 * span writes back the headers it was built from. On extract, incoming headers are parsed and, if
 * any are found, paired with the W3C propagator's span context in a NonRecordingDynatraceSpan
 * placed in the returned context.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import static com.dynatrace.agent.DebugFlags.debugOpenTelemetryIntrospectionJava;
import static com.dynatrace.agent.Logger.logDebug;
import static com.dynatrace.agent.Logger.traceMethodCall;
import static com.dynatrace.agent.util.Reflection.getSimpleObjectId;

import com.dynatrace.agent.AgentConfiguration;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceStateParser;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSensor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides between our own and Trace Context (w3c) headers
 */
public class DynatraceTextMapPropagator implements TextMapPropagator {

	/**
	 * Header-name lists built once and returned by fields(), so no new list is created per call.
	 */
	private static final List<String> HEADERS_DT = Collections.singletonList("x-dynatrace");
	private static final List<String> HEADERS_TC = Arrays.asList("traceparent", "tracestate");
	private static final List<String> HEADERS_BOTH = Arrays.asList("x-dynatrace", "traceparent", "tracestate");

	/**
	 * Delegate used both to produce W3C headers during merging and to parse traceparent/tracestate
	 * on extract.
	 */
	private final W3CTraceContextPropagator w3CTraceContextPropagator;


	public DynatraceTextMapPropagator(W3CTraceContextPropagator w3CTraceContextPropagator) {
		this.w3CTraceContextPropagator = w3CTraceContextPropagator;
	}

	@Nonnull
	@Override
	public List<String> fields() {
		// The result depends on the two flags; for example, tagging on with Trace Context off
		// yields only x-dynatrace, and both off yields an empty list.
		AgentConfiguration.TraceSettings settings = SpanSensor.getTraceSettings();
		if (settings.isDynatraceTagging() && settings.isTraceContext()) {
			return HEADERS_BOTH;
		} else if (settings.isDynatraceTagging()) {
			return HEADERS_DT;
		} else if (settings.isTraceContext()) {
			return HEADERS_TC;
		}
		return Collections.emptyList();
	}

	@Override
	public <C> void inject(@Nonnull Context context, @Nullable C carrier, @Nonnull TextMapSetter<C> setter) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceTextMapPropagator.class, "inject");
		// Null when the context carries no span; both instanceof checks below then fail and
		// nothing is injected.
		Span span = Span.fromContextOrNull(context);
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "context = " + getSimpleObjectId(context));
			logDebug("opentel   ", Padding.INFO, "span = " + getSimpleObjectId(span));
		}

		// 1. turn DynatraceCompositeSpan into decomposed DynatraceSpan
		Span decomposedSpan;
		// Unwrapping lets the checks below see the Dynatrace span that a composite carries.
		if (span instanceof DynatraceCompositeSpan) {
			decomposedSpan = ((DynatraceCompositeSpan) span).getDynatraceSpan();
		} else {
			decomposedSpan = span;
		}

		if (decomposedSpan instanceof DynatraceSpan) {
			DynatraceSpan dynatraceSpan = (DynatraceSpan) decomposedSpan;
			// Per-span tagging flag; when it is off, no header of either kind is written, W3C ones
			// included.
			if (!dynatraceSpan.isTagging()) {
				if (debugOpenTelemetryIntrospectionJava) {
					logDebug("opentel   ", Padding.ABORT, "Tagging is prevented by config");
				}
				return;
			}

			// The merge path filters headers by trace settings itself, while the other path hands
			// the settings to setHeaders.
			if (!AgentOptions.optionDisableTextMapPropagatorW3CTraceContextMergingJava) {
				// 2. merge DT and Trace Context headers
				Map<String, String> headers = mergeHeaders(context, dynatraceSpan);

				// 3. serialize DT and merged Trace Context headers
				headers.forEach((key, value) -> setter.set(carrier, key, value));
			} else {
				// 2. serialize DT headers
				setDistributedTracingHeaders(dynatraceSpan.getSerializedLinkHeaders(), carrier, setter);
			}
		} else if (decomposedSpan instanceof NonRecordingDynatraceSpan) {
			// A span created by extract keeps its incoming headers, so injecting it forwards those
			// same headers.
			NonRecordingDynatraceSpan dynatraceSpan = (NonRecordingDynatraceSpan) decomposedSpan;
			setDistributedTracingHeaders(dynatraceSpan.getHeaders(), carrier, setter);
		}
	}

	/**
	 * Raw TextMapSetter that captures only the two W3C values emitted by the delegate's inject,
	 * ignoring the carrier and any other key; a value never set stays null.
	 */
	private static class W3CTraceContextHeaders implements TextMapSetter {
		String traceParent;
		String traceState;

		@Override
		public void set(@Nullable final Object carrier, @Nonnull final String key, @Nonnull final String value) {
			switch (key) {
				case "traceparent":
					traceParent = value;
					break;
				case "tracestate":
					traceState = value;
					break;
				default:
					break;
			}
		}

		@Override
		public String toString() {
			return "W3CTraceContextHeaders[traceparent=" + traceParent + ", tracestate=" + traceState + ']';
		}
	}

	@Nonnull
	private Map<String, String> mergeHeaders(@Nonnull Context context, @Nonnull DynatraceSpan dtSpan) {
		DistributedTracingHeaders dtHeaders = dtSpan.getSerializedLinkHeaders();
		// Without Dynatrace link headers nothing is injected at all, not even the W3C headers.
		if (dtHeaders == null) {
			return Collections.emptyMap();
		}

		W3CTraceContextHeaders otelHeaders = new W3CTraceContextHeaders();
		// A null carrier works here because W3CTraceContextHeaders never reads it.
		w3CTraceContextPropagator.inject(context, null, otelHeaders);
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "dt trace context headers: " + dtHeaders);
			logDebug("opentel   ", Padding.INFO, "otel trace context headers: " + otelHeaders);
		}
		Map<String, String> resultingHeaders = new HashMap<>();
		AgentConfiguration.TraceSettings traceSettings = SpanSensor.getTraceSettings();
		// x-dynatrace is written only when tagging is enabled and the span produced a Dynatrace
		// value.
		if (traceSettings.isDynatraceTagging() && dtHeaders.dynatrace != null) {
			resultingHeaders.put("x-dynatrace", dtHeaders.dynatrace);
		}
		// traceparent always comes from the OpenTelemetry side; only tracestate combines both
		// sources, and it is left out when the merge returns null.
		if (traceSettings.isTraceContext() && otelHeaders.traceParent != null) {
			resultingHeaders.put("traceparent", otelHeaders.traceParent);
			String mergedTraceState = mergeTraceState(dtHeaders.w3cTraceState, otelHeaders.traceState);
			if (mergedTraceState != null) {
				resultingHeaders.put("tracestate", mergedTraceState);
			}
		}
		return resultingHeaders;
	}

	@Nullable
	private static String mergeTraceState(String dtTraceState, String otelTraceState) {
		// Argument order matters: the OpenTelemetry tracestate is passed first and the Dynatrace
		// tracestate second.
		return TraceStateParser.updateTraceState(otelTraceState, dtTraceState, OpenTelemetrySensor.get());
	}

	/**
	 * Serializes the given headers.
	 */
	private static <C> void setDistributedTracingHeaders(@Nullable DistributedTracingHeaders headers, @Nullable C carrier, @Nonnull TextMapSetter<C> setter) {
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "headers = " + headers);
		}

		// Null headers write nothing to the carrier.
		if (headers == null) {
			return;
		}

		// Serialization failures are logged as warnings and swallowed, so this step never throws
		// out of inject; headers set before the failure stay on the carrier.
		try {
			headers.setHeaders("property", OpenTelemetrySensor.get(), SpanSensor.getTraceSettings(), true, (key, value) -> setter.set(carrier, key, value));
		} catch (Exception e) {
			OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
		}

	}

	@Nonnull
	@Override
	public <C> Context extract(@Nonnull Context context, C carrier, @Nonnull TextMapGetter<C> getter) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceTextMapPropagator.class, "extract");
		// Reads the carrier's headers through the getter; a null result means none were usable,
		// and the input context is returned unchanged.
		DistributedTracingHeaders headers = DistributedTracingHeaders.extract(OpenTelemetrySensor.get(), true, key -> getter.get(carrier, key));
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "headers = " + headers);
		}

		if (headers != null) {
			// delegate to Trace Context propagator
			Context contextFromW3c = w3CTraceContextPropagator.extract(context, carrier, getter);
			SpanContext spanContextFromW3c = Span.fromContext(contextFromW3c).getSpanContext();

			NonRecordingDynatraceSpan nonRecordingSpan = new NonRecordingDynatraceSpan(spanContextFromW3c, headers);
			if (debugOpenTelemetryIntrospectionJava) {
				logDebug("opentel   ", Padding.INFO, "nonRecordingSpan = " + getSimpleObjectId(nonRecordingSpan));
			}

			// Stores the non-recording span in a derived context; the input context stays as it
			// was because Context instances are immutable.
			Context result = context.with(nonRecordingSpan);
			if (debugOpenTelemetryIntrospectionJava) {
				logDebug("opentel   ", Padding.INFO, "result = " + getSimpleObjectId(result));
			}

			return result;
		} else {
			return context;
		}
	}
}
