/*
 * Gathers JVM statistics for a native agent: `getAgentMeasurements` reads thread, class-loading,
 * memory-pool, runtime-memory and garbage-collector figures from the platform MXBeans and
 * `Runtime` and turns them into `AgentMeasurement` objects, dropping negative values. The other
 * entry points hand off to `GarbageCollectionBackgroundCpuTime`, `ThreadContentionStatistics`,
 * `ThreadAllocatedMemory` and `InternalThreadCpuTimes`, log any `RuntimeException` and rethrow it.
 * Every entry point first checks `Agent.isJvmMetricCapturingAllowed()`. Garbage-collector counters
 * and internal-thread CPU times are kept per name in static maps, so each call reports the change
 * since the previous call. Those maps and the sampling counter are shared across calls.
 */
package com.dynatrace.agent.measures.jvm;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.CalledByNativeAgent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.ReferencedByNativeAgent;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.introspection.uem.RUMStatistics;
import com.dynatrace.agent.measures.core.AgentMeasurement;
import com.dynatrace.agent.measures.core.Dimension;
import com.dynatrace.agent.measures.core.SimpleAgentMeasurement;
import com.dynatrace.agent.util.MutableLong;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@GraalNativeInitializeAtBuildTime
public final class JvmMetrics {

    private JvmMetrics() {
    }

    /**
     * Timeseries ids passed to `SimpleAgentMeasurement`; the memory-pool and per-collector ids are
     * sent with the pid dimension, the ids below without it.
     */
    private static final long JVM_MEMORY_POOL_USED = 166;
    private static final long JVM_MEMORY_POOL_COMMITTED = 167;
    private static final long JVM_MEMORY_POOL_MAX = 168;
    private static final long JVM_GC_COLLECTION_COUNT = 169;
    private static final long JVM_GC_COLLECTION_TIME = 170;

    private static final long JVM_THREAD_COUNT = 90000;
    private static final long GC_TOTAL_COLLECTIONTIME = 90087;
    private static final long GC_TOTAL_ACTIVATION_COUNT = 90088;
    private static final long JVM_LOADED_CLASS_COUNT = 90089;
    private static final long JVM_UNLOADED_CLASS_COUNT = 90090;
    private static final long JVM_RUNTIME_FREE_MEMORY = 90091;
    private static final long JVM_RUNTIME_MAX_MEMORY = 90092;
    private static final long JVM_RUNTIME_TOTAL_MEMORY = 90093;
    private static final long JVM_TOTAL_LOADED_CLASS_COUNT = 90094;

    /**
     * Maps a garbage collector's name to the memory pool reported as its "poolname" dimension; a
     * collector with no entry here, or whose mapped pool it does not manage, falls back to its
     * alphabetically first pool.
     */
    private static final Map<String, String> PRIMARY_MEMORY_POOL_NAME = new HashMap<>();

    static {
        PRIMARY_MEMORY_POOL_NAME.put("Copy", "Eden Space");
        PRIMARY_MEMORY_POOL_NAME.put("MarkSweepCompact", "Tenured Gen");
        PRIMARY_MEMORY_POOL_NAME.put("PS Scavenge", "PS Eden Space");
        PRIMARY_MEMORY_POOL_NAME.put("PS MarkSweep", "PS Old Gen");
        PRIMARY_MEMORY_POOL_NAME.put("ParNew", "Par Eden Space");
        PRIMARY_MEMORY_POOL_NAME.put("ConcurrentMarkSweep", "CMS Old Gen");
        PRIMARY_MEMORY_POOL_NAME.put("G1 Young Generation", "G1 Eden Space");
        PRIMARY_MEMORY_POOL_NAME.put("G1 Old Generation", "G1 Old Gen");
    }

    /**
     * Cumulative count and time last read for one collector, updated in place so the next call can
     * compute a difference.
     */
    private static class GarbageCollectorStats {
        public long collectionCount;
        public long collectionTime;

        public GarbageCollectorStats(long collectionCount, long collectionTime) {
            this.collectionCount = collectionCount;
            this.collectionTime = collectionTime;
        }
    }

    /**
     * Keyed by collector name; an entry is created on the first call that sees a collector and is
     * never removed.
     */
    private static final Map<String, GarbageCollectorStats> garbageCollectorStats = new HashMap<>();

    /**
     * Shared empty result returned whenever a call reports nothing.
     */
    private static final AgentMeasurement[] NO_MEASUREMENTS = new AgentMeasurement[0];

    /**
     * 512 * 1024 = 524288 bytes of free heap are needed before any measurement is built.
     */
    private static final int MIN_MEMORY_FOR_FETCHING_METRICS = 512 * 1024;

    /**
     * Counts only the calls that pass the two checks above and only while sampling every N-th time
     * is configured.
     */
    private static int sequence = 0;

