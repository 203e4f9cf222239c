package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentracing.Scope;
import io.opentracing.Span;

/**
 * This class represents an OpenTracing scope which does not belong to an OpenTracing tracer.
 */
public class PurePathRepresentingImmutableScope implements Scope {
	private final TraceIdAndSpanId traceIdAndSpanId;

	/**
	 * Package-private: only created within this package.
	 */
	PurePathRepresentingImmutableScope(TraceIdAndSpanId traceIdAndSpanId) {
		this.traceIdAndSpanId = traceIdAndSpanId;
	}

	/**
	 * Closing does nothing; the scope is immutable and restores no previous scope.
	 */
	@OpenTracingAPI
	@Override
	public void close() {
	}

	@OpenTracingAPI
	@Override
	public Span span() {
		// A new span object on each call, all wrapping the same IDs.
		return new PurePathRepresentingImmutableSpan(traceIdAndSpanId);
	}
}
