/*
 * Sends every span-building call to two span builders, otelSpanBuilder and dtSpanBuilder, so both
 * end up configured the same way. Each setter forwards its arguments to otelSpanBuilder first,
 * then to dtSpanBuilder, and returns this composite for chaining while ignoring what the delegates
 * return. startSpan starts both delegates and pairs the two resulting spans in a
 * DynatraceCompositeSpan. Configuration calls therefore have to come before startSpan to reach
 * both spans.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;

import java.util.concurrent.TimeUnit;

public class DynatraceCompositeSpanBuilder implements SpanBuilder {

  /**
   * In every forwarding method this builder is called before dtSpanBuilder.
   */
  private final SpanBuilder otelSpanBuilder;
  private final SpanBuilder dtSpanBuilder;

  public DynatraceCompositeSpanBuilder(SpanBuilder otelSpanBuilder, SpanBuilder dtSpanBuilder) {
    this.otelSpanBuilder = otelSpanBuilder;
    this.dtSpanBuilder = dtSpanBuilder;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setParent(Context context) {
    // Both delegates get the same context, so their spans are parented alike.
    otelSpanBuilder.setParent(context);
    dtSpanBuilder.setParent(context);
    // Returning the composite rather than a delegate's result keeps chained calls reaching both
    // builders.
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setNoParent() {
    otelSpanBuilder.setNoParent();
    dtSpanBuilder.setNoParent();
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder addLink(SpanContext spanContext) {
    otelSpanBuilder.addLink(spanContext);
    dtSpanBuilder.addLink(spanContext);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder addLink(SpanContext spanContext, Attributes attributes) {
    otelSpanBuilder.addLink(spanContext, attributes);
    dtSpanBuilder.addLink(spanContext, attributes);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, String value) {
    otelSpanBuilder.setAttribute(key, value);
    dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, long value) {
    otelSpanBuilder.setAttribute(key, value);
    dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, double value) {
    otelSpanBuilder.setAttribute(key, value);
    dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, boolean value) {
    otelSpanBuilder.setAttribute(key, value);
    dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public <T> SpanBuilder setAttribute(AttributeKey<T> key, T value) {
    otelSpanBuilder.setAttribute(key, value);
    dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setSpanKind(SpanKind spanKind) {
    otelSpanBuilder.setSpanKind(spanKind);
    dtSpanBuilder.setSpanKind(spanKind);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setStartTimestamp(long startTimestamp, TimeUnit unit) {
    // Both builders get the same timestamp and unit, so the two spans get an identical explicit
    // start.
    otelSpanBuilder.setStartTimestamp(startTimestamp, unit);
    dtSpanBuilder.setStartTimestamp(startTimestamp, unit);
    return this;
  }

  @Override
  public Span startSpan() {
    // Java evaluates arguments left to right, so otelSpanBuilder starts its span before
    // dtSpanBuilder. The composite span wraps both results.
    return new DynatraceCompositeSpan(otelSpanBuilder.startSpan(), dtSpanBuilder.startSpan());
  }
}
