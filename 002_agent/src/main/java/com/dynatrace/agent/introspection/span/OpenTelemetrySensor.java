package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.DebugFlags;

/**
 * Singleton span sensor for OpenTelemetry; debug output follows its own flag.
 */
public final class OpenTelemetrySensor extends SpanSensor {
	private static final OpenTelemetrySensor instance = new OpenTelemetrySensor();

	public static OpenTelemetrySensor get() {
		return instance;
	}

	private OpenTelemetrySensor() {
		super("com.compuware.apm.knowledgesensor.java.opentelemetry", 140737488355328L, 47, "opentel   ");
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugOpenTelemetryIntrospectionJava;
	}
}
