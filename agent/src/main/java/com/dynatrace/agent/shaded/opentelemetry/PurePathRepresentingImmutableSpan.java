/*
 * Creating the span has a side effect: the constructor records a local link on the given sub path
 * under the OpenTelemetry sensor's id and keeps it as a SpanUplink, alongside the sub path's trace
 * and span ids. Those ids reach callers only through getSpanContext. Every setter returns the same
 * instance so chained builder-style calls keep working, and both end methods do nothing.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanUplink;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;

import java.util.concurrent.TimeUnit;

/**
 * Immutable span that, if presented to the API, represents a span propagating its PurePath
 * information through the context. All mutating operations are ignored.
 */
class PurePathRepresentingImmutableSpan implements Span {

  private final TraceIdAndSpanId traceIdAndSpanId;
  private final SpanUplink localLink;

  PurePathRepresentingImmutableSpan(final SubPathReference subPathReference) {
    this.traceIdAndSpanId = subPathReference.getTraceIdAndSpanId();
    // Each construction adds a new link, so building two spans for the same sub path records two
    // links.
    this.localLink =
        SpanUplink.of(
            subPathReference.addLocalLink(OpenTelemetrySensor.get().getSensorId(), false, 0));
  }

  /**
   * @return the local link added to the sub path when this span was created.
   */
  public SpanUplink getLocalLink() {
    return this.localLink;
  }

  @OpenTelemetryAPI
  @Override
  public <T> Span setAttribute(final AttributeKey<T> key, T value) {
    return this;
  }

  @OpenTelemetryAPI
  @Override
  public Span addEvent(final String name, final Attributes attributes) {
    return this;
  }

  @OpenTelemetryAPI
  @Override
  public Span addEvent(
      final String name, final Attributes attributes, final long timestamp, final TimeUnit unit) {
    return this;
  }

  @OpenTelemetryAPI
  @Override
  public Span setStatus(final StatusCode statusCode, final String description) {
    return this;
  }

  @OpenTelemetryAPI
  @Override
  public Span recordException(final Throwable exception, final Attributes additionalAttributes) {
    return this;
  }

  @OpenTelemetryAPI
  @Override
  public Span updateName(final String name) {
    return this;
  }

  @OpenTelemetryAPI
  @Override
  public void end() {}

  @OpenTelemetryAPI
  @Override
  public void end(final long timestamp, final TimeUnit unit) {}

  @OpenTelemetryAPI
  @Override
  public SpanContext getSpanContext() {
    // A new context object is made on every call, always reading the ids captured at construction.
    return new PurePathRepresentingSpanContext(traceIdAndSpanId);
  }

  @OpenTelemetryAPI
  @Override
  public boolean isRecording() {
    // Reports not recording, which under the OpenTelemetry API tells instrumentation that
    // attribute and event data would be discarded.
    return false;
  }

  @Override
  public String toString() {
    return "PurePathRepresentingImmutableSpan{" + "traceIdAndSpanId=" + this.traceIdAndSpanId + '}';
  }
}
