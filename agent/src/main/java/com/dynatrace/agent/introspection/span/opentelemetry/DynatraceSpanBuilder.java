/*
 * Collects a span's name, instrumentation library, attributes, parent choice and kind in mutable
 * fields, then hands the builder itself to the DynatraceSpan constructor in startSpan, which reads
 * everything back through the getters. After construction the span is registered with
 * OpenTelemetrySpanObservation and returned. If construction or registration throws, the throwable
 * is logged and the caller gets the OpenTelemetry invalid span, so startSpan returns a non-null
 * span whenever it returns normally. The builder is not synchronized, so it is meant to be filled
 * and started from one thread.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import static com.dynatrace.agent.DebugFlags.debugOpenTelemetryIntrospectionJava;
import static com.dynatrace.agent.Logger.logDebug;
import static com.dynatrace.agent.Logger.traceMethodCall;
import static com.dynatrace.agent.introspection.IntrospectionBase.rethrowIfNecessary;
import static com.dynatrace.agent.util.DateUtil.formatEpoch;
import static com.dynatrace.agent.util.Reflection.getSimpleObjectId;
import static io.opentelemetry.api.common.AttributeKey.booleanKey;
import static io.opentelemetry.api.common.AttributeKey.doubleKey;
import static io.opentelemetry.api.common.AttributeKey.longKey;
import static io.opentelemetry.api.common.AttributeKey.stringKey;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.context.Context;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds Dynatrace spans for the OpenTelemetry API; all state here is read back by the span
 * constructor in startSpan, so setters called after startSpan do not affect the span already
 * created.
 */
public class DynatraceSpanBuilder implements SpanBuilder {
	/**
	 * The span constructor calls getName and getVersion on this, so a null library makes
	 * construction throw, and startSpan then falls back to the invalid span.
	 */
	private final InstrumentationLibrary instrumentationLibrary;
	private final String spanName;
	/**
	 * Returned by getAttributes as the same instance rather than a copy. Keys are typed here, so
	 * stringKey("a") and longKey("a") are two entries, but the span constructor flattens both to
	 * the name "a" and keeps whichever comes later in iteration order.
	 */
	private final AttributesMap attributesMap = new AttributesMap();
	/**
	 * Null means no explicit parent. It is set from the context by setParent and cleared by
	 * setNoParent.
	 */
	private Span parentSpan;
	/**
	 * When true, the span constructor never consults Context.current() for an active parent span.
	 */
	private boolean isIgnoreActiveSpan;
	/**
	 * Defaults to INTERNAL until setSpanKind is called.
	 */
	private SpanKind spanKind = SpanKind.INTERNAL;

	public DynatraceSpanBuilder(InstrumentationLibrary instrumentationLibrary, String spanName) {
		this.instrumentationLibrary = instrumentationLibrary;
		this.spanName = spanName;
	}

	@Nonnull
	public InstrumentationLibrary getInstrumentationLibrary() {
		return this.instrumentationLibrary;
	}

	@Nonnull
	String getSpanName() {
		return this.spanName;
	}

	@Nonnull
	public AttributesMap getAttributes() {
		return this.attributesMap;
	}

	@Nullable
	public Span getParentSpan() {
		return this.parentSpan;
	}

	/**
	 * Only a parent that came from extracted headers (a NonRecordingDynatraceSpan) carries
	 * Dynatrace headers; any other parent, or no parent, yields null.
	 */
	@Nullable
	DistributedTracingHeaders getParentHeaders() {
		if (this.parentSpan instanceof NonRecordingDynatraceSpan) {
			NonRecordingDynatraceSpan dynatraceSpan = (NonRecordingDynatraceSpan)this.parentSpan;
			return dynatraceSpan.getHeaders();
		} else {
			return null;
		}
	}

	boolean isIgnoreActiveSpan() {
		return this.isIgnoreActiveSpan;
	}

	@Nonnull
	public SpanKind getSpanKind() {
		return this.spanKind;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder setParent(@Nonnull Context context) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setParent");
		// Null when the context holds no span. In that case the builder has no explicit parent,
		// but the active-span flag is still cleared, so the span constructor falls back to the
		// span current at startSpan time.
		Span parentSpan = Span.fromContextOrNull(context);
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
			logDebug("opentel   ", Padding.INFO, "parent = " + getSimpleObjectId(context));
			logDebug("opentel   ", Padding.INFO, "parentSpan = " + getSimpleObjectId(parentSpan));
		}

