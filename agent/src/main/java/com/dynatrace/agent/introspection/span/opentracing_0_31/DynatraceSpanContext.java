/*
 * Carries a span's identity and baggage, built from one of three sources: distributed tracing
 * headers, a serialized blob, or a live span in this process. Only span-backed contexts return a
 * span, which the span constructor uses as a local parent link. Headers and blob are passed into
 * the new sub-path as uplink data instead.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentracing.SpanContext;

import java.util.Map;
import java.util.Map.Entry;

class DynatraceSpanContext implements SpanContext {
    private final TraceIdAndSpanId traceIdAndSpanId;
    private final DistributedTracingHeaders uplinkHeaders;
    private final byte[] uplinkBlob;
    private final DynatraceSpan span;
    private final Map<String, String> baggageItems;

    /**
     * The baggage map is stored as given, not copied, and toString turns a missing trace and span
     * id into an empty string.
     */
    DynatraceSpanContext(DistributedTracingHeaders uplinkHeaders, Map<String, String> baggageItems) {
        this.traceIdAndSpanId = Links.tryExtractSpanId(uplinkHeaders);
        this.uplinkHeaders = uplinkHeaders;
        this.uplinkBlob = null;
        this.span = null;
        this.baggageItems = baggageItems;
    }

    DynatraceSpanContext(byte[] uplinkBlob, Map<String, String> baggageItems) {
        this.traceIdAndSpanId = Links.tryExtractSpanId(uplinkBlob);
        this.uplinkHeaders = null;
        this.uplinkBlob = uplinkBlob;
        this.span = null;
        this.baggageItems = baggageItems;
    }

    /**
     * Baggage is a copy taken from the span, so later setBaggageItem calls on that span do not
     * change this context.
     */
    DynatraceSpanContext(DynatraceSpan span) {
        this.traceIdAndSpanId = span.getTraceIdAndSpanId();
        this.uplinkHeaders = null;
        this.uplinkBlob = null;
        this.span = span;
        this.baggageItems = span.getBaggageItems();
    }

    DistributedTracingHeaders getUplinkHeaders() {
        return uplinkHeaders;
    }

    byte[] getUplinkBlob() {
        return uplinkBlob;
    }

    DynatraceSpan getSpan() {
        return span;
    }

    @Override
    @OpenTracingAPI
    public Iterable<Entry<String, String>> baggageItems() {
        return baggageItems.entrySet();
    }

    int getBaggageCount() {
        return baggageItems.size();
    }

    @Override
    public String toString() {
        return traceIdAndSpanId == null ? "" : traceIdAndSpanId.toString();
    }
}
