/*
 * Reports an agent trace id and span id pair as hex strings through the OpenTracing SpanContext
 * interface. A null pair is accepted: both ids and toString then return empty strings instead of
 * throwing. Baggage is an empty immutable set.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentracing.SpanContext;

import java.util.Collections;
import java.util.Map;

public class PurePathRepresentingSpanContext implements SpanContext {

    private final TraceIdAndSpanId traceIdAndSpanId;

    PurePathRepresentingSpanContext(TraceIdAndSpanId traceIdAndSpanId) {
        this.traceIdAndSpanId = traceIdAndSpanId;
    }

    @OpenTracingAPI
    public String toTraceId() {
        return traceIdAndSpanId == null ? "" : traceIdAndSpanId.getTraceIdAsHexString();
    }

    @OpenTracingAPI
    public String toSpanId() {
        return traceIdAndSpanId == null ? "" : traceIdAndSpanId.getSpanIdAsHexString();
    }

    @OpenTracingAPI
    public Iterable<Map.Entry<String, String>> baggageItems() {
        return Collections.<String, String>emptyMap().entrySet();
    }

    @Override
    public String toString() {
        return traceIdAndSpanId == null ? "" : traceIdAndSpanId.toString();
    }
}
