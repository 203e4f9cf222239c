/*
 * Checks that the custom service sensor acts only on services named in its whitelist. An unlisted
 * name leaves the host untouched, while a listed one starts a path, registers its name and marks
 * the next node as a custom service. The sensor is a shared singleton, so the test swaps its
 * config and restores the old one in finally.
 */
package com.dynatrace.agent.introspection.customservice;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomServiceTest {

    @Test
    void whitelistedServiceStartsAPathAndNamesItsNodeOthersStayOff() {
        CustomServiceSensorConfig previous = CustomServiceSensor.get().getConfig();
        CustomServiceSensor.get().setConfig(new CustomServiceSensorConfig(Collections.singleton("svc-orders")));
        try {
            TraceTagStorage.clear();
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            int m = HostCalls.mark();
            // Masking the returned flags with the sensor's own flag gives 0 for an unlisted
            // service, and the host sees no call at all.
            assertEquals(0L, CustomServiceIntrospectionWrapper.ServiceEnter(-1L, tag, 81, "svc-other") & CustomServiceSensor.get().getSensorFlag());
            assertTrue(HostCalls.since(m).isEmpty());

            long sensors = CustomServiceIntrospectionWrapper.ServiceEnter(-1L, tag, 82, "svc-orders");
            CustomServiceIntrospectionWrapper.ServiceExit(sensors, tag, "svc-orders");

            // These calls since the same mark cover both services. The empty check above shows
            // that every call here comes from svc-orders.
            List<String> calls = HostCalls.since(m);
            assertCall(calls, "CorrelationNative.startPath");
            assertCall(calls, "CorrelationNative.registerCachedString", "svc-orders");
            assertCall(calls, "CorrelationNative.setNextNodeCustomService");
        } finally {
            CustomServiceSensor.get().setConfig(previous);
        }
    }
}