    @CalledByNativeAgent
    public static AgentMeasurement[] getAgentMeasurements() {
        if (!Agent.isJvmMetricCapturingAllowed()) {
            return NO_MEASUREMENTS;
        }
        // skip gathering measures when the JVM has little free memory left
        if (Runtime.getRuntime().freeMemory() < MIN_MEMORY_FOR_FETCHING_METRICS) {
            return NO_MEASUREMENTS;
        }

        // With a value of 3, calls 1 and 2 return empty and call 3 reports; a value of 0 or 1
        // reports on every call.
        int captureMetricsEveryNthTime = (int) AgentOptions.optionCaptureJvmMetricsEveryNthTimeJava;
        if (captureMetricsEveryNthTime > 1) {
            sequence++;
            if ((sequence % captureMetricsEveryNthTime) != 0) {
                return NO_MEASUREMENTS;
            }
        }

        // Helpers append in this order, and the garbage-collector helper must run exactly once per
        // reported snapshot because it advances the stored previous values.
        List<AgentMeasurement> res = new ArrayList<>();

        addThreadCountMeasurements(res);
        addClassLoadingMeasurements(res);
        addMemoryPoolMeasurements(res);
        addGarbageCollectorMeasurements(res);
        addUemStatisticMeasurements(res);

        // A nonzero specific id limits the debug log to measurements with that timeseries id; zero
        // logs every measurement when the general flag is set.
        long debugSpecificAgentMeasurementJava = DebugFlags.debugSpecificAgentMeasurementJava;
        if (DebugFlags.debugAgentMeasurementsJava || (debugSpecificAgentMeasurementJava != 0)) {
            Logger.logDebug("metrics   ", "Agent measurements:");
            for (AgentMeasurement m : res) {
                if (debugSpecificAgentMeasurementJava == 0
                        || m.getTimeseriesId() == debugSpecificAgentMeasurementJava) {
                    Logger.logDebug("metrics   ", Logger.Padding.INFO, m.toString());
                }
            }
        }
        return res.toArray(new AgentMeasurement[res.size()]);
    }

    private static void addThreadCountMeasurements(List<AgentMeasurement> res) {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        int threadCount = threadMXBean.getThreadCount();
        // `addIfNonNegative` widens the int count to double, as it does for every value here.
        addIfNonNegative(res, JVM_THREAD_COUNT, null, threadCount, false);
    }

    private static void addClassLoadingMeasurements(List<AgentMeasurement> res) {
        ClassLoadingMXBean classLoadingMXBean = ManagementFactory.getClassLoadingMXBean();
        int loadedClassCount = classLoadingMXBean.getLoadedClassCount();
        long totalLoadedClassCount = classLoadingMXBean.getTotalLoadedClassCount();
        // Total loaded minus unloaded classes should equal the currently loaded count, but all
        // three are reported.
        long unloadedClassCount = classLoadingMXBean.getUnloadedClassCount();

        addIfNonNegative(res, JVM_LOADED_CLASS_COUNT, null, loadedClassCount, false);
        addIfNonNegative(res, JVM_TOTAL_LOADED_CLASS_COUNT, null, totalLoadedClassCount, false);
        addIfNonNegative(res, JVM_UNLOADED_CLASS_COUNT, null, unloadedClassCount, false);
    }

    private static void addMemoryPoolMeasurements(List<AgentMeasurement> res) {
        List<MemoryPoolMXBean> memoryPoolMXBeans = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean memoryPoolMXBean : memoryPoolMXBeans) {
            String name = memoryPoolMXBean.getName();
            MemoryUsage usage = memoryPoolMXBean.getUsage();
            // `getUsage` returns null for a pool that is no longer valid, so such a pool
            // contributes no measurements.
            if (usage != null) {
                long used = usage.getUsed();
                long committed = usage.getCommitted();
                // `getMax` is -1 when the pool has no defined maximum, and `addIfNonNegative` then
                // leaves that measurement out.
                long max = usage.getMax();

                Dimension[] dimensions = new Dimension[] { Dimension.from("poolname", name) };
                addIfNonNegative(res, JVM_MEMORY_POOL_USED, dimensions, used, true);
                addIfNonNegative(res, JVM_MEMORY_POOL_COMMITTED, dimensions, committed, true);
                addIfNonNegative(res, JVM_MEMORY_POOL_MAX, dimensions, max, true);
            }
        }

