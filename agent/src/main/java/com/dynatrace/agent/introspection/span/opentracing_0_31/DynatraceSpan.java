/*
 * Implements an OpenTracing 0.31 span that hands tags, naming, finishing and node activation to a
 * SpanSubPath, while keeping baggage in a local map. The constructor reads everything from a
 * configured span builder. It picks a parent from an explicit span, an explicit context, or
 * otherwise the scope manager's active span, and passes that parent's links into the new
 * SpanSubPath. It then copies baggage from whichever source the sub-path ended up attached to.
 * Mutating and node-state methods hold the span's monitor, so baggage and sub-path changes from
 * different threads do not interleave, and the log methods do nothing.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import static com.dynatrace.agent.DebugFlags.debugOpenTracingIntrospectionJava;
import static com.dynatrace.agent.Logger.Padding.INFO;
import static com.dynatrace.agent.Logger.logDebug;
import static com.dynatrace.agent.Logger.traceMethodCall;
import static com.dynatrace.agent.util.Reflection.getSimpleObjectId;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.ProtobufEnums.FOREIGN_TRACER_SYSTEM;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.introspection.span.SpanUplink;

import io.opentracing.Span;
import io.opentracing.SpanContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

class DynatraceSpan implements Span {
    /**
     * Shared by every span of this class and handed to each new SpanSubPath as the method
     * identity, read through get() at construction time.
     */
    private static final LazyMethodHash METHOD = new LazyMethodHash("OpenTracing", "Span");

    private final SpanSubPath spanSubPath;
    /**
     * Insertion-ordered, so copies handed out by getBaggageItems keep the order in which keys were
     * first set; guarded by this span's monitor.
     */
    private final Map<String, String> baggageItems = new LinkedHashMap<String, String>();

    DynatraceSpan(DynatraceSpanBuilder spanBuilder) {
        DynatraceSpan parentSpan = spanBuilder.getParentSpan();
        DynatraceSpanContext parentSpanContext = spanBuilder.getParentSpanContext();

        DynatraceSpan parentActiveSpan = null;
        // The active span is only a fallback, used when the builder got neither an explicit parent
        // span nor a context and ignoreActiveSpan was not the last parent call. An active span
        // from another Span implementation cannot serve as a parent, so parentActiveSpan then
        // stays null.
        if (parentSpan == null && parentSpanContext == null && !spanBuilder.isIgnoreActiveSpan()) {
            Span activeSpan = spanBuilder.getScopeManager().activeSpan();
            if (activeSpan instanceof DynatraceSpan) {
                parentActiveSpan = (DynatraceSpan) activeSpan;
            }
        }

        if (debugOpenTracingIntrospectionJava && parentSpanContext != null) {
            logDebug("opentracng", INFO, "Span with parent span context " + getSimpleObjectId(parentSpanContext));
        }

        // An explicit parent span wins over a parent context. A context contributes a local link
        // only when it was built from a live span, not when it carries only headers or a blob.
        SpanUplink parentLocalLink = null;
        if (parentSpan != null) {
            parentLocalLink = parentSpan.getLocalLink();
        } else if (parentSpanContext != null && parentSpanContext.getSpan() != null) {
            parentLocalLink = parentSpanContext.getSpan().getLocalLink();
        }

        // Uplink headers and blob come only from a parent context, while the parent's local link
        // and the active span's local link are passed separately, so SpanSubPath decides how to
        // attach. For example, with only an active span present, headers, blob and parent link are
        // all null and only the active link is set.
        spanSubPath = new SpanSubPath(
                OpenTracingSensor.get(),
                FOREIGN_TRACER_SYSTEM.OPENTRACING,
                spanBuilder.getOperationName(),
                spanBuilder.getTags(),
                null,
                null,
                null,
                METHOD.get(),
                parentSpanContext == null ? null : parentSpanContext.getUplinkHeaders(),
                parentSpanContext == null ? null : parentSpanContext.getUplinkBlob(),
                parentLocalLink,
                parentActiveSpan == null ? null : parentActiveSpan.getLocalLink(),
                spanBuilder.isIgnoreActiveSpan());

        if (spanSubPath.hasAttachedToActiveNode()) {
            // The Span we're starting is a root Span that is to be attached to a local current active node. This
            // means that we inherit Baggage from the currently active Span.
            Span activeSpan = spanBuilder.getScopeManager().activeSpan();
            if (activeSpan != null) {
                // getContext reads an active span of this class without the tracing and debug
                // logging of the public context(), and what it returns is a snapshot of that
                // span's baggage.
                for (Entry<String, String> entry : getContext(activeSpan).baggageItems()) {
                    baggageItems.put(entry.getKey(), entry.getValue());
                }
            }
        } else {
            // The Span we're starting is either a root Span that is not attached to a local current active node, or it
            // is a local child Span. This means Baggage items are inherited either from the parent Span or the parent
            // SpanContext.
            if (parentSpan != null) {
                // putAll into this fresh map keeps the parent's order, and later setBaggageItem
                // calls on either span do not reach the other.
                baggageItems.putAll(parentSpan.baggageItems);
            } else if (parentSpanContext != null) {
                for (Entry<String, String> entry : parentSpanContext.baggageItems()) {
                    baggageItems.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Resolves a span's context for baggage inheritance: spans of this class skip the logging done
     * by context(), and any other Span goes through its own context().
     */
    private SpanContext getContext(Span span) {
        if (span instanceof DynatraceSpan) {
            DynatraceSpan ds = (DynatraceSpan) span;
            return ds.contextWithoutLogging();
        }
        return span.context();
    }

    // -- EXTERNAL INTERFACE -- //

    TraceIdAndSpanId getTraceIdAndSpanId() {
        return spanSubPath.getTraceIdAndSpanId();
    }

    DistributedTracingHeaders getSerializedLinkHeaders() {
        return spanSubPath.getSerializedLinkHeaders();
    }

    byte[] getSerializedLinkBlob() {
        return spanSubPath.getSerializedLinkBlob();
    }

    SpanUplink getLocalLink() {
        return spanSubPath.getLocalLink();
    }

    /**
     * Each call builds a new context whose baggage is a copy taken at that moment, so baggage set
     * afterwards is not visible through an earlier context.
     */
    private DynatraceSpanContext contextWithoutLogging() {
        return new DynatraceSpanContext(this);
    }

    @Override
    @OpenTracingAPI
    public SpanContext context() {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "context");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "span = " + getSimpleObjectId(this));
        }

        DynatraceSpanContext result = contextWithoutLogging();

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "result = " + getSimpleObjectId(result));
        }

        return result;
    }

    @Override
    @OpenTracingAPI
    public synchronized Span setTag(String key, String value) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setTag");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "span = " + getSimpleObjectId(this));
        }

        spanSubPath.setTag(key, value);

        return this;
    }

    @Override
    @OpenTracingAPI
    public synchronized Span setTag(String key, boolean value) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setTag");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "span = " + getSimpleObjectId(this));
        }

        spanSubPath.setTag(key, value);

        return this;
    }

    @Override
    @OpenTracingAPI
    public synchronized Span setTag(String key, Number value) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setTag");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "span = " + getSimpleObjectId(this));
        }

        spanSubPath.setTag(key, value);

        return this;
    }

    /**
     * Log events are not recorded; returning this keeps fluent call chains working, as in the
     * other log overloads.
     */
    @Override
    @OpenTracingAPI
    public Span log(Map<String, ?> fields) {
        // No-op.
        return this;
    }

    @Override
    @OpenTracingAPI
    public Span log(long timestampMicroseconds, Map<String, ?> fields) {
        // No-op.
        return this;
    }

    @Override
    @OpenTracingAPI
    public Span log(String event) {
        // No-op.
        return this;
    }

    @Override
    @OpenTracingAPI
    public Span log(long timestampMicroseconds, String event) {
        // No-op.
        return this;
    }

    @Override
    @OpenTracingAPI
    public synchronized DynatraceSpan setBaggageItem(String key, String value) {
        // A null key or value is dropped without error. An existing key is overwritten in place
        // and keeps its original position.
        if (key == null || value == null) {
            return this;
        }

        baggageItems.put(key, value);

        return this;
    }

    @Override
    @OpenTracingAPI
    public synchronized String getBaggageItem(String key) {
        return baggageItems.get(key);
    }

    /**
     * Copies under the span's lock, so a span-backed context can iterate its baggage later without
     * holding this span's monitor.
     */
    synchronized Map<String, String> getBaggageItems() {
        return new LinkedHashMap<String, String>(baggageItems);
    }

    @Override
    @OpenTracingAPI
    public synchronized DynatraceSpan setOperationName(String operationName) {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setOperationName");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "span = " + getSimpleObjectId(this));
            logDebug("opentracng", INFO, "operationName = " + operationName);
        }

        spanSubPath.setSpanName(operationName);

        return this;
    }

    @Override
    @OpenTracingAPI
    public synchronized void finish() {
        traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "finish");

        if (debugOpenTracingIntrospectionJava) {
            logDebug("opentracng", INFO, "span = " + getSimpleObjectId(this));
        }

        // Any Exception from the sub-path is logged as a warning and swallowed, so the
        // instrumented caller never sees an error from finishing.
        try {
            spanSubPath.finish();
        } catch (Exception e) {
            OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
        }
    }

    @Override
    @OpenTracingAPI
    public void finish(long finishMicros) {
        // This method is not supported. Simply behave like if we were called without a timestamp.
        finish();
    }

    /**
     * These node-state methods delegate while holding this span's monitor, so they run one at a
     * time with setTag, setOperationName, finish and baggage changes on the same span.
     */
    synchronized boolean isActive() {
        return spanSubPath.isActive();
    }

    synchronized boolean activateNode(TraceTag traceTag) {
        return spanSubPath.activateNode(traceTag);
    }

    synchronized void deactivateNode(SpanSubPath previousSpanSubPath, SubPathReference previousSubPathReference) {
        spanSubPath.deactivateNode(previousSpanSubPath, previousSubPathReference);
    }

    synchronized boolean isTagging() {
        return spanSubPath.isTagging();
    }
}
