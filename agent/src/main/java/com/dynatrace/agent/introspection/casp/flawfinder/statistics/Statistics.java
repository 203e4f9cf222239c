package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.util.ArgUtils;

/**
 * Statistics.stat() and Statistics.count() are the API functions to gather data and have to be used in the code.
 */
public class Statistics {

    private Statistics() {
    }

    /**
     * Adds a new value to the statistic with the key {methodId, context}.
     *
     * @param methodId ID of the method in which stat() was called.
     * @param value    Value that will be added.
     * @param context  Additional context.
     */
    public static void stat(long methodId, long value, Object context) {
        // Fails on null before the enabled check, so a null context is rejected even when capture
        // is off.
        ArgUtils.requireNonNull(context, "context");

        if (!isCaptureEnabled()) {
            return;
        }

        // Wrapping makes every context start with INTROSPECTION_PREFIX, so the dump files it under
        // introspection or range stats.
        context = wrapContext(context);

        StatisticsIntrospectionWrapper.Stat(methodId, value, context);
    }

    /**
     * Adds a new value to the statistic with the key {0, context}.
     *
     * @param value Value that will be added.
     */
    public static void stat(long value, Object context) {
        stat(0, value, context);
    }

    /**
     * Adds a new value to the statistic with the key {0, context...}.
     *
     * @param value Value that will be added.
     */
    public static void stat(long value, Object... context) {
        // The cast 0L selects the (long, long, Object) overload, not a recursive call to this
        // varargs method.
        stat(0L, value, context);
    }

    /**
     * Increments the counter of the statistic with the key {methodId, context}.
     *
     * @param methodId ID of the method in which stat() was called.
     * @param context  Additional context.
     */
    public static void count(long methodId, Object context) {
        count(methodId, false, context);
    }

    /**
     * Increments the counter of the statistic with the key {methodId, context}.
     * <p>Stacktraces will be captured for the stat if enabled for imprecise ranges by
     * AgentOptions.optionEnableStackTracesForImpreciseTrackingInFlawFinder.</p>
     *
     * @param methodId ID of the method in which stat() was called.
     * @param context  Additional context.
     */
    public static void countImprecise(long methodId, Object context) {
        // When the option is off, this only counts and captures no stack trace.
        count(methodId, AgentOptions.optionEnableStackTracesForImpreciseTrackingInFlawFinder, context);
    }

    /**
     * Increments the counter of the statistic with the key {methodId, context}.
     * <p>Stacktraces will be captured for the stat if captureStackTrace is true and
     * AgentOptions.optionFlawFinderStatisticsStackTraceRateJava > 0.</p>
     *
     * @param methodId         ID of the method in which stat() was called.
     * @param context          Additional context.
     * @param captureStackTrace Capture the stacktrace for this call, if the rate is not 0.
     */
    public static void count(long methodId, boolean captureStackTrace, Object context) {
        ArgUtils.requireNonNull(context, "context");

        if (!isCaptureEnabled()) {
            return;
        }

        context = wrapContext(context);

        StatisticsIntrospectionWrapper.Count(methodId, context, captureStackTrace);
    }

    /**
     * Increments the counter of the statistic with the key {0, context}.
     *
     * @param context Additional context.
     */
    public static void count(Object context) {
        count(0, false, context);
    }

    /**
     * Increments the counter of the statistic with the key {0, context...}.
     *
     * @param context Additional context.
     */
    public static void count(Object... context) {
        // The array is passed as one Object, and wrapContext then flattens its elements.
        count(0, false, context);
    }

    /**
     * Increments the counter of the statistic with the key {0, context...} and captures the stacktrace.
     *
     * @param context Additional context.
     */
    public static void countWithStack(Object... context) {
        count(0, true, context);
    }

    /**
     * returns true, whether the statistics are enabled.
     */
    public static boolean isCaptureEnabled() {
        return AgentOptions.optionCaptureStatisticsForFlawFinderNative;
    }

    /**
     * Builds [prefix, elements..., ")"]. For example, {"x", 5} becomes ["introspection(", "x", 5,
     * ")"], whose text is "introspection(x5)".
     */
    private static Object wrapContext(Object context) {
        if (context.getClass() == Object[].class) {
            Object[] contextArr = (Object[]) context;
            // The two extra slots hold the prefix and the closing ")". An empty array gives
            // "introspection()".
            Object[] arr = new Object[2 + contextArr.length];
            arr[0] = StatisticsIntrospection.INTROSPECTION_PREFIX;
            System.arraycopy(contextArr, 0, arr, 1, contextArr.length);
            arr[arr.length - 1] = ")";
            context = arr;
        } else {
            context = new Object[]{StatisticsIntrospection.INTROSPECTION_PREFIX, context, ")"};
        }
        return context;
    }
}
