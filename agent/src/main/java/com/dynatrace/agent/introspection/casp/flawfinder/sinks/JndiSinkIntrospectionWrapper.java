/*
 * Static entry points for the JNDI sink, gated by the JNDI sink sensor, that forward to one shared
 * JndiSinkIntrospection instance. Each method casts the Object tag and returns early when the
 * sensor may not capture, when the tag is null or when beginIntrospection refuses it. Otherwise it
 * calls the matching method on the shared instance. Throwables, a failed cast included, are logged
 * under the target method's name and passed to rethrowIfNecessary. The finally block calls
 * endIntrospection only when the begin succeeded.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sinks;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderJndiSinkSensor;

import javax.naming.Name;

/**
 * This class is generated.
 *
 * It provides safe wrapper methods for each introspection method.
 */
public final class JndiSinkIntrospectionWrapper {

	//------------------------------------------------------------------------
	// Private constructor to avoid instantiation
	//------------------------------------------------------------------------
	private JndiSinkIntrospectionWrapper() {
		// Always throws; the class is used only through its static members.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	//------------------------------------------------------------------------
	// Sensor singleton
	//------------------------------------------------------------------------
	private static final Sensor sensor = FlawFinderJndiSinkSensor.get();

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
	private static final JndiSinkIntrospection originalIntrospection =
			new JndiSinkIntrospection();

	//------------------------------------------------------------------------
	// Safe wrapper methods
	//------------------------------------------------------------------------
	@IntrospectionCall
	public static void ReportSinkUsage(Object traceTag, int serialNo, long methodId, String name) {
		TraceTag tag = null;
		// Set only after beginIntrospection returns true, so endIntrospection in finally is paired
		// with a successful begin.
		boolean beganIntrospection = false;
		try {
			// A non-TraceTag argument throws ClassCastException here and leaves tag null for
			// logging.
			tag = (TraceTag)traceTag;
			// When the JNDI sink sensor may not capture, nothing below runs, so the statistics
			// counting is skipped as well.
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.ReportSinkUsage( tag, serialNo, methodId, name);
		} catch (final Throwable ex) {
			// The Name variant logs under its own method name, so failures of the two forms can be
			// told apart.
			utils.logException("JndiSinkIntrospection.ReportSinkUsage", tag, ex);
			// If rethrowIfNecessary returns, the Throwable is swallowed and the instrumented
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
	public static void ReportSinkUsageForName(Object traceTag, int serialNo, long methodId, Name name) {
		// Same guarded sequence, delegating the javax.naming.Name form.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.ReportSinkUsageForName( tag, serialNo, methodId, name);
		} catch (final Throwable ex) {
			utils.logException("JndiSinkIntrospection.ReportSinkUsageForName", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void SinkExit(Object traceTag, int serialNo) {
		// Same guards as the report methods; an early return here means tryToLeave is not called
		// for this serial number.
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
			utils.logException("JndiSinkIntrospection.SinkExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
