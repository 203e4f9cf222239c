/*
 * Entry point the native agent calls once Java 17 code can run. It writes debug traces when the
 * module debug flag is set and, if JFR metrics are enabled, builds a JfrProfiler whose mint lines
 * are pulled through the process metrics contributor. Exceptions thrown while starting JFR are
 * logged, not rethrown, so a failed start leaves the agent running without JFR metrics.
 */
package com.dynatrace.agent.java17;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.java17.jfr.JfrProfiler;
import com.dynatrace.agent.measures.MetricsProcessState;
import com.dynatrace.agent.util.ExceptionHelper;

import java.time.Duration;

public class Java17 {

    @CalledByNativeAgent
    public static void init() {
        if (DebugFlags.debugAgentModule17Java) {
            Logger.traceMethodCall("agent     ", Java17.class, "init", null);
            Logger.logDebug("agent     ", "Java 17 code in agent works properly");
        }
        if (AgentOptions.optionEnableJfrMetricsJava) {
            initializeJfrProfiling();
        }
    }

    private static void initializeJfrProfiling() {
        try {
            JfrProfiler profiler = new JfrProfiler(Duration.ofMillis(AgentOptions.optionJfrInternalUpdatePeriodJava));
            // The profiler is reachable only through this method reference; if the constructor
            // throws, nothing is registered.
            MetricsProcessState.registerMintLineContributor(profiler::getMintLines);
        } catch (Exception e) {
            if (isExpectedException(e)) {
                Logger.log(Logger.LogLevel.INFO, "agent     ", "Could not start JFR profiling: " + e.getMessage());
            } else {
                Logger.log(Logger.LogLevel.WARNING, "agent     ", "Could not start JFR profiling: " + ExceptionHelper.stackTraceToString(e));
            }
        }
    }

    /**
     * All three checks must pass: an IllegalStateException, this exact message, and an os.name
     * containing "aix" in any case. For example, the same message on Linux returns false and is
     * logged as a WARNING with the full stack trace.
     */
    private static boolean isExpectedException(Exception e) {
        if (!(e instanceof IllegalStateException)) {
            return false;
        }
        String message = e.getMessage();
        if (!"Flight Recorder is not supported on this VM".equals(message)) {
            return false;
        }
        if (!System.getProperty("os.name").toLowerCase().contains("aix")) {
            return false;
        }
        return true;
    }
}
