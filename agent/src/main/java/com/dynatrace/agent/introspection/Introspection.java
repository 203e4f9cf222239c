/*
 * Gates capture in instrumented methods through static entry points that share the thread's
 * TraceTag and its introspecting flag. CheckSensors narrows an instrumented sensor bitset to the
 * sensors the configuration is capturing. CheckTag hands out the thread's tag only when sensors,
 * capture state and reentrance allow it. CreateSerialNo takes such a tag and draws an agent serial
 * number while marking the tag as introspecting. When the agent is not initialized, capture is
 * off, or the thread is already introspecting, the result is 0, null or -1 so callers can skip
 * work.
 */
package com.dynatrace.agent.introspection;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentConfiguration;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;

/**
 * The Introspection class provides static methods that are called at the beginning of <code>Introspection</code>
 * methods.
 */
public final class Introspection {

    private Introspection() {
    }

    @IntrospectionCall
    public static long CheckSensors(long instrumentedSensorsBitSet) {
        if (!Agent.isInitialized()) {
            return 0;
        }

        AgentConfiguration config = Agent.getConfig();

        if (!config.isCapture()) {
            return 0;
        }

        long capturingSensorsBitSet = config.getCapturingSensorsBitSet();
        // Only sensors both instrumented and configured for capture survive, e.g. capturing 0b101
        // & instrumented 0b110 gives 0b100.
        long activeSensors = capturingSensorsBitSet & instrumentedSensorsBitSet;

        if (DebugFlags.debugCheckSensorsAndTagJava) {
            // The two-part message appears only when some instrumented sensors were dropped by the
            // configuration.
            if (activeSensors != instrumentedSensorsBitSet) {
                Logger.logDebug("default   ", "CheckSensors: Active=" + Sensor.getActiveSensorsAsString(activeSensors) + ", Instrumented=" + Sensor.getActiveSensorsAsString(instrumentedSensorsBitSet));
            }
            else {
                Logger.logDebug("default   ", "CheckSensors: Active=" + Sensor.getActiveSensorsAsString(activeSensors));
            }
        }

        return activeSensors;
    }

    @IntrospectionCall
    public static Object CheckTag(long sensors) {
        // Always asks for creation, so a thread with no tag yet gets a fresh one unless a later
        // check rejects it.
        return checkTag(sensors, true);
    }

    @IntrospectionCall
    public static boolean isIntrospecting() {
        TraceTag traceTag = TraceTagStorage.getTraceTag();
        return traceTag != null && traceTag.isIntrospecting();
    }

    /**
     * Checks run from cheapest to most specific, and the first failing check decides the null
     * result.
     */
    public static TraceTag checkTag(long sensors, boolean createIfNull) {
        if (!Agent.isInitialized()) {
            return null;
        }

        // check sensors first
        if (sensors == 0) {
            if (DebugFlags.debugCheckSensorsAndTagJava) {
                Logger.logDebug("default   ", "CheckTag: Not a single sensor active in this method.");
            }

            return null;
        }

        if (!Agent.getConfig().isCapture()) {
            if (DebugFlags.debugCheckSensorsAndTagJava) {
                Logger.logDebug("default   ", "CheckTag: Abort due to !isCaptureAndLicenseOk");
            }

            return null;
        }

        // With createIfNull false, a thread that has never had a tag returns null instead of
        // allocating one.
        TraceTag tag = createIfNull ? TraceTagStorage.getOrCreateTraceTag() : TraceTagStorage.getTraceTag();
        if (tag == null) {
            if (DebugFlags.debugCheckSensorsAndTagJava) {
                Logger.logDebug("default   ", "CheckTag: No existing trace tag available for this thread");
            }
            return null;
        }
        // A thread already inside introspection gets null, which keeps nested instrumented calls
        // from capturing again.
        if (tag.isIntrospecting()) {
            if (DebugFlags.debugCheckSensorsAndTagJava) {
                Logger.logDebug("default   ", "CheckTag: Already introspecting on this thread");
            }
            return null;
        }

        if (DebugFlags.debugCheckSensorsAndTagJava) {
            Logger.logDebug("default   ", "CheckTag: Returning valid TraceTag");
        }
        return tag;
    }

    @IntrospectionCall
    public static int CreateSerialNo(Object tagO) {
        // Matches CheckTag returning null, so a rejected tag yields -1 here as well.
        if (tagO == null) {
            return -1;
        }
        TraceTag tag = (TraceTag) tagO;
        if (tag.isIntrospecting()) {
            if (Logger.isLoggable(Logger.LogLevel.WARNING)) {
                Logger.log(Logger.LogLevel.WARNING, "default   ", "CreateSerialNo: Already introspecting on this thread");
            }
            return -1;
        }

        // The flag stays set while captured arguments are cleared and the serial is drawn, and the
        // finally block calls endIntrospection even if either call throws.
        tag.setIntrospecting(true);
        try {
            tag.valueCapturingState.clearCapturedArguments();
            return Agent.getNextSerialNumber();
        }
        finally {
            tag.endIntrospection();
        }
    }
}
