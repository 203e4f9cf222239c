/*
 * Implements the OpenTracing scope manager on top of the agent's per-thread trace tag and a
 * thread-local stack of DynatraceScope objects. activate decides whether a span can join the
 * thread's tracing. If a sub path that is not a span path is already running, the span only gets a
 * scope that never activates a node. Otherwise a DynatraceSpan is asked to activate its node, and
 * the previous span sub path and reference are kept so the scope can hand them back on close.
 * active and activeSpan read the thread-local and, when it is empty, may expose the running sub
 * path as a read-only scope carrying its trace and span ids.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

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
	// the currently active scope of this thread
	final ThreadLocal<DynatraceScope> tlsScope = new ThreadLocal<>();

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

		// Unlike active(), which only reads an existing tag, activation asks for the tag through
		// getOrCreateTraceTag.
		TraceTag traceTag = TraceTagStorage.getOrCreateTraceTag();

		if (traceTag.isSubPathStarted()) {
			// this is a Dynatrace thread and we have a sub path active
			// this might be a Dynatrace sub path or a span sub path

			SubPathReference subPathRef = traceTag.subPath.getSubPathRef();
			if (!subPathRef.isSpanPath()) {
				// we cannot attach the span to an existing Dynatrace sub path
				// so we just return a scope that won't do anything on close
				if (DebugFlags.debugOpenTracingIntrospectionJava) {
					Logger.logDebug("opentracng", Logger.Padding.ABORT, "There is already a sub path in thread local");
				}
				// Passing false and null state means close will only restore the thread-local and
				// optionally finish the span.
				DynatraceScope result = new DynatraceScope(this, span, false, finishSpanOnClose, null, null);
				if (DebugFlags.debugOpenTracingIntrospectionJava) {
					Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
				}
				return result;
			}
		}
		// Read before activateNode runs, so the scope holds the values that were current
		// beforehand.
		SpanSubPath activeSpanSubPath = traceTag.subPath.activeSpanSubPath;
		SubPathReference activeSubPathReference = traceTag.subPath.getSubPathRef();
		boolean hasActivatedSpanNode = false;

		if (span instanceof DynatraceSpan) {
			DynatraceSpan dynatraceSpan = (DynatraceSpan) span;
			try {
				// False from activateNode, or an exception thrown by it, leaves the flag false, so
				// the resulting scope performs no node deactivation on close.
				hasActivatedSpanNode = dynatraceSpan.activateNode(traceTag);
			} catch (Exception e) {
				OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
			}
		} else {
			if (DebugFlags.debugOpenTracingIntrospectionJava) {
				Logger.logDebug("opentracng", Logger.Padding.ABORT, "Got invalid span");
			}
		}

		// no node activated => nothing to restore when the scope is closed
		if (!hasActivatedSpanNode) {
			activeSpanSubPath = null;
			activeSubPathReference = null;
		}

		DynatraceScope result = new DynatraceScope(this, span, hasActivatedSpanNode, finishSpanOnClose, activeSpanSubPath, activeSubPathReference);
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
		}
		return result;
	}

	@OpenTracingAPI
	@Override
	public Scope activate(Span span) {
		// Defaults to leaving the span open when the scope closes, so the caller must finish it.
		return activate(span, false);
	}


	@OpenTracingAPI
	@Override
	public Span activeSpan() {
		// Any scope type other than the two handled below yields null.
		Scope scope = active();
		if (scope == null) {
			return null;
		} else if (scope instanceof DynatraceScope) {
			return ((DynatraceScope) scope).span();
		} else if (scope instanceof PurePathRepresentingImmutableScope) {
			return ((PurePathRepresentingImmutableScope) scope).span();
		} else {
			return null;
		}
	}
	@OpenTracingAPI
	@Override
	public Scope active() {
		// An explicitly activated scope takes precedence over the running sub path, hiding the
		// read-only view of it.
		DynatraceScope scope = tlsScope.get();
		if (scope != null) {
			return scope;
		} else if (!AgentOptions.optionDisableOpenTracingPurePathRepresentingSpanJava) {
			// A missing tag or one without a started sub path gives null; otherwise a new
			// immutable scope is built on every call, so two calls never return the same object.
			TraceTag traceTag = TraceTagStorage.getTraceTag();
			if (traceTag != null && traceTag.isSubPathStarted()) {
				return new PurePathRepresentingImmutableScope(traceTag.subPath.getSubPathRef().getTraceIdAndSpanId());
			}
		}
		return null;
	}

}
