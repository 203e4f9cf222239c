/*
 * Presents an agent trace id and span id pair as a read-only OpenTracing Span. Only context
 * carries data: each call returns a new PurePathRepresentingSpanContext over the stored pair. Tag,
 * log, baggage and operation-name calls discard their input and return this, so chained calls
 * still work. getBaggageItem returns null, and both finish variants do nothing, so callers cannot
 * change or end the span.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.tag.Tag;

import java.util.Map;

public class PurePathRepresentingImmutableSpan implements Span {

    private final TraceIdAndSpanId traceIdAndSpanId;

    PurePathRepresentingImmutableSpan(TraceIdAndSpanId traceIdAndSpanId) {
        this.traceIdAndSpanId = traceIdAndSpanId;
    }

    @OpenTracingAPI
    public SpanContext context() {
        // A new context is created on every call, so two calls return distinct objects that report
        // the same ids; compare the ids, not the references.
        return new PurePathRepresentingSpanContext(traceIdAndSpanId);
    }

    @OpenTracingAPI
    public Span setTag(String key, String value) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public Span setTag(String key, boolean value) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public Span setTag(String key, Number value) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public <T> Span setTag(Tag<T> tag, T value) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public Span log(Map<String, ?> fields) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public Span log(long timestampMicroseconds, Map<String, ?> fields) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public Span log(String event) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public Span log(long timestampMicroseconds, String event) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public Span setBaggageItem(String key, String value) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public String getBaggageItem(String key) {
        // nonexistent
        return null;
    }

    @OpenTracingAPI
    public Span setOperationName(String operationName) {
        // immutable
        return this;
    }

    @OpenTracingAPI
    public void finish() {
        // immutable
    }

    @OpenTracingAPI
    public void finish(long finishMicros) {
        // immutable
    }

}
