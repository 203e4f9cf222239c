/*
 * Static entry points that take the trace tag as an Object, cast it to TraceTag and forward to one
 * shared CmdSinkIntrospection instance. Each method follows the same path: cast, then return early
 * when the command-sink sensor may not capture, when the tag is null or when beginIntrospection
 * refuses it, and otherwise delegate. Any Throwable, a failed cast included, is logged under the
 * target method's name and handed to rethrowIfNecessary. The finally block calls endIntrospection
 * only after a successful begin. The static fields are initialized in textual order, so the sensor
 * must stay above the logging prefix and the utilities built from it.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.sinks;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderCmdSinkSensor;

import java.util.List;

/**
 * This class is generated.
 *
 * It provides safe wrapper methods for each introspection method.
 */
public final class CmdSinkIntrospectionWrapper {

	//------------------------------------------------------------------------
	// Private constructor to avoid instantiation
	//------------------------------------------------------------------------
	private CmdSinkIntrospectionWrapper() {
		// Always throws, so even a reflective instantiation fails; every member is used
		// statically.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	//------------------------------------------------------------------------
	// Sensor singleton
	//------------------------------------------------------------------------
	private static final Sensor sensor = FlawFinderCmdSinkSensor.get();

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
	private static final CmdSinkIntrospection originalIntrospection =
			new CmdSinkIntrospection();

	//------------------------------------------------------------------------
	// Safe wrapper methods
	//------------------------------------------------------------------------

	public static void ReportSinkUsage(Object traceTag, int serialNo, long methodId, String cmd) {
		// Starts as null so the catch block has a value to log even when the cast fails.
		TraceTag tag = null;
		// Becomes true only once beginIntrospection succeeds; the finally block relies on it to
		// pair each successful begin with one endIntrospection.
		boolean beganIntrospection = false;
		try {
			// An argument that is not a TraceTag throws ClassCastException here, leaving tag null
			// for the catch block.
			tag = (TraceTag)traceTag;
			// None of these early returns sets beganIntrospection, so the finally block does
			// nothing for them.
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			// Anything thrown by the sink logic, including the detection path, reaches the catch
			// below.
			originalIntrospection.ReportSinkUsage( tag, serialNo, methodId, cmd);
		} catch (final Throwable ex) {
			// All five overloads log under the same name, so the log does not show which argument
			// form failed.
			utils.logException("CmdSinkIntrospection.ReportSinkUsage", tag, ex);
			// rethrowIfNecessary decides whether the Throwable reaches the instrumented caller; if
			// it returns, the call ends normally.
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				// tag is non-null here because beganIntrospection can only be true after the null
				// check passed.
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guarded sequence as the single-string form, also forwarding the environment array.
	 */
	public static void ReportSinkUsage(Object traceTag, int serialNo, long methodId, String cmd, String[] envp) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.ReportSinkUsage( tag, serialNo, methodId, cmd,envp);
		} catch (final Throwable ex) {
			utils.logException("CmdSinkIntrospection.ReportSinkUsage", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guarded sequence for a command given as a string array.
	 */
	public static void ReportSinkUsage(Object traceTag, int serialNo, long methodId, String[] cmdarray) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.ReportSinkUsage( tag, serialNo, methodId, cmdarray);
		} catch (final Throwable ex) {
			utils.logException("CmdSinkIntrospection.ReportSinkUsage", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guarded sequence for a string-array command plus an environment array.
	 */
	public static void ReportSinkUsage(Object traceTag, int serialNo, long methodId, String[] cmdarray, String[] envp) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.ReportSinkUsage( tag, serialNo, methodId, cmdarray,envp);
		} catch (final Throwable ex) {
			utils.logException("CmdSinkIntrospection.ReportSinkUsage", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guarded sequence for a command given as a list of strings.
	 */
	public static void ReportSinkUsage(Object traceTag, int serialNo, long methodId, List<String> cmdlist) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (!sensor.mayCapture()) return;
			if (tag == null) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.ReportSinkUsage( tag, serialNo, methodId, cmdlist);
		} catch (final Throwable ex) {
			utils.logException("CmdSinkIntrospection.ReportSinkUsage", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Runs the same guards as the report methods, so if the sensor stops capturing or
	 * beginIntrospection refuses the tag, tryToLeave is not called for this serial number.
	 */
	@IntrospectionCall
	public static void SinkExit(Object traceTag, int serialNo) {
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
			utils.logException("CmdSinkIntrospection.SinkExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
