/*
 * Each overridden SpanBuilder method forwards the same call to two builders, an OpenTelemetry one
 * and a Dynatrace one, so both get identical parent, links, attributes, kind and start time.
 * startSpan then starts both and pairs the results in a DynatraceCompositeSpan. Every setter
 * returns this composite instead of either delegate's return value, so chained calls keep reaching
 * both builders.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;

import java.util.concurrent.TimeUnit;

/** A wrapper that simultaneously builds an OpenTelemetry and a Dynatrace span. */
public class DynatraceCompositeSpanBuilder implements SpanBuilder {

  /**
   * Receives every forwarded call before dtSpanBuilder; if one of its calls throws, the matching
   * Dynatrace call is skipped and the two builders diverge.
   */
  private final SpanBuilder otelSpanBuilder;
  /**
   * Gets the same arguments as otelSpanBuilder, so both spans are described by one set of
   * settings.
   */
  private final SpanBuilder dtSpanBuilder;

  public DynatraceCompositeSpanBuilder(SpanBuilder otelSpanBuilder, SpanBuilder dtSpanBuilder) {
    this.otelSpanBuilder = otelSpanBuilder;
    this.dtSpanBuilder = dtSpanBuilder;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setParent(Context context) {
    this.otelSpanBuilder.setParent(context);
    this.dtSpanBuilder.setParent(context);
    // Returning this instead of a delegate's result keeps a chain such as
    // setParent(ctx).setAttribute(k, v) applied to both builders.
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setNoParent() {
    this.otelSpanBuilder.setNoParent();
    this.dtSpanBuilder.setNoParent();
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder addLink(SpanContext spanContext) {
    this.otelSpanBuilder.addLink(spanContext);
    this.dtSpanBuilder.addLink(spanContext);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder addLink(SpanContext spanContext, Attributes attributes) {
    this.otelSpanBuilder.addLink(spanContext, attributes);
    this.dtSpanBuilder.addLink(spanContext, attributes);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, String value) {
    this.otelSpanBuilder.setAttribute(key, value);
    this.dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, long value) {
    this.otelSpanBuilder.setAttribute(key, value);
    this.dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, double value) {
    this.otelSpanBuilder.setAttribute(key, value);
    this.dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, boolean value) {
    this.otelSpanBuilder.setAttribute(key, value);
    this.dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public <T> SpanBuilder setAttribute(AttributeKey<T> key, T value) {
    // The typed key is passed unchanged to both builders, so each stores the value under the same
    // AttributeKey and type.
    this.otelSpanBuilder.setAttribute(key, value);
    this.dtSpanBuilder.setAttribute(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setSpanKind(SpanKind spanKind) {
    this.otelSpanBuilder.setSpanKind(spanKind);
    this.dtSpanBuilder.setSpanKind(spanKind);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setStartTimestamp(long startTimestamp, TimeUnit unit) {
    this.otelSpanBuilder.setStartTimestamp(startTimestamp, unit);
    // The same value and unit go to both, so e.g. 5 with SECONDS gives both spans a start time of
    // 5 seconds.
    this.dtSpanBuilder.setStartTimestamp(startTimestamp, unit);
    return this;
  }

  @Override
  public Span startSpan() {
    // The OpenTelemetry span is started before the Dynatrace span; if this throws, no Dynatrace
    // span is started.
    final Span otelSpan = this.otelSpanBuilder.startSpan();
    final Span dtSpan = this.dtSpanBuilder.startSpan();
    // The composite holds both started spans, so later span operations can reach each of them.
    return new DynatraceCompositeSpan(otelSpan, dtSpan);
  }
}
