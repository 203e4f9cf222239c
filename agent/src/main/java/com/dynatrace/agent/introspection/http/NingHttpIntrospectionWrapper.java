/*
 * Routes calls for an asynchronous HTTP client's requests, completion handlers and header writes
 * into a single shared NingHttpIntrospection instance, after the incoming Object tag has been cast
 * to TraceTag. Methods that take a tag run a fixed guard chain first: argument null check, then
 * sensor flag, tag, link area and begin. A guard that fails returns a fallback, and a guard that
 * passes leads to the delegate call. Mask-returning methods turn the delegate's
 * IntrospectionResult into a sensor mask through handleIntrospectionResult. The status, headers,
 * completed and throwable handlers skip the guards and the begin/end bracket, and delegate
 * directly. Every method uses the static sensor and utils set up when the class loads.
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

/**
 * Static entry points that guard each NingHttpIntrospection call: they check arguments, sensor
 * flag and tag state, bracket the call with begin/endIntrospection, and turn any Throwable into a
 * logged fallback result.
 */
public final class NingHttpIntrospectionWrapper {

	/**
	 * These three fields are initialized in declaration order when the class loads, and both
	 * LOGGING_PREFIX and utils read sensor, so sensor has to stay first.
	 */
	private static final Sensor sensor = HttpSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	/**
	 * A single utils instance is shared by every method, and it performs the guard checks, the
	 * logging and the result-to-mask conversion.
	 */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	// Original introspection class
	private static final NingHttpIntrospection originalIntrospection = new NingHttpIntrospection();

	// make sure this class can never be instantiated
	private NingHttpIntrospectionWrapper() {
		// Throwing here means even a reflective call to the private constructor cannot produce an
		// instance.
		throw new RuntimeException(
				"The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static long ExecuteRequestEnter(long sensors, Object traceTag, int serialNo, Object request, Object handler) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// The cast sits inside the try, so a traceTag that is not a TraceTag raises
			// ClassCastException. The catch then logs it with a null tag and returns the aborted
			// mask.
			tag = (TraceTag)traceTag;

			// The trace call is made only when debug is on, so normal requests skip that logging
			// work.
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "ExecuteRequestEnter", tag, serialNo);
			}

			// The argument null check comes before the sensor flag check. A null request is
			// therefore logged and stripped from the mask even when this sensor's flag was never
			// set.
			if (request == null) {
				utils.logFailedNullCheck("request");
				// A null request clears this sensor's flag from the returned mask, while the
				// checks below keep the mask unchanged.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			else if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			else if (tag == null) {
				return sensors;
			}
			else if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			else if (!utils.beginIntrospection(tag)) {
				// Failing to begin introspection also clears the sensor flag, unlike the earlier
				// guards, which return the mask as given.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			// Set only after beginIntrospection succeeds, so the finally block never ends an
			// introspection this call did not begin.
			beganIntrospection = true;

			// The request and handler reach the introspection unchanged. Only the tag has been
			// cast and checked.
			IntrospectionResult retVal = originalIntrospection.ExecuteRequestEnter(tag, serialNo, request, handler);
			// The zero and false arguments are passed the same way in every wrapper method here
			// that returns a mask.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.ExecuteRequestEnter", tag, t);
			// If rethrowIfNecessary rethrows, the fallback return below never runs. The finally
			// block still ends the introspection if it began.
			utils.rethrowIfNecessary(t);
			// On failure the sensor flag is cleared and the 0x4000000000000000L bit is set on top,
			// so the caller sees a marked result and not just the original flags.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			// The finally block also runs on every early guard return, and beganIntrospection is
			// still false on those paths.
			if (beganIntrospection) {
				// tag cannot be null here: beganIntrospection is only true after the tag == null
				// check has passed.
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void ExecuteRequestInsertLink(long sensors, Object traceTag, Object request, Object handler) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "ExecuteRequestInsertLink", tag);
			}

			// This method returns void, so every guard just returns and the caller sees no mask
			// change. Here the null check is on handler, not request.
			if (handler == null) {
				utils.logFailedNullCheck("handler");
				return;
			}
			else if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			else if (tag == null) {
				return;
			}
			else if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			else if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			else if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;