        // Heap figures from `Runtime`, reported without a pool dimension and without the pid
        // dimension.
        Runtime runtime = Runtime.getRuntime();
        addIfNonNegative(res, JVM_RUNTIME_FREE_MEMORY, null, runtime.freeMemory(), false);
        addIfNonNegative(res, JVM_RUNTIME_TOTAL_MEMORY, null, runtime.totalMemory(), false);
        addIfNonNegative(res, JVM_RUNTIME_MAX_MEMORY, null, runtime.maxMemory(), false);
    }

    private static void addGarbageCollectorMeasurements(List<AgentMeasurement> res) {
        // Sums of the per-collector differences, reported as totals after the loop.
        long totalCollectionTimeDiff = 0;
        long totalGCActivationsCountDiff = 0;

        List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();

        for (GarbageCollectorMXBean garbageCollectorMXBean : garbageCollectorMXBeans) {
            String[] memoryPoolNames = garbageCollectorMXBean.getMemoryPoolNames();
            // Collectors that manage no memory pool are skipped entirely and add nothing to the
            // totals.
            if (memoryPoolNames.length > 0) {
                String name = garbageCollectorMXBean.getName();

                long collectionCount = garbageCollectorMXBean.getCollectionCount();
                long collectionTime = garbageCollectorMXBean.getCollectionTime();

                if (DebugFlags.debugJvmMetricsJava) {
                    Logger.logDebugF("metrics   ", "<%s> queried GC collection count: %d", name, collectionCount);
                    Logger.logDebugF("metrics   ", "<%s> queried GC collection time: %d", name, collectionTime);
                }

                // Example: "G1 Young Generation" whose pools include "G1 Eden Space" keeps that
                // pool; an unmapped collector with pools {"Survivor", "Eden"} gets "Eden" after
                // sorting.
                String primaryPoolName = PRIMARY_MEMORY_POOL_NAME.get(name);
                boolean foundPrimaryPool = false;
                if (primaryPoolName != null) {
                    for (String memoryPoolName : memoryPoolNames) {
                        if (memoryPoolName.equals(primaryPoolName)) {
                            foundPrimaryPool = true;
                            break;
                        }
                    }
                }
                if (!foundPrimaryPool) {
                    Arrays.sort(memoryPoolNames);
                    primaryPoolName = memoryPoolNames[0];
                }

                // A newly seen collector starts from zero, so its first report carries its whole
                // count and time since JVM start.
                GarbageCollectorStats prevStats = garbageCollectorStats.get(name);
                if (prevStats == null) {
                    prevStats = new GarbageCollectorStats(0, 0);
                    garbageCollectorStats.put(name, prevStats);
                }

                // Example: previous count 10 and current count 14 give a difference of 4; a
                // negative difference is left out by `addIfNonNegative` but still added to the
                // totals.
                long collectionCountDiff = collectionCount - prevStats.collectionCount;
                long collectionTimeDiff = collectionTime - prevStats.collectionTime;

                // Stored before reporting, so the next call measures from this reading.
                prevStats.collectionCount = collectionCount;
                prevStats.collectionTime = collectionTime;

                Dimension[] dimensions = new Dimension[] {
                        Dimension.from("poolname", primaryPoolName),
                        Dimension.from("gcname", name) };
                addIfNonNegative(res, JVM_GC_COLLECTION_COUNT, dimensions, collectionCountDiff, true);
                addIfNonNegative(res, JVM_GC_COLLECTION_TIME, dimensions, collectionTimeDiff, true);

                // Time and count are summed over all collectors that manage a pool; the totals are
                // reported only if non-negative.
                totalCollectionTimeDiff += collectionTimeDiff;
                totalGCActivationsCountDiff += collectionCountDiff;
            }
        }

        addIfNonNegative(res, GC_TOTAL_COLLECTIONTIME, null, totalCollectionTimeDiff, false);
        addIfNonNegative(res, GC_TOTAL_ACTIVATION_COUNT, null, totalGCActivationsCountDiff, false);
    }

    /**
     * Single gate for every measurement in this class, including the zero totals when no collector
     * manages a pool.
     */
    private static void addIfNonNegative(List<AgentMeasurement> res, long timeseriesId, Dimension[] dimensions,
                                         double value, boolean includePidDimension) {
        // negative values mark unavailable data - only report non-negative values
        if (value >= 0) {
            res.add(new SimpleAgentMeasurement(timeseriesId, dimensions, value, includePidDimension));
        }
    }

    /**
     * RUM statistics are appended to the same list, so they share this call's gating and sampling.
     */
    private static void addUemStatisticMeasurements(List<AgentMeasurement> res) {
        RUMStatistics.get().addRUMStatisticMeasurements(res);
    }

    @CalledByNativeAgent
    public static long getGarbageCollectionBackgroundCpuTime() {
        try {
            if (DebugFlags.debugDisableGarbageCollectionBackgroundCpuTimeCapturingJava) {
                return -1;
            }
            if (Agent.isInShutdown()) {
                return -1;
            }
            if (!Agent.isJvmMetricCapturingAllowed()) {
                return 0;
            }
            return GarbageCollectionBackgroundCpuTime.get();
        } catch (RuntimeException e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Internal error", e);
            throw e;
        }
    }

    /**
     * @return null if no contention statistics are available. Otherwise, four elements per thread:
     * waitedTime, waitedCount, blockedTime, and blockedCount (each -1 if the thread has no info).
     */
    @CalledByNativeAgent
    public static long[] getThreadContentionStatistics(long[] threadIds) {
        // The same log-then-rethrow pattern is used by each native entry point, so the native
        // caller still sees the exception.
        try {
            if (!Agent.isJvmMetricCapturingAllowed()) {
                return null;
            }
            return ThreadContentionStatistics.get(threadIds);
        } catch (RuntimeException e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Internal error", e);
            throw e;
        }
    }

    @CalledByNativeAgent
    public static long[] getThreadAllocatedMemory(long[] threadIds) {
        try {
            // Checked before the capture permission, so with the option off
            // `ThreadAllocatedMemory` is never initialised.
            if (!AgentOptions.optionEnableThreadAllocatedMemoryMonitoringJava) {
                return null;
            }
            if (!Agent.isJvmMetricCapturingAllowed()) {
                return null;
            }
            return ThreadAllocatedMemory.get(threadIds);
        } catch (RuntimeException e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Internal error", e);
            throw e;
        }
    }

    /**
     * Result holder for internal-thread CPU times, using two arrays of equal length aligned by
     * index.
     */
    @ReferencedByNativeAgent
    public static class InternalThreadCpuTimeInfo {

        private final String[] names;
        private final long[] cpuTimesNanos;

        public InternalThreadCpuTimeInfo(String[] names, long[] cpuTimesNanos) {
            this.names = names;
            this.cpuTimesNanos = cpuTimesNanos;
        }

        /**
         * @return The names of the internal threads, matching the CPU times at the same index.
         */
        @CalledByNativeAgent
        public String[] getNames() {
            return names;
        }

        @CalledByNativeAgent
        public long[] getCpuTimesNanos() {
            return cpuTimesNanos;
        }
    }

    @CalledByNativeAgent
    public static InternalThreadCpuTimeInfo getInternalThreadCpuTimesNanosDiff() {
        return getInternalThreadCpuTimes(false);
    }

    @CalledByNativeAgent
    public static InternalThreadCpuTimeInfo getInternalThreadCpuTimesNanosRaw() {
        return getInternalThreadCpuTimes(true);
    }

    /**
     * Returns null when monitoring is disabled by option, during shutdown, when capturing is not
     * allowed, or when no times are available.
     */
    private static InternalThreadCpuTimeInfo getInternalThreadCpuTimes(boolean rawValues) {
        try {
            if (AgentOptions.optionDisableInternalThreadCpuTimesMonitoringJava) {
                return null;
            }
            if (Agent.isInShutdown()) {
                return null;
            }
            if (!Agent.isJvmMetricCapturingAllowed()) {
                return null;
            }

            final Map<String, Long> map = InternalThreadCpuTimes.get();
            if (map == null) {
                return null;
            }

            // Both arrays take the map's iteration order, which keeps each name at the same index
            // as its time.
            final String[] names = new String[map.size()];
            final long[] cpuTimesNanos = new long[map.size()];

            int pos = 0;
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                String name = entry.getKey();
                names[pos] = name;
                long curCpuTimeNanos = entry.getValue();
                if (rawValues) {
                    cpuTimesNanos[pos] = curCpuTimeNanos;
                } else {
                    // The first diff for a name is taken against the initial value of a new
                    // `MutableLong` that is stored for that name.
                    MutableLong prevCpuTimeNanos = prevInternalThreadCpuTimes.get(name);
                    if (prevCpuTimeNanos == null) {
                        prevCpuTimeNanos = new MutableLong();
                        prevInternalThreadCpuTimes.put(name, prevCpuTimeNanos);
                    }

                    // A current time below the stored one is reported as -1. For example, stored
                    // 500 and current 200 give -300, which is clamped to -1.
                    long diffNanos = Math.max(-1, curCpuTimeNanos - prevCpuTimeNanos.value);
                    cpuTimesNanos[pos] = diffNanos;

                    // Updated after the difference is taken, so the next diff call measures from
                    // this reading.
                    prevCpuTimeNanos.value = curCpuTimeNanos;
                }

                pos++;
            }

            return new InternalThreadCpuTimeInfo(names, cpuTimesNanos);
        } catch (RuntimeException e) {
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Internal error", e);
            throw e;
        }
    }

    /**
     * Keyed by internal thread name; entries persist for names no longer returned.
     */
    private static final Map<String, MutableLong> prevInternalThreadCpuTimes = new HashMap<>();
}
