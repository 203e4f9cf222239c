package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A context is created either from uplink headers (no span, no parent) or from a new Dynatrace
 * span. Exactly one of uplinkHeaders and span is set.
 */
public class DynatraceSpanContext implements SpanContext {

	/**
	 * the trace ID and span ID for this span
	 */
	@Nullable
	private final TraceIdAndSpanId traceIdAndSpanId;

	/**
	 * original Dynatrace headers provided by an uplink service
	 */
	@Nullable
	private final DistributedTracingHeaders uplinkHeaders;

	/**
	 * Associated span object; may be <code>null</code> if no span is associated with the context or the associated span
	 * is not a Dynatrace span
	 */
	@Nullable
	private final DynatraceSpan span;

	/**
	 * Only its trace state is used, and only for a context created from a span.
	 */
	@Nullable
	private final SpanContext parentSpanContext;

	/**
	 * Initialize a span context from span headers.
	 */
	DynatraceSpanContext(@Nonnull DistributedTracingHeaders uplinkHeaders) {
		// Can be null when the headers hold no usable span ID. The getters then fall back to the
		// invalid all-zero IDs.
		this.traceIdAndSpanId = Links.tryExtractSpanId(uplinkHeaders);
		this.uplinkHeaders = uplinkHeaders;
		this.span = null;
		this.parentSpanContext = null;
	}

	/**
	 * Initialize a span context from a new Dynatrace span.
	 */
	DynatraceSpanContext(@Nonnull DynatraceSpan span, SpanContext parentSpanContext) {
		this.traceIdAndSpanId = span.getTraceIdAndSpanId();
		this.uplinkHeaders = null;
		this.span = span;
		this.parentSpanContext = parentSpanContext;
	}

	/**
	 * Retrieves any headers originally provided by an uplink service
	 */
	@Nullable
	public DistributedTracingHeaders getUplinkHeaders() {
		return this.uplinkHeaders;
	}

	/**
	 * Retrieves the associated span object if available or <code>null</code> if no span is associated with the context
	 * or the associated span does not belong to the OpenTelemetry support
	 */
	@Nullable
	public DynatraceSpan getSpan() {
		return this.span;
	}

	@OpenTelemetryAPI
	@Nonnull
	public String getTraceId() {
		return this.traceIdAndSpanId == null ? SpanContext.getInvalid().getTraceId() : this.traceIdAndSpanId.getTraceIdAsHexString();
	}

	@OpenTelemetryAPI
	@Nonnull
	public String getSpanId() {
		return this.traceIdAndSpanId == null ? SpanContext.getInvalid().getSpanId() : this.traceIdAndSpanId.getSpanIdAsHexString();
	}

	@OpenTelemetryAPI
	@Nonnull
	public TraceFlags getTraceFlags() {
		// Always reports sampled, whatever the headers or parent say.
		return TraceFlags.getSampled();
	}

	@OpenTelemetryAPI
	@Nonnull
	public TraceState getTraceState() {
		// Passes the parent's trace state through unchanged; with no parent, it uses the empty
		// default.
		return this.parentSpanContext == null ? TraceState.getDefault() : this.parentSpanContext.getTraceState();
	}

	@OpenTelemetryAPI
	public boolean isRemote() {
		// Always reports local, even for a context built from uplink headers.
		return false;
	}

	@Override
	@Nonnull
	public String toString() {
		return "DynatraceSpanContext{traceId=" + this.getTraceId() + ", spanId=" + this.getSpanId() + ", traceFlags=" + this.getTraceFlags() + ", traceState=" + this.getTraceState() + ", remote=" + this.isRemote() + ", valid=" + this.isValid() + '}';
	}
}
