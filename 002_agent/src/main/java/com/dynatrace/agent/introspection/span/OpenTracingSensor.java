package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.DebugFlags;

/**
 * Singleton span sensor for OpenTracing; its logException is also used by BaggageUtils.
 */
public final class OpenTracingSensor extends SpanSensor {
    private static final OpenTracingSensor instance = new OpenTracingSensor();

    public static OpenTracingSensor get() {
        return instance;
    }

    private OpenTracingSensor() {
        super("com.compuware.apm.knowledgesensor.java.opentracing", 17592186044416L, 46, "opentracng");
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugOpenTracingIntrospectionJava;
    }
}
