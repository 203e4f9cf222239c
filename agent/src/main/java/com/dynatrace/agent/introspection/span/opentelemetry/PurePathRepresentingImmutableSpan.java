/*
 * A Span that stands for an existing agent subpath. It carries that subpath's trace and span ids,
 * plus a local link registered under the OpenTelemetry sensor at construction. Every mutating Span
 * method is a no-op that returns this, end does nothing, and isRecording reports false.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanUplink;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.StatusCode;

import java.util.concurrent.TimeUnit;

class PurePathRepresentingImmutableSpan implements Span {
  private final TraceIdAndSpanId traceIdAndSpanId;
  private final SpanUplink localLink;

  PurePathRepresentingImmutableSpan(SubPathReference subPathReference) {
    this.traceIdAndSpanId = subPathReference.getTraceIdAndSpanId();
    // Constructing the span registers a new local link on the subpath, so each instance adds one
    // more link.
    this.localLink = SpanUplink.of(subPathReference.addLocalLink(OpenTelemetrySensor.get().getSensorId(), false, 0));
  }

  public SpanUplink getLocalLink() { return localLink; }

  @Override
  @OpenTelemetryAPI
  public <T> Span setAttribute(AttributeKey<T> key, T value) {
    // The value is dropped; returning this keeps chained calls working.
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

  @Override 
  @OpenTelemetryAPI
  public void end() { }

  @Override
  @OpenTelemetryAPI
  public void end(long timestamp, TimeUnit unit) { }

  @Override
  @OpenTelemetryAPI 
  public SpanContext getSpanContext() {
    // A new context object is built on every call from the same stored ids.
    return new PurePathRepresentingSpanContext(traceIdAndSpanId);
  }

  @Override
  @OpenTelemetryAPI
  public boolean isRecording() {
    // Reporting false tells OpenTelemetry callers that attributes and events on this span are not
    // kept.
    return false;
  }

    @Override
    public String toString() {
        return "PurePathRepresentingImmutableSpan{" +
                "traceIdAndSpanId=" + traceIdAndSpanId +
                '}';
    }
}
