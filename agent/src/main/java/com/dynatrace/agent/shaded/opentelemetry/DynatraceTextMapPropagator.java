/*
 * Injects and extracts Dynatrace distributed tracing headers alongside W3C trace context for
 * OpenTelemetry. inject unwraps a DynatraceCompositeSpan, then for a DynatraceSpan either merges
 * its Dynatrace headers with the output of the standard W3C propagator (the default) or writes its
 * serialized headers directly; for a NonRecordingDynatraceSpan it writes back the headers that
 * came in. extract reads Dynatrace headers from the carrier and, if any are found, stores them
 * together with the W3C span context in a NonRecordingDynatraceSpan on the context. That span is
 * what DynatraceSpanBuilder later reads as a parent. Which headers are used depends on SpanSensor
 * trace settings read on each call.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.AgentConfiguration;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceStateParser;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSensor;
import com.dynatrace.agent.util.Reflection;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Context;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A {@link io.opentelemetry.context.propagation.TextMapPropagator} that stores Dynatrace data in
 * the context.
 */
public class DynatraceTextMapPropagator implements TextMapPropagator {

  /** Header names returned by {@link #fields()}, depending on the trace settings. */
  private static final List<String> HEADERS_DT = Collections.singletonList("x-dynatrace");

  /**
   * Used when only W3C trace context is enabled.
   */
  private static final List<String> HEADERS_TC =
      Arrays.asList("traceparent", "tracestate");
  /**
   * Used when Dynatrace tagging and W3C trace context are both enabled.
   */
  private static final List<String> HEADERS_BOTH =
      Arrays.asList(
          "x-dynatrace", "traceparent", "tracestate");

  /**
   * Reused for both directions: it produces the traceparent and tracestate merged in inject and
   * the W3C span context read in extract.
   */
  private final W3CTraceContextPropagator w3CTraceContextPropagator;

  /**
   * Constructor.
   *
   * @param w3CTraceContextPropagator the W3C trace context propagator used for merging headers
   */
  public DynatraceTextMapPropagator(W3CTraceContextPropagator w3CTraceContextPropagator) {
    this.w3CTraceContextPropagator = w3CTraceContextPropagator;
  }

