/*
 * Holds a span's link in one of three forms: headers taken from a carrier, a binary blob taken
 * from a carrier, or a live local span. Each constructor fills exactly one of uplinkHeaders,
 * uplinkBlob and span, and sets the other two to null. The tracer's inject reads these to choose
 * what it serializes. Trace and span ids are resolved once at construction and exposed as hex
 * strings.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.TraceIdAndSpanId;

import io.opentracing.SpanContext;

import java.util.Map;

class DynatraceSpanContext implements SpanContext {

    private final TraceIdAndSpanId traceIdAndSpanId;

    private final DistributedTracingHeaders uplinkHeaders;
    private final byte[] uplinkBlob;
    private final DynatraceSpan span;
    private final Map<String, String> baggageItems;

    DynatraceSpanContext(DistributedTracingHeaders uplinkHeaders, Map<String, String> baggageItems) {
        // A null result from the extraction makes `toTraceId`, `toSpanId` and `toString` return
        // empty strings instead of ids.
        traceIdAndSpanId = Links.tryExtractSpanId(uplinkHeaders);

        this.uplinkHeaders = uplinkHeaders;
        this.uplinkBlob = null;
        this.span = null;
        this.baggageItems = baggageItems;
    }

    DynatraceSpanContext(byte[] uplinkBlob, Map<String, String> baggageItems) {
        traceIdAndSpanId = Links.tryExtractSpanId(uplinkBlob);

        this.uplinkHeaders = null;
        this.uplinkBlob = uplinkBlob;
        this.span = null;
        this.baggageItems = baggageItems;
    }

    DynatraceSpanContext(DynatraceSpan span) {
        // Ids and baggage come from the live span, and `getSpan()` lets inject use that span's
        // current serialized link.
        traceIdAndSpanId = span.getTraceIdAndSpanId();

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

    @OpenTracingAPI
    public String toTraceId() {
        // to hex string
        return traceIdAndSpanId == null ? "" : traceIdAndSpanId.getTraceIdAsHexString();
    }

    @OpenTracingAPI
    public String toSpanId() {
        // to hex string
        return traceIdAndSpanId == null ? "" : traceIdAndSpanId.getSpanIdAsHexString();
    }

    @OpenTracingAPI
    public Iterable<Map.Entry<String, String>> baggageItems() {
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
