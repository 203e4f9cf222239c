/*
 * Span type whose shared INSTANCE, a NoopSpanImpl, ignores every call.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import io.opentracing.Span;

public interface NoopSpan extends Span {
	NoopSpan INSTANCE = new NoopSpanImpl();
}
