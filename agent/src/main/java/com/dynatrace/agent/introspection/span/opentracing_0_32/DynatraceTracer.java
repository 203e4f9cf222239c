/*
 * Entry point for OpenTracing callers. It creates span builders bound to its single scope manager,
 * and moves span contexts into and out of carriers. `inject` works out which serialized link to
 * write (taken from the context, or from the live span it wraps) and dispatches on the format to
 * `FormatHttpHeaders` or `FormatBinary`. `extract` dispatches the same way and returns a new
 * context or null. Active-span and scope calls delegate to the scope manager.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.BinaryExtract;
import io.opentracing.propagation.BinaryInject;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapExtract;
import io.opentracing.propagation.TextMapInject;

public class DynatraceTracer implements Tracer {

    /**
     * Created with this tracer and passed to every builder from `buildSpan`, so `startActive`,
     * `activeSpan` and `activateSpan` all share one scope manager.
     */
    private final DynatraceScopeManager scopeManager = new DynatraceScopeManager(this);

    @OpenTracingAPI
    public ScopeManager scopeManager() {
        return scopeManager;
    }

    @OpenTracingAPI
    public Span activeSpan() {
        return scopeManager().activeSpan();
    }

    @OpenTracingAPI
    public Scope activateSpan(Span span) {
        return scopeManager().activate(span);
    }

    @OpenTracingAPI
    public Tracer.SpanBuilder buildSpan(String operationName) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceTracer.class, "buildSpan");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "operationName = " + operationName);
        }

        DynatraceSpanBuilder result = new DynatraceSpanBuilder(scopeManager, operationName);

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
        }

        return result;
    }

    @OpenTracingAPI
    public <C> void inject(SpanContext spanContext, Format<C> format, C carrier) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceTracer.class, "inject");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "spanContext = " + Reflection.getSimpleObjectId(spanContext));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "format = " + getFormatName(format));
        }

        if (spanContext instanceof PurePathRepresentingSpanContext) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore PurePath-representing span context");
            }

            return;
        }

        if (!(spanContext instanceof DynatraceSpanContext)) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore invalid span context");
            }

            return;
        }

        // A context built by extraction already holds headers or a blob; a context that wraps a
        // live span instead uses that span's current serialized link, overriding both.
        DynatraceSpanContext dsc = (DynatraceSpanContext) spanContext;

        DistributedTracingHeaders serializedLinkHeaders = dsc.getUplinkHeaders();
        byte[] serializedLinkBlob = dsc.getUplinkBlob();

        DynatraceSpan span = dsc.getSpan();
        if (span != null) {
            serializedLinkHeaders = span.getSerializedLinkHeaders();
            serializedLinkBlob = span.getSerializedLinkBlob();

            // Ignore if this span being injected shouldn't do tagging at all
            if (!span.isTagging()) {
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    Logger.logDebug("opentracng", Logger.Padding.ABORT, "No tagging allowed according to config");
                }

                return;
            }
        }

        // Formats are compared by identity with the Builtin constants, so TEXT_MAP and
        // HTTP_HEADERS are written the same way, and a custom Format object falls through to the
        // last branch. The carrier must implement the matching inject interface because it is cast
        // without a check.
        if (format == Format.Builtin.HTTP_HEADERS || format == Format.Builtin.TEXT_MAP ||
                format == Format.Builtin.TEXT_MAP_INJECT) {
            // Text and binary forms are not converted into each other: a context holding only a
            // blob writes nothing to a text carrier, and one holding only headers writes nothing
            // to a binary carrier.
            if (serializedLinkHeaders == null) {
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    Logger.logDebug("opentracng", Logger.Padding.ABORT, "Unsupported conversion from binary tag to HTTP_HEADERS/TEXT_MAP");
                }

                return;
            }

            FormatHttpHeaders.inject(spanContext, (TextMapInject) carrier, serializedLinkHeaders);
        } else if (format == Format.Builtin.BINARY || format == Format.Builtin.BINARY_INJECT) {
            if (serializedLinkBlob == null) {
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    Logger.logDebug("opentracng", Logger.Padding.ABORT, "Unsupported conversion from string tag to BINARY");
                }

                return;
            }

            FormatBinary.inject(spanContext, (BinaryInject) carrier, dsc, serializedLinkBlob);
        } else {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore unsupported format");
            }
        }
    }

    @OpenTracingAPI
    public <C> SpanContext extract(Format<C> format, C carrier) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceTracer.class, "extract");

        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "format = " + getFormatName(format));
        }

        // Same identity dispatch as inject; an unsupported format returns null, which callers
        // receive as "no context". The carrier must implement the matching extract interface.
        if (format == Format.Builtin.HTTP_HEADERS || format == Format.Builtin.TEXT_MAP ||
                format == Format.Builtin.TEXT_MAP_EXTRACT) {
            return FormatHttpHeaders.extract((TextMapExtract) carrier);
        } else if (format == Format.Builtin.BINARY || format == Format.Builtin.BINARY_EXTRACT) {
            return FormatBinary.extract((BinaryExtract) carrier);
        } else {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Ignore unsupported format");
            }

            return null;
        }
    }

    /**
     * Used only for debug output; the inject and extract variants are reported under their base
     * name, while HTTP_HEADERS keeps its own name.
     */
    private static String getFormatName(Format<?> format) {
        if (format == Format.Builtin.TEXT_MAP || format == Format.Builtin.TEXT_MAP_INJECT ||
                format == Format.Builtin.TEXT_MAP_EXTRACT) {
            return "TEXT_MAP";
        } else if (format == Format.Builtin.HTTP_HEADERS) {
            return "HTTP_HEADERS";
        } else if (format == Format.Builtin.BINARY || format == Format.Builtin.BINARY_INJECT ||
                format == Format.Builtin.BINARY_EXTRACT) {
            return "BINARY";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Holds nothing to release; the call is only traced.
     */
    @OpenTracingAPI
    public void close() {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceTracer.class, "close");
    }

}
