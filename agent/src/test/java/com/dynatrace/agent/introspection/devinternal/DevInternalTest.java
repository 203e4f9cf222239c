/*
 * Checks what happens when an introspection throws after it has started a path. The exception is
 * logged through the host rather than thrown to the caller. The returned flags carry FLAG_ABORTED
 * without the sensor's own flag, and the tag no longer reports that it is introspecting.
 */
package com.dynatrace.agent.introspection.devinternal;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class DevInternalTest {

    @Test
    void failureInsideAnIntrospectionIsLoggedAndReportedInTheFlagsNotThrown() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        long flag = DevInternalSensor.get().getSensorFlag();
        int m = HostCalls.mark();

        // The wrapper returns normally; a throw escaping here would fail the test before any
        // assertion runs.
        long result = DevInternalIntrospectionWrapper.StartPathThenThrowNPE(-1L, tag, 141);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath");
        assertCall(calls, "AgentNative.logNative", "NullPointerException");
        // FLAG_ABORTED must be set and the sensor flag cleared, even though startPath already
        // reached the host.
        assertEquals(SensorConstants.FLAG_ABORTED, result & SensorConstants.FLAG_ABORTED);
        assertEquals(0L, result & flag);
        assertFalse(tag.isIntrospecting());
    }
}
