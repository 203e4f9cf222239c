package com.dynatrace.agent.introspection.casp.flawfinder;

/**
 * Singleton sink sensor for command execution sinks.
 */
public final class FlawFinderCmdSinkSensor extends AbstractSinkSensor {

    private static final FlawFinderCmdSinkSensor instance = new FlawFinderCmdSinkSensor();

    public static FlawFinderCmdSinkSensor get() {
        return instance;
    }

    private FlawFinderCmdSinkSensor() {
        super("com.compuware.apm.knowledgesensor.java.casp.flawfinder.sink.cmd");
    }

}
