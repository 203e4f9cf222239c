/*
 * Holds one span link as a SpanContext paired with the link's Attributes, in final fields set once
 * by the private constructor. Instances come only from the static create factory, and the getters
 * return the stored references unchanged.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;

public class DynatraceLinkData {

  private final SpanContext spanContext;
  private final Attributes attributes;

  private DynatraceLinkData(SpanContext spanContext, Attributes attributes) {
    this.spanContext = spanContext;
    this.attributes = attributes;
  }

  public static DynatraceLinkData create(SpanContext spanContext, Attributes attributes) {
    return new DynatraceLinkData(spanContext, attributes);
  }

  public SpanContext getSpanContext() {
    return this.spanContext;
  }

  public Attributes getAttributes() {
    return this.attributes;
  }
}
