package com.dynatrace.agent.introspection.metrics;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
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
        super("com.compuware.apm.knowledgesensor.java.metrics", 1L, -1, "metrics   ");
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugMetricsJava;
    }
}
