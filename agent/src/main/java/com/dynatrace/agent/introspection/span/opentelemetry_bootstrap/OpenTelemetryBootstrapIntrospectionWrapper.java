/*
 * Static entry point for the bootstrap exception report. When the sensor is in debug mode it
 * traces the call first, then delegates to one shared OpenTelemetryBootstrapIntrospection
 * instance. Any Throwable raised along the way is logged through IntrospectionUtils and handed to
 * rethrowIfNecessary.
 */
package com.dynatrace.agent.introspection.span.opentelemetry_bootstrap;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;

public final class OpenTelemetryBootstrapIntrospectionWrapper {
    /**
     * Static fields initialize in textual order, so sensor must stay above the prefix and utils
     * lines that dereference it.
     */
    private static final Sensor sensor = OpenTelemetrySensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    private static final OpenTelemetryBootstrapIntrospection originalIntrospection = new OpenTelemetryBootstrapIntrospection();

    private OpenTelemetryBootstrapIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * Reports an exception caught in instrumented code.
     */
    @IntrospectionCall
    public static void LogException(Throwable throwable)
    {
        try
        {
            if (sensor.isDebug())
                Logger.traceMethodCall(sensor, OpenTelemetryBootstrapIntrospection.class, "LogException", null);

            originalIntrospection.LogException(throwable);
        }
        catch (Throwable throwable1)
        {
            utils.logException("OpenTelemetryBootstrapIntrospection.LogException", null, throwable1);
            utils.rethrowIfNecessary(throwable1);
        }
    }
}
