/*
 * Adapts the OpenTelemetry Span interface onto a SpanSubPath: the constructor works out how the
 * new span links to a parent, builds the sub path and then a DynatraceSpanContext, and each later
 * API call is forwarded to that sub path. The parent link comes from an explicit parent span if
 * there is one, otherwise from headers supplied by the builder, otherwise from the span active in
 * the current Context. Composite spans are unwrapped first at each of these steps. tryActivate
 * checks the thread's TraceTag before calling activateNode. buildSpanEventData converts
 * OpenTelemetry event attributes into an Attribute array for the sub path.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.introspection.span.SpanUplink;
import com.dynatrace.agent.introspection.span.config.Attribute;
import com.dynatrace.agent.introspection.span.config.SpanEventData;
import com.dynatrace.agent.util.DateUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Methods that touch spanSubPath are synchronized on the instance, so concurrent calls on one span
 * reach the sub path one at a time; getSpanContext needs no lock because spanContext is final and
 * set in the constructor.
 */
public class DynatraceSpan implements Span {

    /**
     * Resolved through get() in every constructor call and handed to SpanSubPath as the method
     * identity of each span.
     */
    private static final LazyMethodHash METHOD = new LazyMethodHash("OpenTelemetry", "Span");

    /**
     * Holds all recorded span state; every setter, end, activation and state query in this class
     * delegates to it.
     */
    protected final SpanSubPath spanSubPath;

    /**
     * Created last in the constructor, from this span and a parent context that may be null.
     */
    private final SpanContext spanContext;

    public DynatraceSpan(DynatraceSpanBuilder spanBuilder) {
        // May be null when the builder has no explicit parent; both instanceof checks below are
        // then false.
        Span parentSpan = spanBuilder.getParentSpan();

        SpanUplink parentSpanLocalLink = null;
        // A composite wraps a DynatraceSpan, so unwrapping it lets a composite parent supply the
        // same local link as its inner span; any other span type leaves parentSpanLocalLink null.
        Span decomposedParentSpan = parentSpan instanceof DynatraceCompositeSpan
                ? ((DynatraceCompositeSpan) parentSpan).getDynatraceSpan()
                : parentSpan;

        if (decomposedParentSpan instanceof DynatraceSpan) {
            DynatraceSpan ds = (DynatraceSpan) decomposedParentSpan;
            parentSpanLocalLink = ds.getLocalLink();
        } else if (decomposedParentSpan instanceof PurePathRepresentingImmutableSpan) {
            PurePathRepresentingImmutableSpan pris = (PurePathRepresentingImmutableSpan) decomposedParentSpan;
            parentSpanLocalLink = pris.getLocalLink();
        }

        DistributedTracingHeaders parentHeaders = spanBuilder.getParentHeaders();

        SpanUplink parentActiveSpanLink = null;
        SpanContext parentActiveSpanContext = null;
        // The active span is consulted only when there is no explicit parent link, no builder
        // headers and the builder does not ask to ignore it. For example, an explicit
        // DynatraceSpan parent sets parentSpanLocalLink and this whole block is skipped.
        if (parentSpanLocalLink == null && parentHeaders == null && !spanBuilder.isIgnoreActiveSpan()) {

            // No explicit parent: fall back to the span that is active in the current context
            Span activeSpan = Span.fromContextOrNull(Context.current());
            Span decomposedActiveSpan = activeSpan instanceof DynatraceCompositeSpan
                    ? ((DynatraceCompositeSpan) activeSpan).getDynatraceSpan()
                    : activeSpan;

            if (decomposedActiveSpan instanceof DynatraceSpan) {
                DynatraceSpan parentActiveSpan = (DynatraceSpan) decomposedActiveSpan;
                parentActiveSpanLink = parentActiveSpan.getLocalLink();
                // Per spec: "A new span should set the the child SpanId as the parent's SpanId and both TraceId and
                // TraceFlags must be copied"
                parentActiveSpanContext = parentActiveSpan.getSpanContext();
            } else if (decomposedActiveSpan instanceof PurePathRepresentingImmutableSpan) {
                PurePathRepresentingImmutableSpan pris = (PurePathRepresentingImmutableSpan) decomposedActiveSpan;
                parentActiveSpanLink = pris.getLocalLink();
                // Per spec: "A new span should set the the child SpanId as the parent's SpanId and both TraceId and
                // TraceFlags must be copied"
                parentActiveSpanContext = pris.getSpanContext();
            } else if (decomposedActiveSpan instanceof NonRecordingDynatraceSpan) {
                // A non-recording span offers only headers, so they become parentHeaders and no
                // local link or active context is taken from it.
                parentHeaders = ((NonRecordingDynatraceSpan) decomposedActiveSpan).getHeaders();
            }
        }

        // Keys are flattened to their string names; if two keys share a name, the later one in
        // iteration order overwrites the earlier in this HashMap.
        Map<String, Object> attributes = new HashMap<String, Object>(spanBuilder.getAttributes().size());
        for (Map.Entry<AttributeKey<?>, Object> entry : spanBuilder.getAttributes().entrySet()) {
            attributes.put(entry.getKey().getKey(), entry.getValue());
        }

        // The attribute map is wrapped unmodifiable before being handed over. The link arguments
        // are the parent headers, a null, the explicit parent link, the active span link and the
        // ignore flag, and at most one of the first and third sources was filled above. convert
        // yields null for a kind it does not list.
        spanSubPath = new SpanSubPath(OpenTelemetrySensor.get(), ProtobufEnums.FOREIGN_TRACER_SYSTEM.OPENTELEMETRY,
                spanBuilder.getSpanName(), Collections.unmodifiableMap(attributes),
                spanBuilder.getInstrumentationLibrary().getName(),
                spanBuilder.getInstrumentationLibrary().getVersion(),
                convert(spanBuilder.getSpanKind()), METHOD.get(),
                // link data
                parentHeaders, null, parentSpanLocalLink,
                parentActiveSpanLink, spanBuilder.isIgnoreActiveSpan());

        TraceTag traceTag = TraceTagStorage.getTraceTag();
        SpanContext parentSpanContext = null;
        // A parent context is recorded only when the thread has no TraceTag or its sub path has
        // not started; otherwise parentSpanContext stays null. Because the explicit parent is
        // checked second, it overwrites the active one: with both valid, the explicit parent's
        // context wins.
        if (traceTag == null || !traceTag.subPath.isStarted()) {
            // Only reference a parent span context when no sub path has been started on this thread;
            // an explicit valid parent span takes precedence over the active one
            if (parentActiveSpanContext != null && parentActiveSpanContext.isValid()) {
                parentSpanContext = parentActiveSpanContext;
            }
            if (parentSpan != null && parentSpan.getSpanContext().isValid()) {
                parentSpanContext = parentSpan.getSpanContext();
            }
        }

        // spanSubPath is already assigned at this point, so the context built from this partly
        // constructed object can reach it.
        spanContext = new DynatraceSpanContext(this, parentSpanContext);
    }

