/*
 * Exposes an agent trace id and span id pair as an OpenTracing Scope. close does nothing, and each
 * span call builds a new immutable span over the same pair.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentracing.Scope;
import io.opentracing.Span;

public class PurePathRepresentingImmutableScope implements Scope {

    private final TraceIdAndSpanId traceIdAndSpanId;

    PurePathRepresentingImmutableScope(TraceIdAndSpanId traceIdAndSpanId) {
        this.traceIdAndSpanId = traceIdAndSpanId;
    }

    @OpenTracingAPI
    public void close() {
        // immutable
    }

    @OpenTracingAPI
    public Span span() {
        return new PurePathRepresentingImmutableSpan(traceIdAndSpanId);
    }
}