  /** Provides the fields used in {@code extract()} and {@code inject()}. */
  @Override
  public List<String> fields() {
    // Settings are read on every call rather than cached, so the returned list follows
    // configuration changes; with both features off the list is empty.
    AgentConfiguration.TraceSettings settings = SpanSensor.getTraceSettings();
    if (settings.isDynatraceTagging() && settings.isTraceContext()) {
      return HEADERS_BOTH;
    } else if (settings.isDynatraceTagging()) {
      return HEADERS_DT;
    } else if (settings.isTraceContext()) {
      return HEADERS_TC;
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public <C> void inject(
      Context context, @Nullable C carrier, TextMapSetter<C> setter) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceTextMapPropagator.class, "inject");
    Span span = Span.fromContextOrNull(context);
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "context = " + Reflection.getSimpleObjectId(context));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(span));
    }

    Span decomposedSpan;
    // A composite span is unwrapped to its Dynatrace part so that the type checks below also match
    // it.
    if (span instanceof DynatraceCompositeSpan) {
      decomposedSpan = ((DynatraceCompositeSpan) span).getDynatraceSpan();
    } else {
      decomposedSpan = span;
    }

    // A null span or any other span type falls through both branches and nothing is written to the
    // carrier.
    if (decomposedSpan instanceof DynatraceSpan) {
      DynatraceSpan dynatraceSpan = (DynatraceSpan) decomposedSpan;
      // When tagging is off for this span, no header at all is written, not even W3C trace
      // context.
      if (!dynatraceSpan.isTagging()) {
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
          Logger.logDebug("opentel   ", Logger.Padding.ABORT, "Tagging is prevented by config");
        }
        return;
      }
      // Merging is the default path; the option switches to writing the span's own serialized
      // headers unchanged.
      if (!AgentOptions.optionDisableTextMapPropagatorW3CTraceContextMergingJava) {
        Map<String, String> headers = mergeHeaders(context, dynatraceSpan);
        headers.forEach((key, value) -> setter.set(carrier, key, value));
      } else {
        setDistributedTracingHeaders(dynatraceSpan.getSerializedLinkHeaders(), carrier, setter);
      }
    } else if (decomposedSpan instanceof NonRecordingDynatraceSpan) {
      // A non-recording span comes from extract, so its incoming headers are passed on as
      // received.
      NonRecordingDynatraceSpan dynatraceSpan = (NonRecordingDynatraceSpan) decomposedSpan;
      setDistributedTracingHeaders(dynatraceSpan.getHeaders(), carrier, setter);
    }
  }

  /**
   * Captures only the traceparent and tracestate values that the W3C propagator writes, ignoring
   * the carrier and any other key, so they can be merged before reaching the real carrier.
   */
  private static class W3CTraceContextHeaders implements TextMapSetter {
    String traceParent;
    String traceState;

    @Override
    public void set(@Nullable Object carrier, String key, String value) {
      switch (key) {
        case "traceparent":
          traceParent = value;
          break;
        case "tracestate":
          traceState = value;
          break;
        default:
          break;
      }
    }

    @Override
    public String toString() {
      return "W3CTraceContextHeaders[traceparent=" + traceParent + ", tracestate=" + traceState + "]";
    }
  }

  private Map<String, String> mergeHeaders(Context context, DynatraceSpan dtSpan) {
    DistributedTracingHeaders dtHeaders = dtSpan.getSerializedLinkHeaders();
    // Without serialized Dynatrace headers the empty map makes inject write nothing, including W3C
    // headers.
    if (dtHeaders == null) {
      return Collections.emptyMap();
    }

    W3CTraceContextHeaders otelHeaders = new W3CTraceContextHeaders();
    // The W3C propagator writes into the capture object; the null carrier is never used because
    // the setter ignores it.
    w3CTraceContextPropagator.inject(context, null, otelHeaders);
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "dt trace context headers: " + dtHeaders);
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "otel trace context headers: " + otelHeaders);
    }

    Map<String, String> resultingHeaders = new HashMap<>();
    AgentConfiguration.TraceSettings traceSettings = SpanSensor.getTraceSettings();
    // For example, with tagging on and trace context off, the result holds just the x-dynatrace
    // entry.
    if (traceSettings.isDynatraceTagging() && dtHeaders.dynatrace != null) {
      resultingHeaders.put("x-dynatrace", dtHeaders.dynatrace);
    }

    // traceparent is taken from the W3C propagator's output, not from the Dynatrace headers;
    // tracestate is only considered when traceparent exists.
    if (traceSettings.isTraceContext() && otelHeaders.traceParent != null) {
      resultingHeaders.put("traceparent", otelHeaders.traceParent);
      String mergedTraceState = mergeTraceState(dtHeaders.w3cTraceState, otelHeaders.traceState);
      // A null merge result leaves tracestate out rather than writing an empty value.
      if (mergedTraceState != null) {
        resultingHeaders.put("tracestate", mergedTraceState);
      }
    }

    return resultingHeaders;
  }

  private static String mergeTraceState(String dtTraceState, String otelTraceState) {
    // The OpenTelemetry trace state is passed first and the Dynatrace one second, the reverse of
    // this method's parameters; swapping them changes which value TraceStateParser treats as
    // which.
    return TraceStateParser.updateTraceState(
        otelTraceState, dtTraceState, OpenTelemetrySensor.get());
  }

  private static <C> void setDistributedTracingHeaders(
      @Nullable DistributedTracingHeaders headers,
      @Nullable C carrier,
      TextMapSetter<C> setter) {
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "headers = " + headers);
    }
    // A null set of headers writes nothing.
    if (headers == null) {
      return;
    }

    // Exceptions raised while writing headers are logged as warnings and not rethrown, so a
    // partially written carrier is possible but the caller continues.
    try {
      headers.setHeaders(
          "property",
          OpenTelemetrySensor.get(),
          SpanSensor.getTraceSettings(),
          true,
          (key, value) -> setter.set(carrier, key, value));
    } catch (Exception e) {
      OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", e);
    }
  }

  public <C> Context extract(
      Context context,
      C carrier,
      TextMapGetter<C> getter) {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceTextMapPropagator.class, "extract");
    // Headers are read lazily through the getter; a null result means no Dynatrace tracing data
    // was recognized in the carrier.
    DistributedTracingHeaders headers =
        DistributedTracingHeaders.extract(
            OpenTelemetrySensor.get(), true, key -> getter.get(carrier, key));
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "headers = " + headers);
    }
    if (headers != null) {
      // W3C extraction runs only when Dynatrace headers exist, so a carrier with only traceparent
      // yields no span from this propagator.
      Context contextFromW3c = w3CTraceContextPropagator.extract(context, carrier, getter);
      // Span.fromContext returns an invalid span when the W3C headers are absent, so the stored
      // span context is invalid rather than null in that case.
      SpanContext spanContextFromW3c = Span.fromContext(contextFromW3c).getSpanContext();
      NonRecordingDynatraceSpan nonRecordingSpan =
          new NonRecordingDynatraceSpan(spanContextFromW3c, headers);
      if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
        Logger.logDebug("opentel   ", Logger.Padding.INFO,
            "nonRecordingSpan = " + Reflection.getSimpleObjectId(nonRecordingSpan));
      }
      // The span is attached to the original context, not to contextFromW3c, so it replaces any
      // span the context held and the W3C span is kept only inside it.
      Context result = context.with(nonRecordingSpan);
      if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
        Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
      }
      return result;
    } else {
      // The context is returned unchanged when no Dynatrace headers were found.
      return context;
    }
  }
}
