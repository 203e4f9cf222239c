/*
 * Static entry points for the DUMMY sink, with the same guarded path as the command wrapper. Each
 * casts the Object tag, returns early when the general flaw-finder sensor may not capture, when
 * the tag is null or when beginIntrospection refuses it, and then delegates to one shared
 * DummySinkIntrospection. Throwables are logged under the target method's name and given to
 * rethrowIfNecessary. endIntrospection runs in finally only after a successful begin.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sinks;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;

/**
 * This class is generated.
 *
 * It provides safe wrapper methods for each introspection method.
 */
public final class DummySinkIntrospectionWrapper {

	//------------------------------------------------------------------------
	// Private constructor to avoid instantiation
	//------------------------------------------------------------------------
	private DummySinkIntrospectionWrapper() {
		// Always throws, so no instance can be created, not even reflectively.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	//------------------------------------------------------------------------
	// Sensor singleton
	//------------------------------------------------------------------------
	private static final Sensor sensor = FlawFinderSensor.get();

	//------------------------------------------------------------------------
	// Logging prefix
	//------------------------------------------------------------------------
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	//------------------------------------------------------------------------
	// Introspection utility methods
	//------------------------------------------------------------------------
	private static final IntrospectionUtils utils =
			new IntrospectionUtils(sensor, LOGGING_PREFIX);

	//------------------------------------------------------------------------
	// The Introspection class operates on typed TraceTag.
	// However, the Introspection API declares all parameters as Object.
	// Each wrapper method casts the tag to TraceTag before delegating.
	//------------------------------------------------------------------------
	private static final DummySinkIntrospection originalIntrospection =
			new DummySinkIntrospection();

	//------------------------------------------------------------------------
	// Safe wrapper methods
	//------------------------------------------------------------------------
	@IntrospectionCall
	public static void ReportSinkUsage(Object traceTag, int serialNo, long methodId, CharSequence dummy) {
		TraceTag tag = null;
		// Flips to true only after beginIntrospection succeeds; until then the finally block skips
		// endIntrospection.
		boolean beganIntrospection = false;
		try {
			// A failed cast leaves tag null, and the catch block logs it without a tag.
			tag = (TraceTag)traceTag;
			// Gated by FlawFinderSensor rather than a sink-specific sensor, so that sensor's
			// capture state alone decides whether this sink runs.
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.ReportSinkUsage( tag, serialNo, methodId, dummy);
		} catch (final Throwable ex) {
			utils.logException("DummySinkIntrospection.ReportSinkUsage", tag, ex);
			// If rethrowIfNecessary returns, the exception is swallowed and the instrumented
			// caller continues.
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				// Non-null here, since the flag is set only after the null check.
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void SinkExit(Object traceTag, int serialNo) {
		// Same guards as ReportSinkUsage; any early return means tryToLeave is not called for this
		// serial number.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.SinkExit( tag, serialNo);
		} catch (final Throwable ex) {
			utils.logException("DummySinkIntrospection.SinkExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
