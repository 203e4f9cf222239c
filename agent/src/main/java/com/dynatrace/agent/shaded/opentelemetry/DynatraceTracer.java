/*
 * Wraps an OpenTelemetry tracer so that each span builder request is routed by agent options and
 * by whether matching OneAgent sensors are capturing. The constructor looks up the OneAgent
 * sensors for the instrumentation library name once, and spanBuilder checks that set on every
 * call. Depending on the outcome, the caller gets one of three builders: the wrapped tracer's own
 * builder, a composite that feeds both the wrapped builder and a Dynatrace builder, or a Dynatrace
 * builder alone.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.util.Reflection;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;

import java.util.Set;

public class DynatraceTracer implements Tracer {
	
	private final Tracer originalTracer;
	private final InstrumentationLibrary instrumentationLibrary;
    /**
     * Filled once in the constructor from the library name and never reassigned, so the sensor
     * lookup is not repeated for each span.
     */
    private final Set<Sensor> correspondingOASensors;

	public DynatraceTracer(Tracer originalTracer, InstrumentationLibrary instrumentationLibrary) {
		this.originalTracer = originalTracer;
		this.instrumentationLibrary = instrumentationLibrary;
        this.correspondingOASensors = OpenTelemetryUtils.determineCorrespondingOASensors(instrumentationLibrary.getName());

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "originalTracer = " + Reflection.getSimpleObjectId(originalTracer));
            if (!correspondingOASensors.isEmpty()) {
                Logger.logDebug("opentel   ", Logger.Padding.INFO,
                        String.format("found corresponding OneAgent sensor to %s: %s", instrumentationLibrary, getCorrespondingOASensorsKeys()));
            } else {
                Logger.logDebug("opentel   ", Logger.Padding.INFO, "found no corresponding OneAgent sensor to " + instrumentationLibrary);
            }
		}
	}
	
	@Override
        @OpenTelemetryAPI
	public SpanBuilder spanBuilder(final String spanName) {
		Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceTracer.class, "spanBuilder");

		if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "tracer = " + Reflection.getSimpleObjectId(this));
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "originalTracer = " + Reflection.getSimpleObjectId(originalTracer));
			Logger.logDebug("opentel   ", Logger.Padding.INFO, "spanName = " + spanName);
		}
		
		SpanBuilder result;

        // This check comes before the side-by-side check. A capturing sensor therefore keeps
        // Dynatrace builders out even when side-by-side support is enabled. Setting the
        // suppression-disable option skips this branch entirely.
        if (!AgentOptions.optionDisableSpanNodeSuppressionJava && isAnyCorrespondingOASensorCapturing()) {
            // a corresponding OneAgent sensor is capturing: use the original span builder only
            result = originalTracer.spanBuilder(spanName);
		} else if (!AgentOptions.optionDisableOpenTelemetrySideBySideSupportJava
            && !originalTracer.getClass().getName().contains("io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.DefaultTracer")) {
			// Both builders receive the same span name. This branch is taken only when
			// side-by-side support is on and the wrapped tracer's class name does not contain the
			// DefaultTracer name.
			result = new DynatraceCompositeSpanBuilder(originalTracer.spanBuilder(spanName), new DynatraceSpanBuilder(instrumentationLibrary, spanName));
		} else {
			// Reached when side-by-side support is disabled or the wrapped tracer is the
			// DefaultTracer. The wrapped tracer then gets no builder call at all.
			result = new DynatraceSpanBuilder(instrumentationLibrary, spanName);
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
     * Builds the sensor-key list for the debug log. Each key is followed by ", " and the last two
     * characters are then removed, so keys A and B give "[A, B]". The early "[]" return for null
     * or empty also keeps the delete from running on a buffer holding only "[".
     */
    private String getCorrespondingOASensorsKeys() {
        if (correspondingOASensors == null || correspondingOASensors.isEmpty()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Sensor sensor : correspondingOASensors) {
            sb.append(sensor.getSensorKey()).append(", ");
        }

        sb.delete(sb.length() - 2, sb.length());
        sb.append(']');

        return sb.toString();
    }

    /**
     * ORs isCapture over every sensor without stopping early. An empty set yields false, so
     * spanBuilder falls through to its other branches.
     */
    private boolean isAnyCorrespondingOASensorCapturing() {
        boolean result = false;

        for (Sensor sensor : correspondingOASensors) {
            result |= sensor.isCapture();
        }

        return result;
    }
}
