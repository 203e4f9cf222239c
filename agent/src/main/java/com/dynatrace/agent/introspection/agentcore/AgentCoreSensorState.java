/*
 * Per-trace state marking whether W3C trace context injection is in progress.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.states.SensorState;

public final class AgentCoreSensorState extends SensorState {
    public boolean w3CTraceContextPropagatorIsInjecting = false;
}
