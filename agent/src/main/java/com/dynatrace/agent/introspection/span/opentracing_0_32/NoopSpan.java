package com.dynatrace.agent.introspection.span.opentracing_0_32;

import io.opentracing.Span;

/**
 * Shared stateless span; all mutators ignore their input, so one instance can serve every caller.
 */
public interface NoopSpan extends Span {

    /**
     * A no-op span that can be shared and reused.
     */
    NoopSpan INSTANCE = new NoopSpanImpl();
}
