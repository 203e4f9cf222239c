/*
 * Exposes static entry points that forward to one StatisticsIntrospection created when the class
 * loads. Each method catches any Throwable and passes it to IntrospectionUtils.rethrowIfNecessary;
 * unless that rethrows, the call returns as if it had succeeded. Because loading the class
 * constructs the instance, it may also register the shutdown-time log hook.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;

public final class StatisticsIntrospectionWrapper {

    private static final Sensor sensor = FlawFinderSensor.get();
	/**
	 * Static fields initialize in textual order, so sensor must stay above the fields that use it.
	 */
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    private static final StatisticsIntrospection originalIntrospection = new StatisticsIntrospection();

    private StatisticsIntrospectionWrapper() {
        // Only the static methods are meant to be used; constructing an instance always throws.
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

	@IntrospectionCall
    public static void Stat(long methodId, long value, Object metaData) {
        try {
            originalIntrospection.Stat(methodId, value, metaData);
        }
        catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
        }
    }

	@IntrospectionCall
	public static void Count(long methodId, Object metaData, boolean captureStackTrace) {
        try {
            originalIntrospection.Count(methodId, metaData, captureStackTrace);
        }
        catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
        }
    }

	
	public static void CountSink(long methodId, Object metaData) {
        try {
            originalIntrospection.CountSink(methodId, metaData);
        }
        catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
        }
    }

	
	public static void CountSinkWithRanges(long methodId, Object metaData, boolean isPrecise) {
        try {
        	originalIntrospection.CountSinkWithRanges(methodId, metaData, isPrecise);
        }
        catch (Throwable ex) {
            utils.rethrowIfNecessary(ex);
        }
    }

	

}
