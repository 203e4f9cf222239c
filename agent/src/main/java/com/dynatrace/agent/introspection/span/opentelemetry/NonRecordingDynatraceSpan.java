/*
 * A Span that records nothing: every mutator returns this, end does nothing and isRecording is
 * false. It still exposes the SpanContext and DistributedTracingHeaders it was constructed with,
 * so code that reads the context or headers keeps working.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.DistributedTracingHeaders;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.StatusCode;

import java.util.concurrent.TimeUnit;

/**
 * NonRecordingDynatraceSpan is a span that is not recorded but still keeps its span context and
 * the distributed tracing headers it was created with.
 */
public class NonRecordingDynatraceSpan implements Span {

    private final SpanContext spanContext;
    private final DistributedTracingHeaders headers;

    /**
     * Both values are stored as given without null checks, so the getters return null if null was
     * passed in.
     */
    public NonRecordingDynatraceSpan(SpanContext spanContext, DistributedTracingHeaders headers) {
        this.spanContext = spanContext;
        this.headers = headers;
    }

    /**
     * @return DistributedTracingHeaders kept by this non-recording span
     */
    public DistributedTracingHeaders getHeaders() {
        return headers;
    }

    // This class has a noop behavior to most Span's method calls

    @Override
    @OpenTelemetryAPI
    public <T> Span setAttribute(AttributeKey<T> key, T value) {
        // Returns this instead of a new span, so chained calls stay on the same no-op instance and
        // the attribute is discarded.
        return this;
    }

    @Override
    @OpenTelemetryAPI
    public Span addEvent(String name, Attributes attributes) {
        return this;
    }

    @Override
    @OpenTelemetryAPI
    public Span addEvent(String name, Attributes attributes, long timestamp, TimeUnit unit) {
        return this;
    }

    @Override
    @OpenTelemetryAPI
    public Span setStatus(StatusCode statusCode, String description) {
        return this;
    }

    @Override
    @OpenTelemetryAPI
    public Span recordException(Throwable exception, Attributes additionalAttributes) {
        return this;
    }

    @Override
    @OpenTelemetryAPI
    public Span updateName(String name) {
        return this;
    }

    /**
     * Ending is a no-op, so calling end any number of times has no effect and nothing is reported.
     */
    @Override
    @OpenTelemetryAPI
    public void end() { }

    @Override
    @OpenTelemetryAPI
    public void end(long timestamp, TimeUnit unit) { }

    @Override
    @OpenTelemetryAPI
    public SpanContext getSpanContext() {
        // The context is returned as stored, so propagation through this span still carries the
        // original trace and span identifiers.
        return spanContext;
    }

    @Override
    @OpenTelemetryAPI
    public boolean isRecording() {
        return false;
    }
}
