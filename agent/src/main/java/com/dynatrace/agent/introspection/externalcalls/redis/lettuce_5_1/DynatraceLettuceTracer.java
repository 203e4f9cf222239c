/*
 * Hands spans to Lettuce: a new span on a fresh or supplied context while the Redis sensor
 * captures, and otherwise a shared no-op span taken from Lettuce's disabled tracing. Contexts of
 * any other type are replaced by a fresh one.
 */
package com.dynatrace.agent.introspection.externalcalls.redis.lettuce_5_1;

import com.dynatrace.agent.introspection.externalcalls.redis.RedisSensor;

import io.lettuce.core.tracing.TraceContext;
import io.lettuce.core.tracing.Tracer;
import io.lettuce.core.tracing.Tracing;

public class DynatraceLettuceTracer extends Tracer {

	/**
	 * Taken once, so calls made while capture is off allocate nothing.
	 */
	private static final Tracer.Span NO_OP_SPAN = Tracing.disabled().getTracerProvider().getTracer().nextSpan();

	@Override
	public Tracer.Span nextSpan() {
		if (RedisSensor.get().isCapture()) {
			return nextSpan(new DynatraceLettuceSpanContext());
		}
		else {
			return NO_OP_SPAN;
		}
	}

	@Override
	public Tracer.Span nextSpan(TraceContext traceContext) {
		if (traceContext instanceof DynatraceLettuceSpanContext) {
			return nextSpan((DynatraceLettuceSpanContext) traceContext);
		}
		return nextSpan();
	}

	private Tracer.Span nextSpan(DynatraceLettuceSpanContext dynatraceLettuceSpanContext) {
		// Capture is checked again here because nextSpan(TraceContext) can reach this method
		// without passing through nextSpan().
		if (RedisSensor.get().isCapture()) {
			return new DynatraceLettuceSpan(dynatraceLettuceSpanContext);
		}
		else {
			return NO_OP_SPAN;
		}
	}
}
