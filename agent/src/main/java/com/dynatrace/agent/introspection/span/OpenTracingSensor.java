/*
 * Holds the one OpenTracing span sensor, created when the class loads and returned by get; config
 * parsing and storage come from SpanSensor.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton span sensor for OpenTracing; its logException is also used by BaggageUtils.
 */
public final class OpenTracingSensor extends SpanSensor {
    private static final OpenTracingSensor instance = new OpenTracingSensor();

    public static OpenTracingSensor get() {
        return instance;
    }

    private OpenTracingSensor() {
        super(SensorConstants.KEY_JAVA_OPENTRACING, SensorConstants.FLAG_OPENTRACING, SensorConstants.SENSOR_ID_OPENTRACING, "opentracng");
    }

    @Override
    public boolean isDebug() {
        // Debug output is switched by the OpenTracing flag alone, separate from the OpenTelemetry
        // one.
        return DebugFlags.debugOpenTracingIntrospectionJava;
    }
}
