/*
 * Per-tag state of the AWS Lambda sensor, holding one entry point tracker created with each state
 * object.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

/**
 * freely implementable sensor specific state class
 *
 */
public final class AWSLambdaSensorState extends SensorState {

    public final EntryPointTracker sdkEntryPointTracker = new EntryPointTracker();

}
