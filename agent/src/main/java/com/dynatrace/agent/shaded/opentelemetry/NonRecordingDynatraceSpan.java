/*
 * Implements a span that records nothing: every mutator ignores its arguments and returns the same
 * instance, both end methods do nothing, and isRecording is false. It only carries the span
 * context and the distributed tracing headers given at construction. Callers read these back
 * through getSpanContext and getHeaders.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.DistributedTracingHeaders;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;

import java.util.concurrent.TimeUnit;

public class NonRecordingDynatraceSpan implements Span {
	private final SpanContext spanContext;
	/**
	 * The Span interface has no accessor for these headers, so only code holding this concrete
	 * type can read them via getHeaders.
	 */
	private final DistributedTracingHeaders headers;

	public NonRecordingDynatraceSpan(final SpanContext spanContext, final DistributedTracingHeaders headers) {
		this.spanContext = spanContext;
		this.headers = headers;
	}
	
	public DistributedTracingHeaders getHeaders() {
		return headers;
	}

	@Override
	@OpenTelemetryAPI
	public <T> Span setAttribute(final AttributeKey<T> key, final T value) {
		// Returning this keeps chained calls on the same non-recording span. This holds for all
		// mutators below as well.
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span addEvent(final String name, final Attributes attributes) {
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span addEvent(final String name, final Attributes attributes, final long timestamp, final TimeUnit unit) {
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span setStatus(final StatusCode statusCode, String description) {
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
	public void end() {
	}

	@Override
	@OpenTelemetryAPI
	public void end(final long timestamp, final TimeUnit unit) {
	}

	@Override
	@OpenTelemetryAPI
	public SpanContext getSpanContext() {
		return spanContext;
	}

	@Override
	@OpenTelemetryAPI
	public boolean isRecording() {
		return false;
	}
}
