package com.dynatrace.agent.introspection.webservice;

/**
 * Sensor settings; every field needs a default.
 */
final class WebServiceSensorConfig {
    
    // Sensorparameters can be set here, the Default value must be defined too
    
    public boolean captureMethodNameWithArguments = false;
}
