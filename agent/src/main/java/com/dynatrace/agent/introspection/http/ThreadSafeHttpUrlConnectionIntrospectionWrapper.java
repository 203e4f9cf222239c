/*
 * Routes HTTP URL connection hooks to one shared ThreadSafeHttpUrlConnectionIntrospection
 * instance, wrapping each call in a common guard. Methods that take a tag cast it first. They
 * return early unless the sensor-flag check passes and the tag is non-null, plus further tag
 * checks per method. Then they bracket the delegate call between utils.beginIntrospection and
 * tag.endIntrospection. The Exit and Exception hooks skip these checks and forward the raw
 * arguments. Any Throwable is logged and passed to rethrowIfNecessary, and the long-returning
 * methods then report the sensor's flag removed plus FLAG_ABORTED.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class ThreadSafeHttpUrlConnectionIntrospectionWrapper {

	/**
	 * Resolved once at class initialization; its debug switch, logging prefix and sensor flag are
	 * read by every method below.
	 */
	private static final Sensor sensor = HttpSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	/**
	 * Static initializers run in textual order, so LOGGING_PREFIX must stay declared above this
	 * line or utils would be built with a null prefix.
	 */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, ThreadSafeHttpUrlConnectionIntrospectionWrapper.LOGGING_PREFIX);
	/**
	 * One delegate instance is shared by all threads; this class keeps no per-call state of its
	 * own.
	 */
	private static final ThreadSafeHttpUrlConnectionIntrospection originalIntrospection = new ThreadSafeHttpUrlConnectionIntrospection();

	/**
	 * Throwing here blocks instantiation even through reflection, since the class is only a holder
	 * for static entry points.
	 */
	private ThreadSafeHttpUrlConnectionIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Returns the sensors bitmask. It is unchanged when the flag check, null-tag check or
	 * link-area check stops the call. It loses this sensor's flag when beginIntrospection refuses.
	 * Otherwise handleIntrospectionResult derives it from the delegate's result.
	 */
	@IntrospectionCall
	public static long ShouldIntrospect(long sensors, Object traceTag, Object urlConnection) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// The cast sits inside the try, so a wrong argument type lands in the catch with tag
			// still null and is logged without a tag.
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "ShouldIntrospect", tag);
			}
			// The flag is checked before the tag so a disabled sensor returns at once, without
			// touching the tag.
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			// Refusal here is reported to the caller by clearing this sensor's flag, not by
			// returning sensors untouched as the earlier checks do.
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors,sensor.getSensorFlag());
			}
			// Set only after beginIntrospection succeeded, so the finally block ends exactly what
			// was begun; setting it earlier would call endIntrospection on an unbegun or null tag.
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.ShouldIntrospect(urlConnection);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.ShouldIntrospect", tag, ex);
			utils.rethrowIfNecessary(ex);
			// The failure value combines both signals: this sensor's flag is removed and
			// FLAG_ABORTED is or-ed in. This line is reached only when rethrowIfNecessary returns
			// instead of throwing.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			// The finally block runs after the return expression is evaluated, so the tag is still
			// in introspection while handleIntrospectionResult builds the result.
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guard sequence and return rules as ShouldIntrospect, but the cast tag and serialNo are
	 * forwarded to the delegate and serialNo is also written to the debug trace.
	 */
	@IntrospectionCall
	public static long InputStreamEnter(long sensors, Object traceTag, int serialNo, Object urlConnection) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "InputStreamEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors,sensor.getSensorFlag());
			}
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.InputStreamEnter(tag, serialNo, urlConnection);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.InputStreamEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * No flag, tag or begin/end handling happens here: the untyped traceTag and sensors go
	 * straight to the delegate, so any such checks are the delegate's job.
	 */
	@IntrospectionCall
	public static void InputStreamExit(long sensors, Object traceTag, int serialNo, Object urlConnection) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "InputStreamExit", null, serialNo);
			}
			originalIntrospection.InputStreamExit(sensors, traceTag, serialNo, urlConnection);
		} catch (Throwable ex) {
			// Logged with a null tag because traceTag is never cast in this method.
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.InputStreamExit", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Pass-through like InputStreamExit, additionally forwarding the throwable raised by the
	 * instrumented input-stream call.
	 */
	@IntrospectionCall
	public static void InputStreamException(long sensors, Object traceTag, int serialNo, Object urlConnection, Throwable throwable) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "InputStreamException", null, serialNo);
			}
			originalIntrospection.InputStreamException(sensors, traceTag, serialNo, urlConnection, throwable);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.InputStreamException", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Same guard and return rules as InputStreamEnter, delegating to the output-stream variant.
	 */
	@IntrospectionCall
	public static long GetOutputStreamEnter(long sensors, Object traceTag, int serialNo, Object urlConnection) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "GetOutputStreamEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors,sensor.getSensorFlag());
			}
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.GetOutputStreamEnter(tag, serialNo, urlConnection);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.GetOutputStreamEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Void, so a failed guard simply returns with no flag changes. Unlike the enter hooks, it also
	 * requires checkSubPathStarted to pass, and that check runs before the link-area check.
	 */
	@IntrospectionCall
	public static void GetOutputStreamInsertLink(long sensors, Object traceTag, int serialNo, Object urlConnection) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "GetOutputStreamInsertLink", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;
			originalIntrospection.GetOutputStreamInsertLink(tag, serialNo, urlConnection);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.GetOutputStreamInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			// Reached on every exit path, including early returns, but only ends introspection
			// when beginIntrospection returned true.
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Pass-through without the connection argument; only sensors, the raw tag and serialNo reach
	 * the delegate.
	 */
	@IntrospectionCall
	public static void GetOutputStreamExit(long sensors, Object traceTag, int serialNo) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "GetOutputStreamExit", null, serialNo);
			}
			originalIntrospection.GetOutputStreamExit(sensors, traceTag, serialNo);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.GetOutputStreamExit", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Pass-through for failures in the output-stream call; no guard checks run before delegation.
	 */
	@IntrospectionCall
	public static void GetOutputStreamException(long sensors, Object traceTag, int serialNo, Object urlConnection, Throwable throwable) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "GetOutputStreamException", null, serialNo);
			}
			originalIntrospection.GetOutputStreamException(sensors, traceTag, serialNo, urlConnection, throwable);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.GetOutputStreamException", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Uses the same guard chain as GetOutputStreamInsertLink, including the sub-path check, before
	 * handing the tag, serial number, connection and throwable to the delegate.
	 */
	public static void GetOutputStreamExceptionFinishCall(long sensors, Object traceTag, int serialNo, Object urlConnection, Throwable throwable) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "GetOutputStreamExceptionFinishCall", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;
			originalIntrospection.GetOutputStreamExceptionFinishCall(tag, serialNo, urlConnection, throwable);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.GetOutputStreamExceptionFinishCall", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Guarded by flag, non-null tag, link-area check and beginIntrospection, in that order. The
	 * connection and its request-field object are then forwarded to the delegate.
	 */
	@IntrospectionCall
	public static void SunUrlConnectionWriteRequestSetTraceTag(long sensors, Object traceTag, Object urlConnection, Object fieldRequests) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "SunUrlConnectionWriteRequestSetTraceTag", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;
			originalIntrospection.SunUrlConnectionWriteRequestSetTraceTag(tag, urlConnection, fieldRequests);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.SunUrlConnectionWriteRequestSetTraceTag", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Only the flag check, null check and beginIntrospection gate this call. There is no link-area
	 * check here, so it can proceed where SunUrlConnectionWriteRequestSetTraceTag would stop.
	 */
	@IntrospectionCall
	public static void DoSetRequestInsertLink(long sensors, Object traceTag, Object urlConnection, Object fieldRequests) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "DoSetRequestInsertLink", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;
			originalIntrospection.DoSetRequestInsertLink(tag, urlConnection, fieldRequests);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.DoSetRequestInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guard chain as SunUrlConnectionWriteRequestSetTraceTag, passing only the tag and
	 * connection after the connect call completes.
	 */
	@IntrospectionCall
	public static void WebMethodsNetUrlConnectionConnectExit(long sensors, Object traceTag, Object urlConnection) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "WebMethodsNetUrlConnectionConnectExit", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;
			originalIntrospection.WebMethodsNetUrlConnectionConnectExit(tag, urlConnection);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.WebMethodsNetUrlConnectionConnectExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Receives the output stream and its header field object rather than a connection; guards
	 * match the other link-area-checked void hooks.
	 */
	@IntrospectionCall
	public static void WebMethodsHttpOutputStreamWriteHeader(long sensors, Object traceTag, Object outputStream, Object fieldHeaders) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "WebMethodsHttpOutputStreamWriteHeader", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;
			originalIntrospection.WebMethodsHttpOutputStreamWriteHeader(tag, outputStream, fieldHeaders);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.WebMethodsHttpOutputStreamWriteHeader", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Shared exit handling for input-stream retrieval. The exception argument is forwarded as
	 * given, after the flag, null-tag, link-area and beginIntrospection checks pass.
	 */
	public static void CommonExitGetInputStream(long sensors, Object traceTag, Object urlConnection, Throwable exception) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ThreadSafeHttpUrlConnectionIntrospection.class, "CommonExitGetInputStream", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;
			// Runs while the tag is in introspection; the finally block ends it whether the
			// delegate returns or throws.
			originalIntrospection.CommonExitGetInputStream(tag, urlConnection, exception);
		} catch (Throwable ex) {
			utils.logException("ThreadSafeHttpUrlConnectionIntrospection.CommonExitGetInputStream", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
