package com.dynatrace.agent.introspection.springintegration;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;

/**
 * Defines a sensor for Spring Integration.
 */
final class SpringIntegrationSensor extends Sensor
{
    /**
     * A single eager instance is shared by both introspection classes through get().
     */
    private static final SpringIntegrationSensor instance = new SpringIntegrationSensor();
    public static SpringIntegrationSensor get() { return instance; }

    public SpringIntegrationSensor()
    {
        super(
                "com.compuware.apm.knowledgesensor.java.springintegration",
                0x00000400_00000000L,
                44,
                "spring-int"
        );
    }

    @Override
    public boolean isDebug()
    {
        // Debug logging for this sensor depends only on this global switch.
        return DebugFlags.debugSpringIntegrationJava;
    }
}
