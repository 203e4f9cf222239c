/*
 * Span context type exposing one shared instance with empty baggage.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import io.opentracing.SpanContext;

public interface NoopSpanContext extends SpanContext {

	SpanContext INSTANCE = new NoopSpanContextImpl();
}
