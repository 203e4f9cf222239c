/*
 * Guards each call from instrumented WebFlux HTTP client code into one shared
 * WebFluxClientIntrospection delegate. Each tag-based entry point casts the trace tag and traces
 * the call in debug mode. It then runs a fixed chain of checks: sensor flag, null tag, and where
 * needed a started sub-path and the link insertion area. Only after all of them pass is the
 * delegate call made, bracketed by beginIntrospection and a matching endIntrospection in finally.
 * Exceptions are logged and handed to rethrowIfNecessary; otherwise the caller gets back its own
 * input. The three Mono callbacks take an AsyncHttpApiCall instead of a tag and only wrap the
 * delegate in try/catch.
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

import java.util.List;
import java.util.Map;

/**
 * Static entry points that guard each call into WebFluxClientIntrospection; every path returns the
 * unchanged input when a check fails or an exception is swallowed.
 */
public final class WebFluxClientIntrospectionWrapper {

	/**
	 * Static initializers run top to bottom, and the next two fields call into sensor, so it must
	 * stay declared first. Moved below them, class initialization would throw a
	 * NullPointerException.
	 */
	private final static Sensor sensor = HttpSensor.get();
	private final static String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private final static IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * One delegate instance serves every entry point on every thread.
	 */
	private final static WebFluxClientIntrospection originalIntrospection = new WebFluxClientIntrospection();

	/**
	 * Throws on instantiation, so this class can only be used through its static methods.
	 */
	private WebFluxClientIntrospectionWrapper() {
		throw new RuntimeException(
				"The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Returns a sensor bit mask, not an object. The mask comes back unchanged when the flag, tag
	 * or link-area check fails; otherwise it is whatever handleIntrospectionResult derives from
	 * the delegate's result.
	 */
	@IntrospectionCall
	public static long ExchangeEnter(long sensors, Object traceTag, int serialNo, Object request) {
		// Kept outside the try so the catch and finally blocks can still reach the tag.
		TraceTag tag = null;
		// Set only after beginIntrospection succeeds, so endIntrospection is called exactly once
		// and only for a begun introspection.
		boolean beganIntrospection = false;
		try {
			// The cast sits inside try, so a wrongly typed argument becomes a ClassCastException
			// handled by catch. The tag stays null then, and finally skips endIntrospection
			// because beganIntrospection is still false.
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "ExchangeEnter", tag, serialNo);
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
			// When introspection cannot begin, this sensor's flag is cleared from the returned
			// mask rather than passing it through unchanged.
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.ExchangeEnter(tag, serialNo, request);
			// The extra arguments 0L and false are passed as fixed values here, so only retVal and
			// the incoming mask vary.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.ExchangeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// On failure the sensor flag is cleared and the top value bit (0x4000000000000000) is
			// set in the returned mask.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}


	/**
	 * Returns the request object the instrumented code continues with. Every failed check and
	 * every caught exception hands back the original request, so a tracing failure never replaces
	 * it.
	 */
	@IntrospectionCall
	public static Object ExchangeInsertLink(long sensors, Object traceTag, Object request) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "ExchangeInsertLink", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return request;
			}
			if (tag == null) {
				return request;
			}
			// Unlike ExchangeEnter, this also requires a started sub-path before a link is
			// inserted.
			if (!utils.checkSubPathStarted(tag)) {
				return request;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return request;
			}
			if (!utils.beginIntrospection(tag)) {
				return request;
			}
			beganIntrospection = true;
			// The delegate may return a different request object than it was given, for example
			// one with a link added. That result is passed through as is.
			Object retVal = originalIntrospection.ExchangeInsertLink(tag, request);

			return retVal;
		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.ExchangeInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
			return request;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}


	/**
	 * Follows the same check order as ExchangeInsertLink, but returns the response Mono. On any
	 * failed check or caught exception, responseMono comes back untouched.
	 */
	@IntrospectionCall
	public static Object ExchangeExit(long sensors, Object traceTag, int serialNo, Object request, Object responseMono) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "ExchangeExit", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return responseMono;
			}
			if (tag == null) {
				return responseMono;
			}
			if (!utils.checkSubPathStarted(tag)) {
				return responseMono;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return responseMono;
			}
			if (!utils.beginIntrospection(tag)) {
				return responseMono;
			}
			beganIntrospection = true;
			Object retVal = originalIntrospection.ExchangeExit(tag, serialNo, request, responseMono);

