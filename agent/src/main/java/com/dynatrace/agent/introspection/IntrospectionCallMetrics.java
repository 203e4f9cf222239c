/*
 * Collects profiling figures for one introspection method of one class. Each thread keeps its own
 * start values in a thread-local holder. The shared atomic totals for wall-clock time, CPU time
 * and allocated memory, and the success and failure counts, can be updated from many threads.
 * toString and getTotalTimesCalled derive totals and averages from these counters.
 */
package com.dynatrace.agent.introspection;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class IntrospectionCallMetrics {

    private final Class<?> introspectionClass;
    private final String methodName;
    private final boolean isExtendedProfiling;

    // Collect information for profiling purposes
    public final ThreadLocal<MetricsStartUpValues> startUps = new ThreadLocal<MetricsStartUpValues>() {
        @Override
        protected MetricsStartUpValues initialValue() {
            // Each thread gets its own zeroed holder on first access, so start values from
            // different threads never overwrite one another.
            return new MetricsStartUpValues();
        }
    };

    /**
     * The fields are plain mutable longs because each instance is reached through the thread-local
     * and is used by one thread only.
     */
    public static class MetricsStartUpValues {
        public long startWallclockTimeNanos = 0;
        public long startCpuTimeNanos = 0;
        public long startTotalMemory = 0;
    }

    /**
     * Running totals shared across threads; the field names give their units as milliseconds, and
     * memory as a plain amount.
     */
    public final AtomicLong accumulatedWallclockTimeMillis = new AtomicLong(0);
    public final AtomicLong accumulatedCpuTimeMillis = new AtomicLong(0);
    public final AtomicLong accumulatedAllocatedMemory = new AtomicLong(0);

    /**
     * Every call is expected to land in exactly one of these counters; getTotalTimesCalled adds
     * them.
     */
    public final AtomicInteger timesSucceeded = new AtomicInteger(0);
    public final AtomicInteger timesFailed = new AtomicInteger(0);

    public IntrospectionCallMetrics(Class<?> introspectionClass, String methodName, boolean isExtendedProfiling) {
        this.introspectionClass = introspectionClass;
        this.methodName = methodName;
        this.isExtendedProfiling = isExtendedProfiling;
    }

    /**
     * @return the name of the introspection call and the introspection class.
     */
    public String getMethodNameWithClass() {
        return introspectionClass.getSimpleName() + "." + methodName;
    }

    /**
     * @return the total number of times called, that is, the sum of calls that succeeded plus the calls that failed.
     */
    public int getTotalTimesCalled() {
        return timesSucceeded.get() + timesFailed.get();
    }

    /**
     * @return A string representation of the state of the IntrospectionCallMetrics instance.
     */
    @Override
    public String toString() {
        // Each counter is read separately, so under concurrent updates the figures may come from
        // slightly different moments.
        int timesSucceeded = this.timesSucceeded.get();
        int timesFailed = this.timesFailed.get();
        int timesCalled = timesSucceeded + timesFailed;
        long wallclockTimeMillis = accumulatedWallclockTimeMillis.get();
        long cpuTimeMillis = accumulatedCpuTimeMillis.get();
        // Averages divide by successful calls only, and zero successes gives 0 rather than a
        // division error. For example, 300 ms over 3 successes and 2 failures gives an average of
        // 100.00 ms.
        double avgWallTime = (timesSucceeded == 0) ? 0 : (double) wallclockTimeMillis / timesSucceeded;
        double avgCpuTime = (timesSucceeded == 0) ? 0 : (double) cpuTimeMillis / timesSucceeded;

        // calls, errors, wallclock, cpu-time, memory.
        return String.format("%-65s: [%6d calls (%6d failed), %6dms wallclock-time (avg %9.2fms), %6dms cpu-time (avg %9.2fms), %6d bytes allocated on average]",
                // name
                getMethodNameWithClass(),
                // calls
                timesCalled,
                // errors
                timesFailed,
                // wallclock
                wallclockTimeMillis, avgWallTime,
                // cpu-time
                cpuTimeMillis, avgCpuTime,
                // memory
                (timesSucceeded == 0) ? 0L : accumulatedAllocatedMemory.get() / timesSucceeded);
    }

    public Class<?> getIntrospectionClass() {
        return introspectionClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean isExtendedProfiling() {
        return isExtendedProfiling;
    }

}
