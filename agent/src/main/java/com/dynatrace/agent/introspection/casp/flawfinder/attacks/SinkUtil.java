/*
 * Passes finished sinks to the native flaw processor and turns a block decision into an exception.
 * The sink type decides whether the native attack detector or the managed one is asked for.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.FlawFinderNative;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSink;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.sinks.DynatraceAppSecAttackDetectedException;

public class SinkUtil {

    private SinkUtil() {
        // prevents instantiation
    }

    /**
     * A null sink, e.g. from a detector that found no taint, is ignored; otherwise
     * DynatraceAppSecAttackDetectedException is thrown when processing says to block.
     */
    public static void handleProtoSink(ProtoSink sink) {
        if (sink == null) {
            return;
        }

        boolean useNativeAttackDetection = useNativeAttackDetectorForSinkType(sink.getType());
        boolean block = FlawFinderNative.processPossibleFlaw(sink, useNativeAttackDetection);

        if (block) {
            throw new DynatraceAppSecAttackDetectedException(sink);
        }
    }

    /**
     * Only SQL can use native detection, and only while the managed SQL fallback option is off.
     */
    static boolean useNativeAttackDetectorForSinkType(ProtobufEnums.SINK_TYPE type) {
        switch (type) {
            case SQL:
                return !AgentOptions.optionFlawFinderUseManagedSQLAttackDetectorFallbackJava;
            case CMD:
            case JNDI:
            case DUMMY:
                return false;
        }
        // Reached by UNKNOWN or any type without a case; it logs a warning and uses managed
        // detection.
        Logger.log(Logger.LogLevel.WARNING, "flawfinder", "The given sink type '" + type + "' is not supported");
        return false;
    }
}
