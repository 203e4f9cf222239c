/*
 * Holds the single agent core sensor and gives each trace tag its own AgentCoreSensorState, which
 * getState creates on first use. Debug output for this sensor follows the agent core debug flag
 * rather than a setting of its own.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.states.SensorStateThreadLocal;

/**
 * Sensor class for introspection calls related to core functionality of the
 * agent.
 */
@GraalNativeInitializeAtBuildTime
public final class AgentCoreSensor extends Sensor {

    /**
     * Created during class initialization; every caller shares it through get and getState.
     */
    private static final AgentCoreSensor instance = new AgentCoreSensor();

    private final SensorStateThreadLocal<AgentCoreSensorState> state =
            new SensorStateThreadLocal<AgentCoreSensorState>() {

                @Override
                public AgentCoreSensorState initialValue() {
                    // A fresh state starts with the propagator-injecting flag cleared.
                    return new AgentCoreSensorState();
                }
            };

    private AgentCoreSensor() {
        super(
            SensorConstants.KEY_JAVA_AGENTCORE,
            0L,
            10,
            "agent     "
        );
    }

    public static AgentCoreSensor get() {
        return instance;
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugAgentCoreJava;
    }

    public static AgentCoreSensorState getState(TraceTag traceTag) {
        return instance.state.getOrCreate(traceTag);
    }
}
