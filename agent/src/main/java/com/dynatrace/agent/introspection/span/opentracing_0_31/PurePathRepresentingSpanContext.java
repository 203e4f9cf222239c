package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentracing.SpanContext;

import java.util.Collections;
import java.util.Map;

/**
 * This class represents an OpenTracing span context which does not belong to an OpenTracing tracer.
 */
public class PurePathRepresentingSpanContext implements SpanContext {
	private final TraceIdAndSpanId traceIdAndSpanId;

	PurePathRepresentingSpanContext(TraceIdAndSpanId traceIdAndSpanId) {
		this.traceIdAndSpanId = traceIdAndSpanId;
	}

	@OpenTracingAPI
	@Override
	public Iterable<Map.Entry<String, String>> baggageItems() {
		// Always empty: these contexts carry no baggage.
		return Collections.<String, String>emptyMap().entrySet();
	}

	@Override
	public String toString() {
		// Null IDs print as an empty string rather than "null".
		return traceIdAndSpanId == null ? "" : traceIdAndSpanId.toString();
	}
}
