/*
 * An immutable pair of a linked span's context and the attributes attached to that link, built
 * only through create.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.SpanContext;

public class DynatraceLinkData {
  private final SpanContext spanContext;
  private final Attributes attributes;

  private DynatraceLinkData(SpanContext spanContext, Attributes attributes) {
    this.spanContext = spanContext;
    this.attributes = attributes;
  }

  /**
   * Stores both arguments as given, without null checks or copying the attributes.
   */
  public static DynatraceLinkData create(SpanContext spanContext, Attributes attributes) {
    return new DynatraceLinkData(spanContext, attributes);
  }

  public SpanContext getSpanContext() {
    return spanContext;
  }

  public Attributes getAttributes() {
    return attributes;
  }
}
