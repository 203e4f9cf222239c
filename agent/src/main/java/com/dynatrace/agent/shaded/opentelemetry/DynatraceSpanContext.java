package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.TraceState;

/** A {@link io.opentelemetry.api.trace.SpanContext} that contains Dynatrace data. */
public class DynatraceSpanContext implements SpanContext {

  /**
   * Null when the uplink headers hold no extractable IDs; the getters then fall back to the
   * invalid IDs.
   */
  private final TraceIdAndSpanId traceIdAndSpanId;
  /**
   * Exactly one of uplinkHeaders and span is set, depending on the constructor used.
   */
  private final DistributedTracingHeaders uplinkHeaders;
  private final DynatraceSpan span;
  private final SpanContext parentSpanContext;

  /**
   * Constructor, setting the {@code uplinkHeaders} member. The {@code traceIdAndSpanId} member is
   * parsed from the headers.
   *
   * @param uplinkHeaders the uplink distributed tracing headers
   */
  DynatraceSpanContext(DistributedTracingHeaders uplinkHeaders) {
    // May yield null if the headers cannot be parsed.
    traceIdAndSpanId = Links.tryExtractSpanId(uplinkHeaders);
    this.uplinkHeaders = uplinkHeaders;
    span = null;
    parentSpanContext = null;
  }

  /**
   * Constructor, setting the {@code span} member. The {@code traceIdAndSpanId} member is the same
   * as in {@code span}.
   *
   * @param span the {@link DynatraceSpan} to which this object belongs
   * @param parentSpanContext the parent span context
   */
  DynatraceSpanContext(DynatraceSpan span, SpanContext parentSpanContext) {
    // Shares the span's IDs, so this context always reports the same trace and span as its span.
    this.traceIdAndSpanId = span.getTraceIdAndSpanId();
    uplinkHeaders = null;
    this.span = span;
    this.parentSpanContext = parentSpanContext;
  }

  public DistributedTracingHeaders getUplinkHeaders() {
    return uplinkHeaders;
  }

  public DynatraceSpan getSpan() {
    return span;
  }

  @Override
  @OpenTelemetryAPI
  public String getTraceId() {
    // Falls back to the all-invalid trace ID so callers always get a well-formed hex string and
    // isValid reports false.
    return traceIdAndSpanId == null
        ? SpanContext.getInvalid().getTraceId()
        : traceIdAndSpanId.getTraceIdAsHexString();
  }

  @Override
  @OpenTelemetryAPI
  public String getSpanId() {
    return traceIdAndSpanId == null
        ? SpanContext.getInvalid().getSpanId()
        : traceIdAndSpanId.getSpanIdAsHexString();
  }

  @OpenTelemetryAPI
  public TraceFlags getTraceFlags() {
    // Always reported as sampled, whatever the parent's flags.
    return TraceFlags.getSampled();
  }

  @Override
  @OpenTelemetryAPI
  public TraceState getTraceState() {
    // Passes the parent's trace state through unchanged, so vendor entries from upstream survive.
    return parentSpanContext == null
        ? TraceState.getDefault()
        : parentSpanContext.getTraceState();
  }

  @OpenTelemetryAPI
  public boolean isRemote() {
    // Never remote, even for a context built from uplink headers.
    return false;
  }

  @Override
  public String toString() {
    return "DynatraceSpanContext{"
        + "traceId="
        + getTraceId()
        + ", spanId="
        + getSpanId()
        + ", traceFlags="
        + getTraceFlags()
        + ", traceState="
        + getTraceState()
        + ", remote="
        + isRemote()
        + ", valid="
        + isValid()
        + '}';
  }
}
