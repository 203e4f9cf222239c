/*
 * Exposes captured PurePath trace and span ids as an OpenTelemetry span context, converting them
 * to hex strings.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceState;

class PurePathRepresentingSpanContext implements SpanContext {
  private final TraceIdAndSpanId traceIdAndSpanId;

  PurePathRepresentingSpanContext(final TraceIdAndSpanId traceIdAndSpanId) {
    this.traceIdAndSpanId = traceIdAndSpanId;
  }

  @OpenTelemetryAPI
  @Override
  public String getTraceId() {
    // With no ids, the ids of the API's invalid span context are returned, so callers see an
    // invalid context instead of a null pointer failure.
    return traceIdAndSpanId == null
        ? SpanContext.getInvalid().getTraceId()
        : traceIdAndSpanId.getTraceIdAsHexString();
  }

  @OpenTelemetryAPI
  @Override
  public String getSpanId() {
    return traceIdAndSpanId == null
        ? SpanContext.getInvalid().getSpanId()
        : traceIdAndSpanId.getSpanIdAsHexString();
  }

  @OpenTelemetryAPI
  public TraceFlags getTraceFlags() {
    // Default flags leave the sampled bit unset.
    return TraceFlags.getDefault();
  }

  @OpenTelemetryAPI
  @Override
  public TraceState getTraceState() {
    // An empty trace state; no vendor entries are carried.
    return TraceState.getDefault();
  }

  @OpenTelemetryAPI
  public boolean isRemote() {
    // Reported as local, never remote.
    return false;
  }
}
