/*
 * Adds one to the agent's call count for the given method id and returns the agent's boolean
 * result. When the call-counter debug flag is set, it first logs the class and method names.
 */
package com.dynatrace.agent.introspection.casp.callcounter;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

public class CallCounterIntrospection {
    public boolean Count(final long methodId, final String className, final String methodName) {
        if (DebugFlags.debugCaspCallCounterIntrospectionJava) {
            Logger.logDebug("caspcllcnt", Logger.Padding.INFO, "Class: " + className);
            Logger.logDebug("caspcllcnt", Logger.Padding.INFO, "Method: " + methodName);
        }

        return Agent.incrementVulnerableFunctionCallCount(methodId, 1L);
    }
}
