/*
 * Tracks one activation of a span on the current thread as an entry in a stack held by the scope
 * manager's thread-local. The constructor remembers the scope that was current and installs
 * itself, and close puts that remembered scope back. If activation also activated a span node,
 * close deactivates that node on the opening thread and passes in the span sub path and sub path
 * reference that were current before activation. Close acts only on the thread's innermost scope
 * and does its work at most once, finishing the wrapped span last if requested.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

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

	/**
	 * Scope that was current on this thread at construction, or null for the outermost one;
	 * restoring it on close is what makes nested scopes unwind in LIFO order.
	 */
	private final DynatraceScope toRestore;

	private final boolean hasActivatedSpanNode;

	private final boolean finishSpanOnClose;

	/**
	 * Recorded because the node can only be deactivated on the activating thread; close compares
	 * the calling thread against this.
	 */
	private final Thread openingThread;

	/**
	 * Handed back to deactivateNode on close; null whenever no node was activated.
	 */
	private final SpanSubPath previousSpanSubPath;

	private final SubPathReference previousSubPathReference;

	private boolean isClosed;

	DynatraceScope(DynatraceScopeManager scopeManager, Span wrapped, boolean hasActivatedSpanNode, boolean finishSpanOnClose, SpanSubPath previousSpanSubPath, SubPathReference previousSubPathReference) {
		this.scopeManager = scopeManager;
		this.wrapped = wrapped;
		// Must read the current scope before the last constructor line overwrites it, otherwise
		// toRestore would refer to this scope itself.
		toRestore = scopeManager.tlsScope.get();
		this.hasActivatedSpanNode = hasActivatedSpanNode;
		this.finishSpanOnClose = finishSpanOnClose;
		openingThread = Thread.currentThread();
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

		if (scopeManager.tlsScope.get() != this) {
			// either there was a scope opened in between that wasn't closed, or
			// this method was called on a foreign scope
			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.ABORT, "Not called on active scope");
			}
			return;
		}
		// Together with the check above, this makes the deactivation, restore and finish below
		// happen at most once per scope.
		if (isClosed) {
			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.ABORT, "Already closed");
			}
			return;
		}
		isClosed = true;

		// A span that is not a DynatraceSpan never had a node activated by the manager, so for it
		// close only restores the thread-local and optionally finishes the span.
		if (wrapped instanceof DynatraceSpan) {
			DynatraceSpan s = (DynatraceSpan) wrapped;
			if (hasActivatedSpanNode) {
				Thread currentThread = Thread.currentThread();
				if (openingThread == currentThread) {
					try {
						s.deactivateNode(previousSpanSubPath, previousSubPathReference);
					} catch (Exception e) {
						OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
					}
				} else {
					// the node can only be deactivated on the thread that activated it
					OpenTracingSensor.get().logThrottledWarning("Closing scope on thread " + currentThread + " but opened scope on thread " + openingThread);
				}
			} else {
				if (DebugFlags.debugOpenTracingIntrospectionJava) {
					Logger.logDebug("opentracng", Logger.Padding.ABORT, "Scope did not activate span");
				}
			}
		}
		// reset after deactivating the node, so that any instrumentation inside OpenTracing API
		// after scope closing is still correctly traced on tlsScope.get()
		scopeManager.tlsScope.set(toRestore);
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "restored scope " + Reflection.getSimpleObjectId(toRestore));
		}
		// Runs after the restore, so tlsScope already points at the outer scope when finish is
		// called.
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
