/*
 * Backs NoopSpanContext.INSTANCE: both ids are empty strings, and baggageItems returns an empty
 * immutable list, so iteration yields nothing.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import java.util.Collections;
import java.util.Map;

final class NoopSpanContextImpl implements NoopSpanContext {

    public String toTraceId() {
        return "";
    }

    public String toSpanId() {
        return "";
    }

    public Iterable<Map.Entry<String, String>> baggageItems() {
        return Collections.emptyList();
    }
}
