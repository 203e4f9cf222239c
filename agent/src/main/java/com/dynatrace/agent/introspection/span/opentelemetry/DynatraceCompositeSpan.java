/*
 * Every mutating Span call is forwarded to two wrapped spans in a fixed order, the OpenTelemetry
 * span first and then the agent span. Each mutator returns the composite rather than either
 * delegate, so chained calls keep reaching both spans. The span context and recording state are
 * read from the OpenTelemetry span alone. Agent code that needs the second span gets it through
 * getDynatraceSpan, since the Span interface exposes nothing of it.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.StatusCode;

import java.util.concurrent.TimeUnit;

/**
 * Pairs the span of the application's own OpenTelemetry tracer with the agent's span for the same
 * operation: every change goes to both, while the span context and recording state are those of
 * the OpenTelemetry span, so the application's tracer sees its own span as parent.
 */
public class DynatraceCompositeSpan implements Span {

	private final Span otelSpan;
	/**
	 * Nothing of this span is returned through the Span interface; only getDynatraceSpan hands it
	 * out.
	 */
	private final Span dtSpan;

	public DynatraceCompositeSpan(Span otelSpan, Span dtSpan) {
		this.otelSpan = otelSpan;
		this.dtSpan = dtSpan;
	}

	public Span getDynatraceSpan() {
		return dtSpan;
	}

	@Override
	@OpenTelemetryAPI
	public <T> Span setAttribute(AttributeKey<T> key, T value) {
		otelSpan.setAttribute(key, value);
		dtSpan.setAttribute(key, value);
		// Returning this instead of a delegate's result means setAttribute(a, 1).setAttribute(b,
		// 2) updates both spans twice, not just one of them.
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span addEvent(String name, Attributes attributes) {
		otelSpan.addEvent(name, attributes);
		dtSpan.addEvent(name, attributes);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span addEvent(String name, Attributes attributes, long timestamp, TimeUnit unit) {
		otelSpan.addEvent(name, attributes, timestamp, unit);
		dtSpan.addEvent(name, attributes, timestamp, unit);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span setStatus(StatusCode statusCode) {
		otelSpan.setStatus(statusCode);
		dtSpan.setStatus(statusCode);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span setStatus(StatusCode statusCode, String description) {
		otelSpan.setStatus(statusCode, description);
		dtSpan.setStatus(statusCode, description);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span recordException(Throwable exception) {
		otelSpan.recordException(exception);
		dtSpan.recordException(exception);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span recordException(Throwable exception, Attributes additionalAttributes) {
		otelSpan.recordException(exception, additionalAttributes);
		dtSpan.recordException(exception, additionalAttributes);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public Span updateName(String name) {
		otelSpan.updateName(name);
		dtSpan.updateName(name);
		return this;
	}

	@Override
	@OpenTelemetryAPI
	public void end() {
		// Same order as the other mutators; there is no exception handling, so an exception from
		// the first end call propagates before the agent span is ended.
		otelSpan.end();
		dtSpan.end();
	}

	@Override
	@OpenTelemetryAPI
	public void end(long timestamp, TimeUnit unit) {
		otelSpan.end(timestamp, unit);
		dtSpan.end(timestamp, unit);
	}

	@Override
	@OpenTelemetryAPI
	public SpanContext getSpanContext() {
		// Propagation and child spans see only the OpenTelemetry span's trace and span ids, never
		// those of the agent span.
		return otelSpan.getSpanContext();
	}

	@Override
	@OpenTelemetryAPI
	public boolean isRecording() {
		// Callers deciding whether to record follow the OpenTelemetry span whatever the agent
		// span's own state.
		return otelSpan.isRecording();
	}

	@Override
	public String toString() {
		return "DynatraceCompositeSpan{otelSpan=" + otelSpan + ", dtSpan=" + dtSpan + '}';
	}
}