			return retVal;
		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.ExchangeExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return responseMono;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}


	/**
	 * Takes no sensors mask, so neither the sensor flag nor a started sub-path is checked. Only a
	 * non-null tag, the link area and a successful beginIntrospection are required.
	 */
	@IntrospectionCall
	public static void ExchangeExitCleanupState(Object traceTag) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "ExchangeExitCleanupState", tag);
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
			originalIntrospection.ExchangeExitCleanupState(tag);

		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.ExchangeExitCleanupState", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}


	/**
	 * No trace tag is available here, so debug tracing and exception logging pass null and no
	 * introspection is begun or ended.
	 */
	public static void MonoCompleteWithSuccess(WebFluxClientIntrospection.AsyncHttpApiCall async, Object response) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "MonoCompleteWithSuccess", null);
			}
			// No flag or tag check precedes this call, so the delegate runs every time this method
			// is reached. Only the exception handling surrounds it.
			originalIntrospection.MonoCompleteWithSuccess(async, response);
		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.MonoCompleteWithSuccess", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}


	/**
	 * Same shape as MonoCompleteWithSuccess, passing the error object through to the delegate
	 * instead of a response.
	 */
	public static void MonoCompleteWithError(WebFluxClientIntrospection.AsyncHttpApiCall async, Object errorO) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "MonoCompleteWithError", null);
			}
			originalIntrospection.MonoCompleteWithError(async, errorO);
		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.MonoCompleteWithError", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}


	/**
	 * Same shape as the other Mono callbacks, with only the AsyncHttpApiCall handed on.
	 */
	public static void CommonMonoEnd(WebFluxClientIntrospection.AsyncHttpApiCall async) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "CommonMonoEnd", null);
			}
			originalIntrospection.CommonMonoEnd(async);
		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.CommonMonoEnd", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}


	/**
	 * The tag is not passed to the delegate here. It is still required so that the call runs
	 * between beginIntrospection and endIntrospection.
	 */
	@IntrospectionCall
	public static void MarkJettyRequest(long sensors, Object traceTag, Object clientHttpRequest) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "MarkJettyRequest", tag);
			}
			// This argument check runs before the sensor-flag check and is the only failed check
			// in this class that logs. A null request therefore logs even when the sensor is off.
			if (clientHttpRequest == null) {
				utils.logFailedNullCheck("clientHttpRequest");
				return;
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
			originalIntrospection.MarkJettyRequest(clientHttpRequest);
		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.MarkJettyRequest", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}


	/**
	 * Returns the header value, either as produced by the delegate or as passed in. If tag is
	 * null, for example, headerValue is returned unchanged. Unlike ExchangeInsertLink, a started
	 * sub-path is not required.
	 */
	@IntrospectionCall
	public static String HttpHeadersSet(long sensors, Object traceTag, Map<String, List<String>> httpHeaders, String headerKey, String headerValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebFluxClientIntrospection.class, "HttpHeadersSet", tag);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return headerValue;
			}
			if (tag == null) {
				return headerValue;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return headerValue;
			}
			if (!utils.beginIntrospection(tag)) {
				return headerValue;
			}
			beganIntrospection = true;
			// The delegate also receives the header map and key. What it returns replaces
			// headerValue for the caller, and that return happens before endIntrospection runs in
			// finally.
			String retVal = originalIntrospection.HttpHeadersSet(tag, httpHeaders, headerKey, headerValue);

			return retVal;
		} catch (Throwable ex) {
			utils.logException("WebFluxClientIntrospection.HttpHeadersSet", tag, ex);
			utils.rethrowIfNecessary(ex);
			return headerValue;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
