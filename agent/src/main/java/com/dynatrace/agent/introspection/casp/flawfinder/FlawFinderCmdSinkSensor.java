/*
 * Creates the one sink sensor with the command sink key eagerly at class load and returns that
 * same instance from every get call.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.constants.SensorConstants;

/**
 * Singleton sink sensor for command execution sinks.
 */
public final class FlawFinderCmdSinkSensor extends AbstractSinkSensor {

    private static final FlawFinderCmdSinkSensor instance = new FlawFinderCmdSinkSensor();

    public static FlawFinderCmdSinkSensor get() {
        return instance;
    }

    private FlawFinderCmdSinkSensor() {
        // Passes only the sensor key to the parent constructor.
        super(SensorConstants.KEY_JAVA_FLAW_FINDER_CMD_SINK);
    }

}
