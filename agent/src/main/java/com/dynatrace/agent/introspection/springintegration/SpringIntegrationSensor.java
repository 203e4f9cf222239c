/*
 * Spring Integration sensor. A single instance is created during class initialization and returned
 * by get. Its constructor passes the key, the flag, the sensor ID and the "spring-int" string to
 * Sensor, and isDebug reads a DebugFlags field on every call.
 */
package com.dynatrace.agent.introspection.springintegration;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

/**
 * Defines a sensor for Spring Integration.
 */
final class SpringIntegrationSensor extends Sensor
{
    private static final SpringIntegrationSensor instance = new SpringIntegrationSensor();
    public static SpringIntegrationSensor get() { return instance; }

    public SpringIntegrationSensor()
    {
        super(
                SensorConstants.KEY_JAVA_SPRING_INTEGRATION,
                SensorConstants.FLAG_SPRING_INTEGRATION,
                SensorConstants.SENSOR_ID_SPRING_INTEGRATION,
                "spring-int"
        );
    }

    @Override
    public boolean isDebug()
    {
        return DebugFlags.debugSpringIntegrationJava;
    }
}
