/*
 * Calls JvmMetrics the way the host does and checks the answers. agentMeasurements picks
 * measurements out of one snapshot by timeseries id. It makes a first call as a baseline, then
 * forces a collection so that the second call has a GC delta to report. threadCalls covers the
 * per-thread queries: allocated bytes, contention values, GC background CPU time and the CPU times
 * of internal threads. Both tests set AgentOptions statics before the first JvmMetrics call.
 */
package com.dynatrace.agent.measures.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.measures.core.AgentMeasurement;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The JVM metrics the host asks JvmMetrics for: memory pools, GC, threads, classes, allocated memory,
 * contention and the CPU time of the JVM's internal threads.
 */
public class JvmMetricsTest {

    /**
     * Keeps the array's order and returns an empty list when no id matches, so a later get(0)
     * fails the test with IndexOutOfBoundsException.
     */
    private static List<AgentMeasurement> byId(AgentMeasurement[] all, long id) {
        List<AgentMeasurement> res = new ArrayList<AgentMeasurement>();
        for (AgentMeasurement m : all) {
            if (m.getTimeseriesId() == id) {
                res.add(m);
            }
        }
        return res;
    }

    @Test
    void agentMeasurements() {
        // Set before the first call, because the option is read by JvmMetrics itself.
        AgentOptions.optionDelayJvmMetricsJava = 0;
        // The result is dropped: this call only sets the baseline that the collection counts of
        // the next call are measured against.
        JvmMetrics.getAgentMeasurements();
        System.gc();
        AgentMeasurement[] all = JvmMetrics.getAgentMeasurements();

        AgentMeasurement threads = byId(all, 90000).get(0);
        assertTrue(threads.getValue() > 1 && threads.getDimensions() == null && !threads.shouldIncludePidDimension());

        List<AgentMeasurement> used = byId(all, 166);
        // One used-memory measurement per memory pool MXBean, each with a pool name as its first
        // dimension.
        assertEquals(ManagementFactory.getMemoryPoolMXBeans().size(), used.size());
        assertEquals("poolname", used.get(0).getDimensions()[0].getKey());
        assertTrue(used.get(0).shouldIncludePidDimension());

        // one collection since the previous call, split by collector and primary pool
        double collections = 0;
        for (AgentMeasurement m : byId(all, 169)) {
            // The collector name is the second dimension, index 1.
            assertEquals("gcname", m.getDimensions()[1].getKey());
            collections += m.getValue();
        }
        assertTrue(collections >= 1, "collections " + collections);
        // Id 90088 holds a single value that must equal the sum of all id 169 values, e.g. 1.0 for
        // one young collection.
        assertEquals(collections, byId(all, 90088).get(0).getValue());
    }

    @Test
    void threadCalls() {
        AgentOptions.optionDelayJvmMetricsJava = 0;
        AgentOptions.optionEnableThreadAllocatedMemoryMonitoringJava = true;
        AgentOptions.optionEnableThreadContentionMonitoringJava = true;
        long self = Thread.currentThread().getId();

        // The bytes this thread allocated are read before and after 64 arrays of 16 KiB, which is
        // 1,048,576 bytes. Array headers add more, so the check is >=.
        long[] allocated = JvmMetrics.getThreadAllocatedMemory(new long[] { self });
        byte[][] garbage = new byte[64][];
        for (int i = 0; i < garbage.length; i++) {
            garbage[i] = new byte[16 * 1024];
        }
        assertTrue(JvmMetrics.getThreadAllocatedMemory(new long[] { self })[0] >= allocated[0] + 64 * 16 * 1024);

        // Contention monitoring is switched on before it is queried.
        ThreadContentionStatistics.tryEnable();
        // Long.MAX_VALUE matches no live thread. For two ids the answer has 8 entries, and entry 4
        // must be -1.
        long[] contention = JvmMetrics.getThreadContentionStatistics(new long[] { self, Long.MAX_VALUE });
        assertEquals(8, contention.length);
        assertEquals(-1, contention[4]);

        assertTrue(JvmMetrics.getGarbageCollectionBackgroundCpuTime() >= 0);
        JvmMetrics.InternalThreadCpuTimeInfo raw = JvmMetrics.getInternalThreadCpuTimesNanosRaw();
        // Names and CPU times are parallel arrays of equal length.
        assertTrue(raw.getNames().length > 0 && raw.getNames().length == raw.getCpuTimesNanos().length);
    }
}