		this.parentSpan = parentSpan;
		// setParent and setNoParent overwrite each other, so the last call wins.
		this.isIgnoreActiveSpan = false;
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder setNoParent() {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setNoParent");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
		}

		// Both fields are cleared together, so the span gets neither an explicit parent nor the
		// active span and starts without a parent.
		this.parentSpan = null;
		this.isIgnoreActiveSpan = true;
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder addLink(@Nonnull SpanContext spanContext) {
		// The link is not stored anywhere; the call only returns this builder so that chained
		// calls keep working.
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder addLink(@Nonnull SpanContext spanContext, @Nonnull Attributes attributes) {
		// As in the other overload, the link and its attributes are not recorded.
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder setAttribute(@Nonnull String key, @Nonnull String value) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
			logDebug("opentel   ", Padding.INFO, "key = " + key);
			logDebug("opentel   ", Padding.INFO, "value = " + value);
		}

		// Each typed overload goes through the same map, so a later call with the same key and
		// type replaces the earlier value.
		this.attributesMap.put(stringKey(key), value);
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder setAttribute(@Nonnull String key, long value) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
			logDebug("opentel   ", Padding.INFO, "key = " + key);
			logDebug("opentel   ", Padding.INFO, "value = " + value);
		}

		// The primitive is boxed to a Long under a long-typed key. Setting the same name later as
		// a string adds a second entry rather than replacing this one.
		this.attributesMap.put(longKey(key), value);
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder setAttribute(@Nonnull String key, double value) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
			logDebug("opentel   ", Padding.INFO, "key = " + key);
			logDebug("opentel   ", Padding.INFO, "value = " + value);
		}

		this.attributesMap.put(doubleKey(key), value);
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder setAttribute(@Nonnull String key, boolean value) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
			logDebug("opentel   ", Padding.INFO, "key = " + key);
			logDebug("opentel   ", Padding.INFO, "value = " + value);
		}

		this.attributesMap.put(booleanKey(key), value);
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public <T> SpanBuilder setAttribute(@Nonnull AttributeKey<T> key, @Nonnull T value) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
			logDebug("opentel   ", Padding.INFO, "key = " + key);
			logDebug("opentel   ", Padding.INFO, "value = " + value);
		}

		// The caller's key is used as given, so its declared type decides which entry a later call
		// with the same name replaces.
		this.attributesMap.put(key, value);
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder setSpanKind(@Nonnull SpanKind spanKind) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setSpanKind");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
			logDebug("opentel   ", Padding.INFO, "spanKind = " + spanKind);
		}

		// The span constructor maps this kind to the protobuf enum with a switch, so any kind
		// outside the five listed there reaches the sub path as null.
		this.spanKind = spanKind;
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public SpanBuilder setStartTimestamp(long startTimestamp, @Nonnull TimeUnit unit) {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setStartTimestamp");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
			logDebug("opentel   ", Padding.INFO, "startTimestamp = " + startTimestamp);
			logDebug("opentel   ", Padding.INFO, "unit = " + unit);
			if (unit == TimeUnit.MILLISECONDS) {
				logDebug("opentel   ", Padding.INFO, "date = " + formatEpoch(startTimestamp));
			}
		}

		// The start timestamp is only logged, never stored, so the span does not take its start
		// time from this builder.
		return this;
	}

	@OpenTelemetryAPI
	@Nonnull
	public Span startSpan() {
		traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "startSpan");
		if (debugOpenTelemetryIntrospectionJava) {
			logDebug("opentel   ", Padding.INFO, "spanBuilder = " + getSimpleObjectId(this));
		}

		try {
			// The constructor reads the builder state and the current context at this moment, so
			// setters called after this line have no effect on the result.
			DynatraceSpan result = new DynatraceSpan(this);
			if (debugOpenTelemetryIntrospectionJava) {
				logDebug("opentel   ", Padding.INFO, "result = " + getSimpleObjectId(result));
			}

			// Registration happens only after construction succeeded; a span that fails to build
			// is never observed.
			OpenTelemetrySpanObservation.add(result);
			return result;
		} catch (Throwable t) {
			// Throwables that rethrowIfNecessary passes on leave startSpan here. Any other is
			// logged as a warning, and the method goes on to return a span.
			rethrowIfNecessary(t);
			OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", t);
			// The invalid span is never added to the observation, and the caller can still use the
			// returned span without a null check.
			return Span.getInvalid();
		}
	}
}
