/*
 * Collects per-method call metrics for introspection code. beginMethodCall stores start readings
 * in the method's startUps holder. exitMethodCall turns them into wall-clock, CPU and allocation
 * deltas and adds these to the method's counters, while failedMethodCall only counts the failure;
 * both then clear the holder, so each begin must be followed by exactly one exit or failed call on
 * the same thread. Metric lists from every tracer instance go into one static map, which
 * dumpCallMetrics renders as a single string.
 */
package com.dynatrace.agent.introspection;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.jvm.ThreadAllocatedMemory;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IntrospectionCallTracer {

    /**
     * Shared by all tracer instances; keys are introspection classes, and registering the same
     * class again replaces its list.
     */
    public static final ConcurrentMap<Class<?>, List<IntrospectionCallMetrics>> CLASS_TO_CALL_METRICS_MAP =
        new ConcurrentHashMap<>();

    /**
     * Output shape: classes are joined by the class delimiter and each class's methods by "; ",
     * e.g. "m1; m2   ;;;   m3".
     */
    public static final String CALL_METRICS_CLASS_DELIMITER = "   ;;;   ";
    public static final String CALL_METRICS_METHOD_DELIMITER = "; ";

    /**
     * Classes are ordered by simple name, and each class's methods by times called, highest first.
     * The registered lists are sorted in place, so this changes their order for every holder.
     */
    public static String dumpCallMetrics() {
        StringBuilder sb = new StringBuilder();

        List<Class<?>> classesList = new ArrayList<>(CLASS_TO_CALL_METRICS_MAP.keySet());
        Collections.sort(
            classesList,
            new Comparator<Class<?>>() {
                @Override
                public int compare(Class<?> o1, Class<?> o2) {
                    return o1.getSimpleName().compareTo(o2.getSimpleName());
                }
            }
        );

        for (Class<?> introspectionClass : classesList) {
            sb.append(CALL_METRICS_CLASS_DELIMITER);

            final List<IntrospectionCallMetrics> callMetricsList = CLASS_TO_CALL_METRICS_MAP.get(introspectionClass);
            Collections.sort(
                callMetricsList,
                new Comparator<IntrospectionCallMetrics>() {
                    @Override
                    public int compare(IntrospectionCallMetrics o1, IntrospectionCallMetrics o2) {
                        // Negated difference gives descending order, e.g. o1 called 5 times and o2
                        // called 3 times gives -2, so o1 comes first.
                        return (o1.getTotalTimesCalled() - o2.getTotalTimesCalled()) * -1;
                    }
                }
            );

            for (int i = 0; i < callMetricsList.size(); ++i) {
                if (i > 0) {
                    sb.append(CALL_METRICS_METHOD_DELIMITER);
                }
                sb.append(callMetricsList.get(i).toString());
            }
        }

        // Every class is prefixed with a delimiter, so only the leading one is removed; on an
        // empty map delete clamps to the empty length and "" is returned.
        sb.delete(0, CALL_METRICS_CLASS_DELIMITER.length()); // superfluous class delimiter
        return sb.toString();
    }

    /**
     * Integer division truncates, e.g. 1,999,999 ns adds 1 ms and any call under 1 ms adds 0.
     */
    private static final int NANOS_TO_MILLIS = 1000000;
    private static final int THRESHOLD_MAX_EXCEPTIONS_BEFORE_DISABLE = Integer.MAX_VALUE;

    private final String loggingPrefix;

    public IntrospectionCallTracer(String loggingPrefix) {
        this.loggingPrefix = loggingPrefix;
    }

    public void registerIntrospectionClass(
        Class<?> introspectionClass,
        List<IntrospectionCallMetrics> methodMetrics) {

        CLASS_TO_CALL_METRICS_MAP.put(introspectionClass, methodMetrics);
    }

    /**
     * CPU time and allocated memory are read only with extended profiling. Wall-clock start is
     * taken last, so the cost of those reads is not counted in wall time.
     */
    public void beginMethodCall(IntrospectionCallMetrics method) {
        IntrospectionCallMetrics.MetricsStartUpValues startUps = null;

        if (method.isExtendedProfiling()) {
            startUps = method.startUps.get();
            startUps.startCpuTimeNanos = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
            startUps.startTotalMemory = ThreadAllocatedMemory.get();
        }

        // Without extended profiling the holder has not been fetched yet, so the wall-clock start
        // still needs it.
        if (startUps == null) {
            startUps = method.startUps.get();
        }
        startUps.startWallclockTimeNanos = System.nanoTime();
    }

    public void exitMethodCall(IntrospectionCallMetrics method) {
        IntrospectionCallMetrics.MetricsStartUpValues startUps = null;

        if (method.isExtendedProfiling()) {
            if (startUps == null) {
                startUps = method.startUps.get();
            }

            // Delta against the reading stored by beginMethodCall; without a preceding begin on
            // this thread, startUps holds whatever it returns by default.
            long passedCpuTimeNanos = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() - startUps.startCpuTimeNanos;
            method.accumulatedCpuTimeMillis.getAndAdd(passedCpuTimeNanos / NANOS_TO_MILLIS);

            long allocatedMemory = ThreadAllocatedMemory.get() - startUps.startTotalMemory;
            method.accumulatedAllocatedMemory.getAndAdd(allocatedMemory);

            // Debug output shows the exact fractional milliseconds, while the accumulated counter
            // keeps the truncated value.
            if (AgentOptions.optionEnableIndividualIntrospectionCallMetricsLogging) {
                Logger.logDebugF(loggingPrefix, "'%s' used CPU time: %.4f ms",
                    method.getMethodNameWithClass(),
                    passedCpuTimeNanos/1000000.0
                );
                Logger.logDebugF(loggingPrefix, "'%s' allocated memory: %d bytes",
                    method.getMethodNameWithClass(),
                    allocatedMemory
                );
            }
        }

        if (startUps == null) {
            startUps = method.startUps.get();
        }

        long passedWallclockTimeNanos = System.nanoTime() - startUps.startWallclockTimeNanos;
        method.accumulatedWallclockTimeMillis.getAndAdd(passedWallclockTimeNanos / NANOS_TO_MILLIS);

        if (AgentOptions.optionEnableIndividualIntrospectionCallMetricsLogging) {
            Logger.logDebugF(loggingPrefix, "'%s' used Wallclock time: %.4f ms",
                method.getMethodNameWithClass(),
                passedWallclockTimeNanos/1000000.0
            );
        }

        // Success is counted only after all deltas are added; removing the start values keeps them
        // from leaking into the next call.
        method.timesSucceeded.getAndIncrement();
        method.startUps.remove();
    }

    /**
     * A failed call adds no time or memory and only counts the failure, then drops the stored
     * start values.
     */
    public void failedMethodCall(IntrospectionCallMetrics method) {
        method.timesFailed.getAndIncrement();
        method.startUps.remove();
    }

}
