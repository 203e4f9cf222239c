/*
 * An OpenTracing 0.31 Scope. Scopes form a per-thread stack kept in the scope manager's thread
 * local. The constructor remembers the current top as toRestore and pushes itself; close pops back
 * to that remembered scope. Close only acts on the thread's active scope and only once. If this
 * scope activated a span node, close deactivates it on the opening thread and restores the
 * previous span sub path and reference. Finally, close finishes the span when finishSpanOnClose
 * was requested.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_31;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.Scope;
import io.opentracing.Span;

class DynatraceScope implements Scope {
    private final DynatraceScopeManager scopeManager;

    private final Span wrapped;
    private final DynatraceScope toRestore;
    private final boolean hasActivatedSpanNode;
    private final boolean finishSpanOnClose;
    private final Thread openingThread;

    private final SpanSubPath previousSpanSubPath;
    private final SubPathReference previousSubPathReference;
    private boolean isClosed;

    DynatraceScope(DynatraceScopeManager scopeManager, Span wrapped, boolean hasActivatedSpanNode, boolean finishSpanOnClose, SpanSubPath previousSpanSubPath, SubPathReference previousSubPathReference) {
        this.scopeManager = scopeManager;
        this.wrapped = wrapped;
        // Must be read before the set below. Otherwise toRestore would point at this scope itself
        // and closing would never unwind the stack.
        toRestore = scopeManager.tlsScope.get();
        this.hasActivatedSpanNode = hasActivatedSpanNode;
        this.finishSpanOnClose = finishSpanOnClose;
        this.openingThread = Thread.currentThread();
        this.previousSpanSubPath = previousSpanSubPath;
        this.previousSubPathReference = previousSubPathReference;

        scopeManager.tlsScope.set(this);
    }

    public boolean hasActivatedSpanNode() {
        return hasActivatedSpanNode;
    }

    @OpenTracingAPI
    @Override
    public void close() {
        Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceScope.class, "close");
        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "scope = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentracng", Logger.Padding.INFO, "wrapped = " + Reflection.getSimpleObjectId(wrapped));
        }
        // The early returns below leave isClosed false. A close attempted while a nested scope is
        // still open can therefore succeed later, once this scope is active again.
        if (scopeManager.tlsScope.get() != this) {
            // Scopes form a stack and must be closed in strict nesting order; only the active scope may be closed.
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Not called on active scope");
            }
            return;
        }
        if (isClosed) {
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.ABORT, "Already closed");
            }
            return;
        }
        // Marked before any other work, so a nested call to close on this same scope stops at the
        // check above.
        isClosed = true;
        if (wrapped instanceof DynatraceSpan) {
            DynatraceSpan s = (DynatraceSpan) wrapped;
            if (hasActivatedSpanNode) {
                Thread currentThread = Thread.currentThread();
                // Deactivation happens only on the thread that opened the scope. In both branches
                // the stack is still restored and the span still finished.
                if (openingThread == currentThread) {
                    try {
                        // Restores the sub path and reference that were active before this span's
                        // node was activated.
                        s.deactivateNode(previousSpanSubPath, previousSubPathReference);
                    } catch (Exception e) {
                        OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
                    }
                } else {
                    OpenTracingSensor.get().logThrottledWarning("Closing scope on thread " + currentThread + " but opened scope on thread " + openingThread);
                }
            } else {
                if (DebugFlags.debugOpenTracingIntrospectionJava) {
                    Logger.logDebug("opentracng", Logger.Padding.ABORT, "Scope did not activate span");
                }
            }
        }
        // Runs even when deactivation threw or was skipped, so the thread's scope stack stays
        // consistent.
        scopeManager.tlsScope.set(toRestore);
        if (DebugFlags.debugOpenTracingIntrospectionJava) {
            Logger.logDebug("opentracng", Logger.Padding.INFO, "restored scope " + Reflection.getSimpleObjectId(toRestore));
        }
        // Finishing happens after the previous scope is restored.
        if (finishSpanOnClose) {
            wrapped.finish();
            if (DebugFlags.debugOpenTracingIntrospectionJava) {
                Logger.logDebug("opentracng", Logger.Padding.INFO, "automatically finished span on scope close");
            }
        }
    }

    @OpenTracingAPI
    @Override
    public Span span() {
        return wrapped;
    }
}
