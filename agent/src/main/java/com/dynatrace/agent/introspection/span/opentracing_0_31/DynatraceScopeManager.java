/*
 * OpenTracing 0.31 ScopeManager that keeps each thread's active scope in tlsScope. DynatraceScope
 * pushes itself onto it when constructed and pops it on close. activate decides whether the span
 * gets its own agent node. If a sub path other than a span path is already running, it only
 * extends the scope stack. Otherwise it tries activateNode on a DynatraceSpan and passes the
 * previous span sub path and reference to the scope so close can restore them. active returns the
 * top of the thread's stack. When the stack is empty, and the option allows it, active instead
 * returns an immutable scope representing the running sub path.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.Scope;
import io.opentracing.ScopeManager;
import io.opentracing.Span;

class DynatraceScopeManager implements ScopeManager {
    private final DynatraceTracer tracer;

    /**
     * Package-private: DynatraceScope reads and writes it directly in its constructor and in
     * close.
     */
    final ThreadLocal<DynatraceScope> tlsScope = new ThreadLocal<DynatraceScope>();

    public DynatraceScopeManager(DynatraceTracer tracer) {
        this.tracer = tracer;
    }

    @OpenTracingAPI
    @Override
    public Scope activate(Span span, boolean finishSpanOnClose) {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceScopeManager.class, "activate");
        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(tracer));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(span));
        }

        // Creates the trace tag if none exists. active() below only looks one up and never creates
        // it.
        final TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();
        if (traceTag.isSubPathStarted()) {
            final SubPathReference subPathRef = traceTag.subPath.getSubPathRef();
            if (! subPathRef.isSpanPath()) {
                // A sub path that is not a span path is already open: don't activate this span,
                // but still keep the hierarchy of DynatraceScopes.
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    Logger.logDebug("opentracng", Logger.Padding.ABORT, "There is already a sub path in thread local");
                }
                // No node is activated and there is nothing to restore. close will only pop the
                // stack and optionally finish the span.
                DynatraceScope result = new DynatraceScope(this, span, false, finishSpanOnClose, null, null);
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
                }
                return result;
            }
        }

        // Captured before activateNode runs, so they hold the values close must restore when
        // deactivating.
        SpanSubPath activeSpanSubPath = traceTag.subPath.activeSpanSubPath;
        SubPathReference activeSubPathReference = traceTag.subPath.getSubPathRef();
        boolean hasActivatedSpanNode = false;
        if (span instanceof DynatraceSpan) {
            DynatraceSpan dynatraceSpan = (DynatraceSpan) span;
            try {
                // An exception here is logged and treated as "not activated". A scope is still
                // returned.
                hasActivatedSpanNode = dynatraceSpan.activateNode(traceTag);
            } catch (Exception e) {
                OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
            }
        } else {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Got invalid span");
            }
        }
        // Without an activated node, close never deactivates, so the captured values are dropped
        // rather than kept.
        if (! hasActivatedSpanNode) {
            activeSpanSubPath = null;
            activeSubPathReference = null;
        }
        DynatraceScope result = new DynatraceScope(this, span, hasActivatedSpanNode, finishSpanOnClose, activeSpanSubPath, activeSubPathReference);
        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
        }
        return result;
    }

    /**
     * Returns null when there is no active scope, including when active() returns null.
     */
    public Span activeSpan() {
        Scope activeScope = active();
        if (activeScope == null) {
            return null;
        } else {
            return activeScope.span();
        }
    }

    @OpenTracingAPI
    @Override
    public Scope active() {
        DynatraceScope scope = tlsScope.get();
        if (scope != null) {
            return scope;
        }
        // Consulted only when this thread has no DynatraceScope, and only when the option does not
        // disable it.
        if (! AgentOptions.optionDisableOpenTracingPurePathRepresentingSpanJava) {
            final TraceTag traceTag = TraceTagStorage.getTraceTag();
            if (traceTag != null && traceTag.isSubPathStarted()) {
                // represent the currently running sub path as an immutable scope
                return new PurePathRepresentingImmutableScope(traceTag.subPath.getSubPathRef().getTraceIdAndSpanId());
            }
        }
        return null;
    }
}
