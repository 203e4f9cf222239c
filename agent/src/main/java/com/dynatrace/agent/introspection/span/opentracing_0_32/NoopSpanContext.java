/*
 * Declares one shared span context with empty ids and no baggage.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import io.opentracing.SpanContext;

public interface NoopSpanContext extends SpanContext {

    SpanContext INSTANCE = new NoopSpanContextImpl();
}
