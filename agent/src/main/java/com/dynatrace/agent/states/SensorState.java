package com.dynatrace.agent.states;

/**
 * Base class for all Sensor States, which are persisted for each thread
 */
public abstract class SensorState {
}
