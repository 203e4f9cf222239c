/*
 * Forwards an exception caught in instrumented code to the OpenTelemetry sensor, logging it at
 * warning level with a fixed message and the throwable attached.
 */
package com.dynatrace.agent.introspection.span.opentelemetry_bootstrap;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;

public class OpenTelemetryBootstrapIntrospection {

    // Reports an exception caught in instrumented code.
    public void LogException(Throwable throwable) {
        OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Caught exception in instrumented code.", throwable);
    }
}