    /**
     * Maps the five OpenTelemetry kinds one to one; any other value yields null, which is passed
     * on to SpanSubPath unchanged.
     */
    private static ProtobufEnums.SPAN_KIND convert(SpanKind spanKind) {
        switch (spanKind) {
        case INTERNAL:
            return ProtobufEnums.SPAN_KIND.INTERNAL;
        case SERVER:
            return ProtobufEnums.SPAN_KIND.SERVER;
        case CLIENT:
            return ProtobufEnums.SPAN_KIND.CLIENT;
        case PRODUCER:
            return ProtobufEnums.SPAN_KIND.PRODUCER;
        case CONSUMER:
            return ProtobufEnums.SPAN_KIND.CONSUMER;
        default:
            return null;
        }
    }

    DistributedTracingHeaders getSerializedLinkHeaders() {
        return spanSubPath.getSerializedLinkHeaders();
    }

    /**
     * Used by the constructor of a child span to link to this span as its parent.
     */
    SpanUplink getLocalLink() {
        return spanSubPath.getLocalLink();
    }

    TraceIdAndSpanId getTraceIdAndSpanId() {
        return spanSubPath.getTraceIdAndSpanId();
    }

    @OpenTelemetryAPI
    @Override
    public SpanContext getSpanContext() {
        return spanContext;
    }

