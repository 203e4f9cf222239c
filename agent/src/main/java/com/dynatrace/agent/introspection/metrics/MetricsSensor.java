/*
 * Holds one shared metrics sensor created at class initialization; MetricsIntrospection reaches it
 * through get() to read its debug and capture switches and to log exceptions.
 */
package com.dynatrace.agent.introspection.metrics;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;

/**
 * Metrics collection service.
 */
@GraalNativeInitializeAtBuildTime
public final class MetricsSensor extends Sensor {
    /**
     * A single eager instance, which is created when the class is initialized.
     */
    private static final MetricsSensor instance = new MetricsSensor();

    public static MetricsSensor get() {
        return instance;
    }

    private MetricsSensor() {
        super(SensorConstants.KEY_JAVA_METRICS, SensorConstants.FLAG_METRICS, -1, "metrics   ");
    }

    /**
     * Debug output is controlled by the global metrics debug flag, not by state kept in this
     * sensor.
     */
    @Override
    public boolean isDebug() {
        return DebugFlags.debugMetricsJava;
    }
}
