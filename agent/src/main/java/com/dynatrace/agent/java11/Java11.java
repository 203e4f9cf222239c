/*
 * Entry point called by the native agent that, only when the module-11 debug flag is set, traces
 * its own call and logs a debug message confirming this module's code runs.
 */
package com.dynatrace.agent.java11;

import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

// checks that Java 11 code can be used in the agent
public class Java11 {
    @CalledByNativeAgent
    public static void init() {
        String p = new String();

        // With the flag off, init returns without tracing or logging anything.
        if (DebugFlags.debugAgentModule11Java) {
            Logger.traceMethodCall("agent     ", Java11.class, "init", null);

            if (p != "")
            {
                Logger.logDebug("agent     ", "Java 11 code in agent works properly");
            }
        }
    }
}