    @OpenTelemetryAPI
    @Override
    public synchronized <T> Span setAttribute(AttributeKey<T> key, @Nonnull T value) {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "setAttribute");
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
        }

        spanSubPath.setTag(key.getKey(), value);
        return this;
    }

    @OpenTelemetryAPI
    @Override
    public synchronized Span addEvent(String name, Attributes attributes) {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "addEvent");
        if (AgentOptions.optionDisableOpenTelemetryAddSpanEventJava) {
            if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                Logger.logDebug("opentel   ", Logger.Padding.ABORT, "addEvent disabled");
            }
            return this;
        }
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "event name = " + name);
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "attributes = " + attributes);
        }

        spanSubPath.addEvent(buildSpanEventData(name, attributes));
        return this;
    }

    @Override
    @OpenTelemetryAPI
    public synchronized Span addEvent(String name, Attributes attributes, long timestamp, TimeUnit unit) {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "addEvent");
        if (AgentOptions.optionDisableOpenTelemetryAddSpanEventJava) {
            if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                Logger.logDebug("opentel   ", Logger.Padding.ABORT, "addEvent disabled");
            }
            return this;
        }
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "event name = " + name);
            Logger.logDebug("opentel   ", Logger.Padding.INFO,
                    "attributes = " + Reflection.getSimpleObjectId(attributes));
            Logger.logDebug("opentel   ", Logger.Padding.INFO,
                    "ignored: timestamp = " + timestamp + ", unit=" + unit);
        }

        spanSubPath.addEvent(buildSpanEventData(name, attributes));
        return this;
    }

    @OpenTelemetryAPI
    public synchronized Span setStatus(StatusCode statusCode) {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "setStatus");
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
        }

        spanSubPath.setStatus(convert(statusCode));
        return this;
    }

    @OpenTelemetryAPI
    @Override
    public synchronized Span setStatus(StatusCode statusCode, String description) {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "setStatus");
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
        }

        spanSubPath.setStatus(convert(statusCode), description);
        return this;
    }

    /**
     * Only OK and ERROR have counterparts; UNSET and any other value become null.
     */
    private static ProtobufEnums.SPAN_STATUS_CODE convert(StatusCode statusCode) {
        switch (statusCode) {
        case OK:
            return ProtobufEnums.SPAN_STATUS_CODE.OK;
        case ERROR:
            return ProtobufEnums.SPAN_STATUS_CODE.ERROR;
        default:
            return null;
        }
    }

    @OpenTelemetryAPI
    public synchronized Span recordException(Throwable exception) {
        // Exceptions are not recorded
        return this;
    }

    @OpenTelemetryAPI
    @Override
    public synchronized Span recordException(Throwable exception, Attributes additionalAttributes) {
        // Exceptions are not recorded
        return this;
    }

    @OpenTelemetryAPI
    @Override
    public synchronized Span updateName(String name) {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "updateName");
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "name = " + name);
        }

        spanSubPath.setSpanName(name);
        return this;
    }

    @OpenTelemetryAPI
    @Override
    public synchronized void end() {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "end");
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "name = " + spanSubPath.getSpanName());
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "trace ID = " + spanContext.getTraceId());
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span ID = " + spanContext.getSpanId());
        }
        endInternal();
    }

    @Override
    @OpenTelemetryAPI
    public synchronized void end(long timestamp, TimeUnit unit) {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpan.class, "end");
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "timestamp = " + timestamp);
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "unit = " + unit);
            // A readable date is printed only for millisecond timestamps; other units show the raw
            // number alone.
            if (unit == TimeUnit.MILLISECONDS) {
                Logger.logDebug("opentel   ", Logger.Padding.INFO, "date = " + DateUtil.formatEpoch(timestamp));
            }
        }

        endInternal();
    }

    /**
     * Not synchronized itself; both callers hold the span's lock when they reach it.
     */
    private void endInternal() {
        spanSubPath.finish();
    }

    @OpenTelemetryAPI
    @Override
    public synchronized boolean isRecording() {
        return spanSubPath.isRecording();
    }

    public SpanSubPath getSpanSubPath() {
        return spanSubPath;
    }

    /**
     * Returns true only when activateNode succeeds. The thread must either have no started sub
     * path, or one whose reference is a span path with a span node on top. The span itself must be
     * neither active nor finished.
     */
    public synchronized boolean tryActivate(TraceTag traceTag) {
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "enter tryActivate");
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
        }

        // A null or unstarted tag needs no checks and goes straight to the state check below.
        if (traceTag == null || !traceTag.isSubPathStarted()) {
            // no active sub path
        } else {
            // check if SpanNode is on top
            SubPathReference subPathRef = traceTag.subPath.getSubPathRef();
            // A started sub path that is not a span path belongs to some other kind of tracing, so
            // activation is refused.
            if (!subPathRef.isSpanPath()) {
                if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                    Logger.logDebug("opentel   ", Logger.Padding.ABORT, "There is already a sub path in thread local");
                }
                return false;
            }
            if (!subPathRef.isSpanNode()) {
                if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                    Logger.logDebug("opentel   ", Logger.Padding.ABORT, "Span is not the top node");
                }
                return false;
            }
        }
        // activate internal Span
        boolean hasActivatedSpanNode = false;
        boolean isActive = spanSubPath.isActive();
        boolean isFinished = spanSubPath.isFinished();
        // Prevents activating a node twice and activating one whose sub path has already finished;
        // in either case the method returns false.
        if (isActive || isFinished) {
            if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                Logger.logDebugF("opentel   ", Logger.Padding.ABORT, "can't activate span node (active=%b, finished=%b)",
                        isActive, isFinished);
            }
        } else {
            try {
                hasActivatedSpanNode = activateNode(traceTag);
            } catch (Throwable t) {
                IntrospectionBase.rethrowIfNecessary(t);
                OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", t);
            }
        }
        return hasActivatedSpanNode;
    }

    /**
     * Returns null when the context holds no span, a span of another type, or a composite whose
     * inner span is not a DynatraceSpan.
     */
    public static DynatraceSpan getCurrentDynatraceSpan() {
        Span currentActiveSpan = Span.fromContextOrNull(Context.current());
        if (currentActiveSpan instanceof DynatraceSpan) {
            return (DynatraceSpan) currentActiveSpan;
        } else if (currentActiveSpan instanceof DynatraceCompositeSpan) {
            DynatraceCompositeSpan dcs = (DynatraceCompositeSpan) currentActiveSpan;
            Span dtSpan = dcs.getDynatraceSpan();
            if (dtSpan instanceof DynatraceSpan) {
                return (DynatraceSpan) dtSpan;
            }
        }

        return null;
    }

    synchronized boolean activateNode(TraceTag traceTag) {
        return spanSubPath.activateNode(traceTag);
    }

    /**
     * The previous sub path and reference are passed through unchanged to the sub path, which does
     * the work under this span's lock.
     */
    synchronized void deactivateNode(SpanSubPath previousSpanSubPath, SubPathReference previousSubPathReference) {
        spanSubPath.deactivateNode(previousSpanSubPath, previousSubPathReference);
    }

    public synchronized boolean isTagging() {
        return spanSubPath.isTagging();
    }

    public synchronized boolean hasSubPath() {
        return spanSubPath.hasSubPath();
    }

    /**
     * Returns null for a null or empty name, so no event data is built. A null or empty attribute
     * set gives a null array rather than an empty one.
     */
    private SpanEventData buildSpanEventData(String name, Attributes attributes) {
        if (StringUtils.isNullOrEmpty(name)) {
            return null;
        }

        Attribute[] attributesToNative;
        if (attributes == null || attributes.isEmpty()) {
            attributesToNative = null;
        } else {
            List<Attribute> convertedAttributes = new ArrayList<Attribute>(attributes.size());

            // Strings are truncated to the configured span-attribute limit, scalar values are
            // unboxed, and the four array types are serialized as JSON array strings. For example,
            // a LONG_ARRAY value given as a List becomes one string attribute under the same key.
            attributes.forEach((k, v) -> {
                switch (k.getType()) {
                case STRING:
                    convertedAttributes.add(new Attribute(k.getKey(), StringUtils.maybeTruncate((String) v,
                            Agent.getConfig().getStringTruncationLimitSpanAttribute())));
                    break;
                case BOOLEAN:
                    convertedAttributes.add(new Attribute(k.getKey(), (boolean) (Boolean) v));
                    break;
                case DOUBLE:
                    convertedAttributes.add(new Attribute(k.getKey(), (double) (Double) v));
                    break;
                case LONG:
                    convertedAttributes.add(new Attribute(k.getKey(), (long) (Long) v));
                    break;
                case STRING_ARRAY:
                case BOOLEAN_ARRAY:
                case LONG_ARRAY:
                case DOUBLE_ARRAY:
                    // An array-typed value that is not a List is dropped without a debug message.
                    if (v instanceof List)
                        convertedAttributes.add(new Attribute(k.getKey(), JSONObject.JSONArray.toJSONString((List) v)));
                    break;
                // Other types are skipped, so the resulting array can be shorter than
                // attributes.size().
                default:
                    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
                        Logger.logDebugF("opentel   ", "Skip SpanAttribute key=%s, attributeType=%s", k.getKey(),
                                k.getType().toString());
                    }
                    break;
                }
            });

            // The array length equals the number of attributes actually converted, never the size
            // of the input set.
            attributesToNative = convertedAttributes.toArray(new Attribute[convertedAttributes.size()]);
        }

        return new SpanEventData(name, attributesToNative);
    }
}