			// The delegate's outcome is only its side effects on the tag, request and handler,
			// because there is no return value to pass back.
			originalIntrospection.ExecuteRequestInsertLink(tag, request, handler);
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.ExecuteRequestInsertLink", tag, t);
			// When the Throwable is not rethrown, it is swallowed after logging, and the
			// instrumented call carries on as if nothing was inserted.
			utils.rethrowIfNecessary(t);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void CompletionHandlerStatusReceived(Object handler, Object status) {
		try {
			if (sensor.isDebug()) {
				// No tag is available in these pass-through methods, so the trace is logged with
				// null and no begin/end bracket is used.
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "CompletionHandlerStatusReceived", null);
			}

			// handler and status reach the introspection without a null check, so that method has
			// to cope with nulls itself.
			originalIntrospection.CompletionHandlerStatusReceived(handler, status);
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.CompletionHandlerStatusReceived", null, t);
			utils.rethrowIfNecessary(t);
		}
	}

	@IntrospectionCall
	public static void CompletionHandlerHeadersReceived(Object handler, Object headers) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "CompletionHandlerHeadersReceived", null);
			}

			originalIntrospection.CompletionHandlerHeadersReceived(handler, headers);
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.CompletionHandlerHeadersReceived", null, t);
			utils.rethrowIfNecessary(t);
		}
	}

	@IntrospectionCall
	public static long CompletionHandlerCompleted(long sensors, Object tagO, int serialNo, Object handler) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "CompletionHandlerCompleted", null, serialNo);
			}

			// The raw mask and the uncast tag object go straight to the introspection, which
			// computes the mask that is returned here.
			long retVal = originalIntrospection.CompletionHandlerCompleted(sensors, tagO, serialNo, handler);
			return retVal;
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.CompletionHandlerCompleted", null, t);
			utils.rethrowIfNecessary(t);
			// If the call throws and rethrowIfNecessary returns, the mask falls back to 0, not the
			// incoming sensors.
			return 0;
		}
	}

	/**
	 * The async call parameter is strongly typed here, unlike the Object arguments of the other
	 * entry points.
	 */
	public static long CompletionHandlerCompletedStartSubPath(long sensors, Object traceTag, int serialNo, NingHttpIntrospection.AsyncHttpApiCall asyncApi) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "CompletionHandlerCompletedStartSubPath", tag, serialNo);
			}

			// As in ExecuteRequestEnter, a missing argument clears the sensor flag before any
			// other guard is checked.
			if (asyncApi == null) {
				utils.logFailedNullCheck("asyncApi");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			else if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			else if (tag == null) {
				return sensors;
			}
			else if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			else if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			// The delegate finishes the recorded async call and starts the sub path. Its ON/OFF
			// result becomes the mask below.
			IntrospectionResult retVal = originalIntrospection.CompletionHandlerCompletedStartSubPath(tag, serialNo, asyncApi);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.CompletionHandlerCompletedStartSubPath", tag, t);
			utils.rethrowIfNecessary(t);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long CompletionHandlerThrowable(long sensors, Object tagO, int serialNo, Object handler, Throwable t) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "CompletionHandlerThrowable", null, serialNo);
			}

			// The caught exception is named t1 because a catch parameter may not reuse the name of
			// the method parameter t.
			long retVal = originalIntrospection.CompletionHandlerThrowable(sensors, tagO, serialNo, handler, t);
			return retVal;
		} catch (Throwable t1) {
			utils.logException("NingHttpIntrospection.CompletionHandlerThrowable", null, t1);
			utils.rethrowIfNecessary(t1);
			// As with CompletionHandlerCompleted, a swallowed exception returns 0.
			return 0;
		}
	}

	/**
	 * This has the same guard chain and fallbacks as CompletionHandlerCompletedStartSubPath. It
	 * only delegates to the failure variant of the introspection.
	 */
	public static long CompletionHandlerThrowableStartSubPath(long sensors, Object traceTag, int serialNo, NingHttpIntrospection.AsyncHttpApiCall asyncApi) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "CompletionHandlerThrowableStartSubPath", tag, serialNo);
			}

			if (asyncApi == null) {
				utils.logFailedNullCheck("asyncApi");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			else if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			else if (tag == null) {
				return sensors;
			}
			else if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			else if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.CompletionHandlerThrowableStartSubPath(tag, serialNo, asyncApi);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.CompletionHandlerThrowableStartSubPath", tag, t);
			utils.rethrowIfNecessary(t);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Every early exit and every failure returns headerValue unchanged, so the header the
	 * application sets is never lost.
	 */
	@IntrospectionCall
	public static String[] HttpHeadersSet1(long sensors, Object traceTag, Object headers, String headerKey, String[] headerValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "HttpHeadersSet1", tag);
			}

			// Header writes have no argument null check. The guards begin with the sensor flag,
			// and a failing guard passes the value through.
			if (!utils.checkSensorFlag(sensors)) {
				return headerValue;
			}
			else if (tag == null) {
				return headerValue;
			}
			else if (!utils.checkLinkInsertionArea(tag)) {
				return headerValue;
			}
			else if (!utils.beginIntrospection(tag)) {
				return headerValue;
			}
			beganIntrospection = true;

			// The array the introspection returns replaces the application's value, so it may hold
			// extra or changed entries compared with headerValue.
			String[] retVal = originalIntrospection.HttpHeadersSet1(tag, headers, headerKey, headerValue);
			return retVal;
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.HttpHeadersSet1", tag, t);
			utils.rethrowIfNecessary(t);
			return headerValue;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static Object HttpHeadersSet2(long sensors, Object traceTag, Object headers, String headerKey, Object headerValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, NingHttpIntrospection.class, "HttpHeadersSet2", tag);
			}

			if (!utils.checkSensorFlag(sensors)) {
				return headerValue;
			}
			else if (tag == null) {
				return headerValue;
			}
			else if (!utils.checkLinkInsertionArea(tag)) {
				return headerValue;
			}
			else if (!utils.beginIntrospection(tag)) {
				return headerValue;
			}
			beganIntrospection = true;

			// Whatever object the introspection returns becomes the header value, and it may
			// differ from the one the application passed in.
			Object retVal = originalIntrospection.HttpHeadersSet2(tag, headers, headerKey, headerValue);
			return retVal;
		} catch (Throwable t) {
			utils.logException("NingHttpIntrospection.HttpHeadersSet2", tag, t);
			utils.rethrowIfNecessary(t);
			return headerValue;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
