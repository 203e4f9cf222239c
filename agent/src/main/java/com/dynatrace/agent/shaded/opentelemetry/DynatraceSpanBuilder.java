/*
 * Collects span settings from OpenTelemetry callers (parent, attributes, kind) and turns them into
 * a DynatraceSpan when startSpan is called; the getters let other classes in the package read that
 * state back. The chain of setters all mutate this one builder and return it, so calls can come in
 * any order and the last setParent or setNoParent wins. A parent found in the context is kept as
 * given; when it is a NonRecordingDynatraceSpan, the kind DynatraceTextMapPropagator.extract
 * places in a context, getParentHeaders exposes its Dynatrace tracing headers. Links and start
 * timestamps are accepted but not stored.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.util.DateUtil;
import com.dynatrace.agent.util.Reflection;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.common.Attributes;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/** A {@link io.opentelemetry.api.trace.SpanBuilder} that tracks Dynatrace data. */
public class DynatraceSpanBuilder implements SpanBuilder {

  private final InstrumentationLibrary instrumentationLibrary;
  private final String spanName;
  /**
   * Filled by every setAttribute overload, each of which wraps its key as a typed AttributeKey;
   * handed out live by getAttributes rather than as a copy made here.
   */
  private final AttributesMap attributesMap = new AttributesMap();
  /**
   * Null when no parent was set, when setNoParent was called, or when the context given to
   * setParent held no span.
   */
  private Span parentSpan;
  /**
   * Starts false and is only true after setNoParent; setParent resets it, so the later of the two
   * calls decides the value.
   */
  private boolean isIgnoreActiveSpan;
  /**
   * Defaults to INTERNAL when setSpanKind is never called; setSpanKind stores whatever it
   * receives, null included.
   */
  private SpanKind spanKind = SpanKind.INTERNAL;

  /**
   * Constructor.
   *
   * @param instrumentationLibrary the library in which the span was created
   * @param spanName the name of the span
   */
  public DynatraceSpanBuilder(InstrumentationLibrary instrumentationLibrary, String spanName) {
    this.instrumentationLibrary = instrumentationLibrary;
    this.spanName = spanName;
  }

  public InstrumentationLibrary getInstrumentationLibrary() {
    return instrumentationLibrary;
  }

  String getSpanName() {
    return spanName;
  }

  public AttributesMap getAttributes() {
    return attributesMap;
  }

  public Span getParentSpan() {
    return parentSpan;
  }

  /**
   * Only a NonRecordingDynatraceSpan parent yields headers; a DynatraceSpan, any other span type
   * or no parent gives null.
   */
  DistributedTracingHeaders getParentHeaders() {
    if (parentSpan instanceof NonRecordingDynatraceSpan) {
      NonRecordingDynatraceSpan dynatraceSpan = (NonRecordingDynatraceSpan) parentSpan;
      return dynatraceSpan.getHeaders();
    }
    return null;
  }

  boolean isIgnoreActiveSpan() {
    return isIgnoreActiveSpan;
  }

  public SpanKind getSpanKind() {
    return spanKind;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setParent(Context context) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setParent");
    // fromContextOrNull returns null instead of an invalid span when the context holds none, so a
    // context without a span clears any previously set parent.
    Span parentSpan = Span.fromContextOrNull(context);
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "parent = " + Reflection.getSimpleObjectId(context));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "parentSpan = " + Reflection.getSimpleObjectId(parentSpan));
    }
    this.parentSpan = parentSpan;
    // Reset so that an earlier setNoParent does not keep suppressing the active span once an
    // explicit parent is supplied.
    isIgnoreActiveSpan = false;
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setNoParent() {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setNoParent");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
    }
    // Clearing the parent and setting the flag together means the span is built with neither an
    // explicit nor an active parent.
    this.parentSpan = null;
    isIgnoreActiveSpan = true;
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder addLink(SpanContext spanContext) {
    // Links are dropped; both addLink overloads just return the builder so the fluent chain keeps
    // working.
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder addLink(SpanContext spanContext, Attributes attributes) {
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, String value) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "key = " + key);
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "value = " + value);
    }
    // The primitive overloads differ only in which AttributeKey factory they use, so the stored
    // key carries the value's type.
    attributesMap.put(AttributeKey.stringKey(key), value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, long value) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "key = " + key);
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "value = " + value);
    }
    attributesMap.put(AttributeKey.longKey(key), value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, double value) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "key = " + key);
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "value = " + value);
    }
    attributesMap.put(AttributeKey.doubleKey(key), value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setAttribute(String key, boolean value) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "key = " + key);
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "value = " + value);
    }
    attributesMap.put(AttributeKey.booleanKey(key), value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public <T> SpanBuilder setAttribute(AttributeKey<T> key, @Nonnull T value) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setAttribute");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "key = " + key);
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "value = " + value);
    }
    // The caller's key is stored as is, keeping whatever type it was created with.
    attributesMap.put(key, value);
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setSpanKind(SpanKind spanKind) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setSpanKind");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanKind = " + spanKind);
    }
    this.spanKind = spanKind;
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public SpanBuilder setStartTimestamp(long startTimestamp, TimeUnit unit) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "setStartTimestamp");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "startTimestamp = " + startTimestamp);
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "unit = " + unit);
      // Only millisecond values are rendered as a date, since DateUtil.formatEpoch is fed the raw
      // number; for other units only the number and unit are logged.
      if (unit == TimeUnit.MILLISECONDS) {
        Logger.logDebug("opentel   ", Logger.Padding.INFO, "date = " + DateUtil.formatEpoch(startTimestamp));
      }
    }
    // The timestamp is only logged, never stored, so it has no effect on the span that startSpan
    // creates.
    return this;
  }

  @Override
  @OpenTelemetryAPI
  public Span startSpan() {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceSpanBuilder.class, "startSpan");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanBuilder = " + Reflection.getSimpleObjectId(this));
    }
    try {
      // The span is built from this builder itself, so any state set before this call is available
      // to it through the getters.
      DynatraceSpan result = new DynatraceSpan(this);
      if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
        Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
      }
      // The new span is registered before being returned, so it is already known to the
      // observation when the caller first uses it.
      OpenTelemetrySpanObservation.add(result);
      return result;
    } catch (Throwable t) {
      // Throwables that rethrowIfNecessary lets through are logged as warnings and an invalid span
      // is returned, so a failure here does not surface as an exception in the instrumented
      // application.
      IntrospectionBase.rethrowIfNecessary(t);
      OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", t);
      return Span.getInvalid();
    }
  }
}
