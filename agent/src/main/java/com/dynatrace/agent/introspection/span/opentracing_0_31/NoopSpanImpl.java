/*
 * Span that records nothing. Every tag, log, baggage and name setter returns this same object, so
 * chained calls keep working. Both finish methods do nothing, and getBaggageItem returns null for
 * any key.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import io.opentracing.SpanContext;

import java.util.Map;

final class NoopSpanImpl implements NoopSpan {

	@Override
	public SpanContext context() {
		// Returns the one shared empty context instead of creating a new object for each call.
		return NoopSpanContext.INSTANCE;
	}

	@Override
	public void finish() {
		// no-op
	}

	@Override
	public void finish(long finishMicros) {
		// no-op
	}

	@Override
	public NoopSpan setTag(String key, String value) {
		return this;
	}

	@Override
	public NoopSpan setTag(String key, boolean value) {
		return this;
	}

	@Override
	public NoopSpan setTag(String key, Number value) {
		return this;
	}

	@Override
	public NoopSpan log(Map<String, ?> fields) {
		return this;
	}

	@Override
	public NoopSpan log(long timestampMicroseconds, Map<String, ?> fields) {
		return this;
	}

	@Override
	public NoopSpan log(String event) {
		return this;
	}

	@Override
	public NoopSpan log(long timestampMicroseconds, String event) {
		return this;
	}

	@Override
	public NoopSpan setBaggageItem(String key, String value) {
		return this;
	}

	@Override
	public String getBaggageItem(String key) {
		return null;
	}

	@Override
	public NoopSpan setOperationName(String operationName) {
		return this;
	}

	@Override
	public String toString() {
		// Prints the interface name instead of an object identity, so every instance reads the
		// same in logs.
		return NoopSpan.class.getSimpleName();
	}
}
