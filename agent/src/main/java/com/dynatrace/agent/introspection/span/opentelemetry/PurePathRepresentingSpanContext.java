/*
 * Exposes agent trace and span ids as an OpenTelemetry SpanContext with default flags and state,
 * and always reports itself as local.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;

class PurePathRepresentingSpanContext implements SpanContext {
  private final TraceIdAndSpanId traceIdAndSpanId;

  PurePathRepresentingSpanContext(TraceIdAndSpanId traceIdAndSpanId) {
    this.traceIdAndSpanId = traceIdAndSpanId;
  }

  @Override 
  @OpenTelemetryAPI
  public String getTraceId() {
    // With no ids, both getters return the ids of SpanContext.getInvalid(), so the context counts
    // as invalid.
    return traceIdAndSpanId == null ? SpanContext.getInvalid().getTraceId() : traceIdAndSpanId.getTraceIdAsHexString();
  }

  @Override 
  @OpenTelemetryAPI
  public String getSpanId() {
    return traceIdAndSpanId == null ? SpanContext.getInvalid().getSpanId() : traceIdAndSpanId.getSpanIdAsHexString();
  }

  @Override 
  @OpenTelemetryAPI
  public TraceFlags getTraceFlags() {
    // Default trace flags carry no sampled bit.
    return TraceFlags.getDefault();
  }

  @Override 
  @OpenTelemetryAPI
  public TraceState getTraceState() {
    return TraceState.getDefault();
  }

  @Override 
  @OpenTelemetryAPI
  public boolean isRemote() {
    return false;
  }
}
