/*
 * Implements an OpenTracing span whose data lives in a SpanSubPath created at construction; tag
 * and name setters, finish and node activation delegate to it under the span's lock. The
 * constructor resolves parents in a fixed order: an explicit parent span, then a parent context
 * with its uplink headers, blob and, if it wraps a span, that span's local link. Only when neither
 * is given and the builder does not ignore it is the scope manager's active span used. Baggage is
 * kept locally in an insertion-ordered map and seeded at creation. Log calls are accepted but
 * discard their data.
 */
package com.dynatrace.agent.introspection.span.opentracing_0_32;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.span.OpenTracingSensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.introspection.span.SpanUplink;
import com.dynatrace.agent.util.Reflection;

import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.tag.Tag;

import java.util.LinkedHashMap;
import java.util.Map;

class DynatraceSpan implements Span {

	/**
	 * Shared by all spans and passed to every SpanSubPath as its method hash.
	 */
	private static final LazyMethodHash METHOD = new LazyMethodHash("OpenTracing", "Span");

	private final SpanSubPath spanSubPath;

	/**
	 * setBaggageItem stores only pairs whose key and value are both non-null; reads and writes
	 * after construction go through synchronized methods.
	 */
	private final Map<String, String> baggageItems = new LinkedHashMap<>();

	DynatraceSpan(DynatraceSpanBuilder spanBuilder) {
		DynatraceSpan parentSpan = spanBuilder.getParentSpan();
		DynatraceSpanContext parentSpanContext = spanBuilder.getParentSpanContext();
		DynatraceSpan parentActiveSpan = null;
		// The active span is only a fallback: an explicit parent span or context takes precedence,
		// ignoreActiveSpan disables the lookup, and an active span of another implementation is
		// not used.
		if (parentSpan == null && parentSpanContext == null && !spanBuilder.isIgnoreActiveSpan()) {
			Span activeSpan = spanBuilder.getScopeManager().activeSpan();
			if (activeSpan instanceof DynatraceSpan) {
				parentActiveSpan = (DynatraceSpan) activeSpan;
			}
		}

		if (DebugFlags.debugOpenTracingIntrospectionJava && parentSpanContext != null) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "Span with parent span context " + Reflection.getSimpleObjectId(parentSpanContext));
		}
		SpanUplink parentLocalLink = null;
		// A parent context contributes a local link only when it refers to a span; otherwise
		// parentLocalLink stays null.
		if (parentSpan != null) {
			parentLocalLink = parentSpan.getLocalLink();
		} else if (parentSpanContext != null) {
			if (parentSpanContext.getSpan() != null) {
				parentLocalLink = parentSpanContext.getSpan().getLocalLink();
			}
		}
		// Remote uplink data comes only from the parent context, while the explicit parent's link
		// and the active span's link are passed as separate arguments.
		spanSubPath = new SpanSubPath(
				OpenTracingSensor.get(),
				ProtobufEnums.FOREIGN_TRACER_SYSTEM.OPENTRACING,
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
				spanBuilder.isIgnoreActiveSpan()
				);

		// Where baggage comes from depends on how the sub path attached. If it attached to the
		// active node, baggage is copied from the current active span, which may be any Span
		// implementation. Otherwise it comes from the explicit parent span or, failing that, the
		// parent context.
		if (spanSubPath.hasAttachedToActiveNode()) {
			Span activeSpan = spanBuilder.getScopeManager().activeSpan();
			if (activeSpan != null) {
				// getContext skips the trace logging of context() when the active span is a
				// DynatraceSpan.
				for (Map.Entry<String, String> b : getContext(activeSpan).baggageItems()) {
					baggageItems.put(b.getKey(), b.getValue());
				}
			}
		} else {
			if (parentSpan != null) {
				baggageItems.putAll(parentSpan.baggageItems);
			} else if (parentSpanContext != null) {
				for (Map.Entry<String, String> b : parentSpanContext.baggageItems()) {
					baggageItems.put(b.getKey(), b.getValue());
				}
			}
		}

	}

	private SpanContext getContext(Span span) {
		if (span instanceof DynatraceSpan) {
			DynatraceSpan ds = (DynatraceSpan) span;
			return ds.contextWithoutLogging();
		} else {
			return span.context();
		}
	}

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
	 * Builds a fresh context on each call that refers back to this span.
	 */
	private DynatraceSpanContext contextWithoutLogging() {
		return new DynatraceSpanContext(this);
	}

	@OpenTracingAPI
	@Override
	public SpanContext context() {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "context");
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}
		DynatraceSpanContext result = contextWithoutLogging();
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
		}
		return result;
	}

	@OpenTracingAPI
	@Override
	public synchronized Span setTag(String key, String value) {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setTag");
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}
		spanSubPath.setTag(key, value);
		return this;
	}

	@OpenTracingAPI
	@Override
	public synchronized Span setTag(String key, boolean value) {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setTag");
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}
		spanSubPath.setTag(key, value);
		return this;
	}

	@OpenTracingAPI
	@Override
	public synchronized Span setTag(String key, Number value) {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setTag");
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}
		spanSubPath.setTag(key, value);
		return this;
	}

	@OpenTracingAPI
	@Override
	public synchronized <T> Span setTag(Tag<T> tag, T value) {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setTag");
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}
		// A null Tag becomes a null key, which is passed on to SpanSubPath as is.
		String key = tag == null ? null : tag.getKey();
		spanSubPath.setTag(key, value);
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span log(Map<String, ?> fields) {
		// no-op
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span log(long timestampMicroseconds, Map<String, ?> fields) {
		// no-op
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span log(String event) {
		// no-op
		return this;
	}

	@OpenTracingAPI
	@Override
	public Span log(long timestampMicroseconds, String event) {
		// no-op
		return this;
	}

	@OpenTracingAPI
	@Override
	public synchronized DynatraceSpan setBaggageItem(String key, String value) {
		// A pair with a null key or value is dropped without error, and the span is still returned
		// for chaining.
		if (key != null && value != null) {
			baggageItems.put(key, value);
		}
		return this;
	}

	@OpenTracingAPI
	@Override
	public synchronized String getBaggageItem(String key) {
		return baggageItems.get(key);
	}

	synchronized Map<String, String> getBaggageItems() {
		// Returns a copy, so callers can iterate without holding this span's lock and cannot
		// change its baggage.
		return new LinkedHashMap<String, String>(baggageItems);
	}

	@OpenTracingAPI
	@Override
	public synchronized DynatraceSpan setOperationName(String operationName) {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "setOperationName");
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
			Logger.logDebug("opentracng", Logger.Padding.INFO, "operationName = " + operationName);
		}
		spanSubPath.setSpanName(operationName);
		return this;
	}

	@OpenTracingAPI
	@Override
	public synchronized void finish() {
		Logger.traceMethodCall(OpenTracingSensor.get(), DynatraceSpan.class, "finish");
		if (DebugFlags.debugOpenTracingIntrospectionJava) {
			Logger.logDebug("opentracng", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(this));
		}

		// Exceptions from the sub path are logged as warnings instead of reaching the caller of
		// finish.
		try {
			spanSubPath.finish();
		} catch (Exception e) {
			OpenTracingSensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
		}
	}

	@OpenTracingAPI
	@Override
	public void finish(long finishMicros) {
		// The supplied timestamp is ignored; the span finishes at whatever time the parameterless
		// finish records.
		finish();
	}

	synchronized boolean isActive() {
		return spanSubPath.isActive();
	}

	/**
	 * Called from the scope manager's activate; true means the returned scope will call
	 * deactivateNode when closed on the same thread.
	 */
	synchronized boolean activateNode(TraceTag traceTag) {
		return spanSubPath.activateNode(traceTag);
	}

	/**
	 * Receives the span sub path and reference the scope manager read before activation; the scope
	 * calls this only when activation reported true.
	 */
	synchronized void deactivateNode(SpanSubPath previousSpanSubPath, SubPathReference previousSubPathReference) {
		spanSubPath.deactivateNode(previousSpanSubPath, previousSubPathReference);
	}

	synchronized boolean isTagging() {
		return spanSubPath.isTagging();
	}

}
