/*
 * Backs NoopSpan.INSTANCE with a span that records nothing and holds no state, so one instance can
 * be handed to any caller. Every tag, log, baggage and operation-name call ignores its arguments
 * and returns the same object, which keeps fluent chains working. Both finish variants do nothing,
 * getBaggageItem returns null, and context returns the shared NoopSpanContext.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import io.opentracing.SpanContext;
import io.opentracing.tag.Tag;

import java.util.Map;

final class NoopSpanImpl implements NoopSpan {

    public SpanContext context() {
        return NoopSpanContext.INSTANCE;
    }

    public void finish() {}

    public void finish(long finishMicros) {}

    public NoopSpan setTag(String key, String value) {
        return this;
    }

    public NoopSpan setTag(String key, boolean value) {
        return this;
    }

    public NoopSpan setTag(String key, Number value) {
        return this;
    }

    public <T> NoopSpan setTag(Tag<T> tag, T value) {
        return this;
    }

    public NoopSpan log(Map<String, ?> fields) {
        return this;
    }

    public NoopSpan log(long timestampMicroseconds, Map<String, ?> fields) {
        return this;
    }

    public NoopSpan log(String event) {
        return this;
    }

    public NoopSpan log(long timestampMicroseconds, String event) {
        return this;
    }

    public NoopSpan setBaggageItem(String key, String value) {
        return this;
    }

    public String getBaggageItem(String key) {
        return null;
    }

    public NoopSpan setOperationName(String operationName) {
        return this;
    }

    public String toString() {
        return NoopSpan.class.getSimpleName();
    }
}
