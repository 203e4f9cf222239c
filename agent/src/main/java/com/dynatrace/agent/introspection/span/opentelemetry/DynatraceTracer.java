/*
 * Wraps an OpenTelemetry Tracer so that each spanBuilder call picks one of three results: the
 * wrapped tracer's own builder, an agent-only DynatraceSpanBuilder, or a
 * DynatraceCompositeSpanBuilder holding both. The constructor resolves the set of agent sensors
 * matching the instrumentation library name once, through OpenTelemetryUtils. spanBuilder then
 * reads that set together with the AgentOptions flags on every call. All logging is gated by
 * DebugFlags and has no effect on the result.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.util.Reflection;

import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;

import java.util.Set;

/** DynatraceTracer wraps an OpenTelemetry {@link io.opentelemetry.api.trace.Tracer}. */
public class DynatraceTracer implements Tracer {

    private final Tracer originalTracer;
    private final InstrumentationLibrary instrumentationLibrary;

    /**
     * Fixed at construction; the isEmpty call below and isAnyCorrespondingOASensorCapturing both
     * use it without a null check, so it must never be null.
     */
    private final Set<Sensor> correspondingOASensors;

    public DynatraceTracer(Tracer originalTracer, InstrumentationLibrary instrumentationLibrary) {
        this.originalTracer = originalTracer;
        this.instrumentationLibrary = instrumentationLibrary;

        correspondingOASensors =
                OpenTelemetryUtils.determineCorrespondingOASensors(
                        instrumentationLibrary.getName());

        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "originalTracer = " + Reflection.getSimpleObjectId(originalTracer));
            if (!this.correspondingOASensors.isEmpty()) {
                Logger.logDebug(
                        "opentel   ", Logger.Padding.INFO, String
                                .format("found corresponding OneAgent sensor to %s: %s", instrumentationLibrary,
                                        getCorrespondingOASensorsKeys()));
            } else {
                Logger.logDebug("opentel   ", Logger.Padding.INFO, "found no corresponding OneAgent sensor to " + instrumentationLibrary);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    @OpenTelemetryAPI
    public SpanBuilder spanBuilder(String spanName) {
        Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceTracer.class, "spanBuilder");
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(this));
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "originalTracer = " + Reflection.getSimpleObjectId(originalTracer));
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanName = " + spanName);
        }

        SpanBuilder result;
        // The branch order is the rule: suppression wins over side-by-side. For example, with
        // sensors A (not capturing) and B (capturing) and the suppression option off, the first
        // branch returns only the wrapped builder and no agent builder is created. With no
        // capturing sensor, the next check decides between an agent-only builder and a composite.
        if (!AgentOptions.optionDisableSpanNodeSuppressionJava
            && isAnyCorrespondingOASensorCapturing()) {
            result = originalTracer.spanBuilder(spanName);
        } else if (AgentOptions.optionDisableOpenTelemetrySideBySideSupportJava
                || originalTracer.getClass().getName().contains("io.opentelemetry.api.trace.DefaultTracer")) {
            result = new DynatraceSpanBuilder(instrumentationLibrary, spanName);
        } else {
            // The wrapped tracer's builder is created here on every call, so the composite drives
            // both builders side by side.
            result = new DynatraceCompositeSpanBuilder(originalTracer.spanBuilder(spanName),
                                                       new DynatraceSpanBuilder(instrumentationLibrary, spanName));
        }

        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
            Logger.logDebug("opentel   ", Logger.Padding.INFO, "result = " + Reflection.getSimpleObjectId(result));
        }
        return result;
    }

    public InstrumentationLibrary getInstrumentationLibrary() {
        return instrumentationLibrary;
    }

    /**
     * Builds a bracketed, comma-separated list of sensor keys for debug output, and returns "[]"
     * for a null or empty set.
     */
    private String getCorrespondingOASensorsKeys() {
        if (this.correspondingOASensors != null && !this.correspondingOASensors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for(Sensor sensor : this.correspondingOASensors) {
                sb.append(sensor.getSensorKey())
                        .append(", ");
            }
            // Removes the trailing ", " left by the loop. For example, keys a and b give "[a, b,
            // ", which becomes "[a, b" before the closing bracket is added.
            sb.delete(sb.length() - 2, sb.length());
            sb.append(']');
            return sb.toString();

        } else {
            return "[]";
        }
    }

    /**
     * Uses a non-short-circuit OR, so isCapture is called on every sensor even after one returns
     * true; an empty set yields false.
     */
    private boolean isAnyCorrespondingOASensorCapturing() {
        boolean result = false;
        for (Sensor sensor : this.correspondingOASensors) {
            result |= sensor.isCapture();
        }
        return result;
    }
}
