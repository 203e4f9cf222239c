/*
 * Holds the one OpenTelemetry span sensor, created when the class loads and returned by get;
 * SpanSensor supplies all config handling.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton span sensor for OpenTelemetry; debug output follows its own flag.
 */
public final class OpenTelemetrySensor extends SpanSensor {
	private static final OpenTelemetrySensor instance = new OpenTelemetrySensor();

	public static OpenTelemetrySensor get() {
		return instance;
	}

	private OpenTelemetrySensor() {
		// The log prefix is padded with spaces to ten characters, the same width as the
		// OpenTracing prefix.
		super(SensorConstants.KEY_JAVA_OPENTELEMETRY, SensorConstants.FLAG_OPENTELEMETRY, SensorConstants.SENSOR_ID_OPENTELEMETRY, "opentel   ");
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugOpenTelemetryIntrospectionJava;
	}
}
