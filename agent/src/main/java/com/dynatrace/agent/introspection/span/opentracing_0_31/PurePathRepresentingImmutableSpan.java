/*
 * Span that stands for a PurePath rather than a span from a tracer. It holds only a
 * trace-and-span-id pair. Every setter and log method returns this unchanged, getBaggageItem
 * returns null, and both finish methods do nothing.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentracing.Span;
import io.opentracing.SpanContext;

import java.util.Map;

/**
 * This class represents an OpenTracing span which does not belong to an OpenTracing tracer.
 */
public class PurePathRepresentingImmutableSpan implements Span {
	/**
	 * The only state. It is stored as given, possibly null, and handed to each context this span
	 * creates.
	 */
	private final TraceIdAndSpanId traceIdAndSpanId;

	PurePathRepresentingImmutableSpan(TraceIdAndSpanId traceIdAndSpanId) {
		this.traceIdAndSpanId = traceIdAndSpanId;
	}

	@OpenTracingAPI
	@Override
	public SpanContext context() {
		// Each call returns a new PurePathRepresentingSpanContext. DynatraceTracer.inject
		// recognizes that type and writes nothing to the carrier, so such spans are never
		// propagated.
		return new PurePathRepresentingSpanContext(traceIdAndSpanId);
	}

	@OpenTracingAPI
	@Override
	public Span setTag(String key, String value) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span setTag(String key, boolean value) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span setTag(String key, Number value) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span log(Map<String, ?> fields) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span log(long timestampMicroseconds, Map<String, ?> fields) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span log(String event) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span log(long timestampMicroseconds, String event) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span setBaggageItem(String key, String value) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public String getBaggageItem(String key) {
		return null;
	}

	@OpenTracingAPI
	@Override
	public Span setOperationName(String operationName) {
		return this;
	}

	@OpenTracingAPI
	@Override
	public void finish() {
	}

	@OpenTracingAPI
	@Override
	public void finish(long finishMicros) {
	}
}
