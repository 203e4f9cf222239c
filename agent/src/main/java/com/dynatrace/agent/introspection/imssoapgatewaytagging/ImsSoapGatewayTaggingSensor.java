/*
 * Provides the single eagerly created sensor for IMS SOAP gateway tagging. It registers its key,
 * flag, sensor id and the "imssoapgtw" logging prefix with `Sensor`, and reports debug mode from a
 * static debug flag.
 */
package com.dynatrace.agent.introspection.imssoapgatewaytagging;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

/**
 * This is the IMS SOAP Gateway Tagging Sensor class.
 */
public final class ImsSoapGatewayTaggingSensor extends Sensor {

    private static final ImsSoapGatewayTaggingSensor instance = new ImsSoapGatewayTaggingSensor();

    public static ImsSoapGatewayTaggingSensor get() {
        return instance;
    }

    private ImsSoapGatewayTaggingSensor() {
        super(SensorConstants.KEY_JAVA_IMSSOAPGATEWAYTAGGING,
              SensorConstants.FLAG_IMSSOAPGATEWAYTAGGING,
              SensorConstants.SENSOR_ID_IMSSOAPGATEWAYTAGGING,
              "imssoapgtw");
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugImsSoapGatewayTaggingIntrospectionJava;
    }
}
