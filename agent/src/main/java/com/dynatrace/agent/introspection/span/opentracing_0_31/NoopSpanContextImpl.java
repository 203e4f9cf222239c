/*
 * Span context with no identity: both ids are empty strings and baggage iteration yields nothing.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import java.util.Collections;
import java.util.Map;

final class NoopSpanContextImpl implements NoopSpanContext {

	public String toTraceId() {
		return "";
	}

	public String toSpanId() {
		return "";
	}

	@Override
	public Iterable<Map.Entry<String, String>> baggageItems() {
		return Collections.emptyList();
	}
}
