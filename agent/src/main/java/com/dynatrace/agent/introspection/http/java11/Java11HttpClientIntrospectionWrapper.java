/*
 * Routes each instrumentation callback for the Java 11 HTTP client's sendAsync path through a
 * shared set of guards before handing it to one Java11HttpClientIntrospection instance. Each
 * static entry point casts the raw trace tag and null-checks its arguments. It then checks the
 * sensor flag, the tag, the link insertion area and, for two methods, a started sub path. After
 * calling beginIntrospection it delegates, and a finally block ends the introspection. Any failed
 * guard or caught Throwable hands back the untouched input (body handler, future or headers), so
 * the intercepted call goes on as if uninstrumented. HttpClientImplSendAsyncEnter is the
 * exception: it returns the sensor bitmask instead.
 */
package com.dynatrace.agent.introspection.http.java11;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.http.HttpSensor;
import com.dynatrace.agent.util.FlagUtil;

import java.util.concurrent.CompletableFuture;

public final class Java11HttpClientIntrospectionWrapper {
	/**
	 * Static initializers run in textual order, so sensor must stay declared before LOGGING_PREFIX
	 * and utils, which both read it.
	 */
	private static final Sensor sensor = HttpSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * One delegate instance is shared by every wrapper method and thread.
	 */
	private static final Java11HttpClientIntrospection originalIntrospection = new Java11HttpClientIntrospection();

	/**
	 * Only the static methods are meant to be used, so construction always throws.
	 */
	private Java11HttpClientIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}


	/**
	 * Returns the sensor bitmask rather than a value of the instrumented call; the result is built
	 * by utils.handleIntrospectionResult from the delegate's ON or OFF.
	 */
	@IntrospectionCall
	public static long HttpClientImplSendAsyncEnter(final long sensors, final Object traceTag,
			final int serialNo, final Java11HttpClientIntrospection.HttpRequestTraceContext context,
			final Object request) {
		TraceTag tag = null;
		boolean beganIntrospection = false;


		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				com.dynatrace.agent.Logger.traceMethodCall(sensor, Java11HttpClientIntrospection.class, "HttpClientImplSendAsyncEnter", tag, serialNo);
			}

			// Missing context or request yields the mask passed through FlagUtil.removeFlags with
			// this sensor's flag. A failed sensor-flag, tag or link-area check instead returns the
			// mask as received.
			if (context == null) {
				utils.logFailedNullCheck("context");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			if (request == null) {
				utils.logFailedNullCheck("request");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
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
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			// Set only after beginIntrospection succeeds, so the finally block calls
			// endIntrospection only for a begun introspection, by which point tag is known to be
			// non-null.
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.HttpClientImplSendAsyncEnter(tag, serialNo, context, request);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (Throwable ex) {
			utils.logException("Java11HttpClientIntrospection.HttpClientImplSendAsyncEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Reached only if rethrowIfNecessary did not rethrow; the mask loses the sensor flag
			// and gains SensorConstants.FLAG_ABORTED.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Every failed guard or exception returns the original bodyHandler, so only a fully guarded
	 * call gets the proxy that ends the async call on apply.
	 */
	@IntrospectionCall
	public static Object HttpClientImplSendAsyncWrapBodyHandler(final long sensors, final Object traceTag,
			final int serialNo, final Java11HttpClientIntrospection.HttpRequestTraceContext context,
			final Object bodyHandler, final Object httpRequest, final Class<?> bodyHandlerInterface) {
		TraceTag tag = null;
		boolean beganIntrospection = false;


		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				com.dynatrace.agent.Logger.traceMethodCall(sensor, Java11HttpClientIntrospection.class, "HttpClientImplSendAsyncWrapBodyHandler", tag, serialNo);
			}

			if (context == null) {
				utils.logFailedNullCheck("context");
				return bodyHandler;
			}
			if (bodyHandler == null) {
				utils.logFailedNullCheck("bodyHandler");
				return bodyHandler;
			}
			if (httpRequest == null) {
				utils.logFailedNullCheck("httpRequest");
				return bodyHandler;
			}
			if (bodyHandlerInterface == null) {
				utils.logFailedNullCheck("bodyHandlerInterface");
				return bodyHandler;
			}

			if (!utils.checkSensorFlag(sensors)) {
				return bodyHandler;
			}

			if (tag == null) {
				return bodyHandler;
			}

			// Needs the sub path that HttpClientImplSendAsyncEnter's delegate starts when it is
			// not already started.
			if (!utils.checkSubPathStarted(tag)) {
				return bodyHandler;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return bodyHandler;
			}

			if (!utils.beginIntrospection(tag)) {
				return bodyHandler;
			}
			beganIntrospection = true;

			final Object retVal = originalIntrospection.HttpClientImplSendAsyncWrapBodyHandler(tag, serialNo, context, bodyHandler, httpRequest, bodyHandlerInterface);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("Java11HttpClientIntrospection.HttpClientImplSendAsyncWrapBodyHandler", tag, ex);
			utils.rethrowIfNecessary(ex);
			return bodyHandler;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * The delegate clears the async call stored on the tag's sensor state and chains whenComplete;
	 * every fallback returns the future unchanged.
	 */
	@IntrospectionCall
	public static CompletableFuture<Object> HttpClientImplSendAsyncExit(final long sensors, final Object traceTag,
			final int serialNo, final Java11HttpClientIntrospection.HttpRequestTraceContext context,
			final CompletableFuture<Object> future) {
		TraceTag tag = null;
		boolean beganIntrospection = false;


		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				com.dynatrace.agent.Logger.traceMethodCall(sensor, Java11HttpClientIntrospection.class, "HttpClientImplSendAsyncExit", tag, serialNo);
			}

			if (context == null) {
				utils.logFailedNullCheck("context");
				return future;
			}

			if (!utils.checkSensorFlag(sensors)) {
				return future;
			}

			if (tag == null) {
				return future;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return future;
			}

			if (!utils.beginIntrospection(tag)) {
				return future;
			}
			beganIntrospection = true;

			final CompletableFuture<Object> retVal = originalIntrospection.HttpClientImplSendAsyncExit(tag, serialNo, context, future);
			return retVal;
		} catch (Throwable ex) {
			utils.logException("Java11HttpClientIntrospection.HttpClientImplSendAsyncExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return future;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}

		}
	}

	/**
	 * Has no null check for context because the delegate tests context != null itself before
	 * closing an active call.
	 */
	@IntrospectionCall
	public static void HttpClientImplSendAsyncException(final long sensors, final Object traceTag,
			final int serialNo, final Java11HttpClientIntrospection.HttpRequestTraceContext context,
			final Throwable exception) {
		TraceTag tag = null;
		boolean beganIntrospection = false;


		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				com.dynatrace.agent.Logger.traceMethodCall(sensor, Java11HttpClientIntrospection.class, "HttpClientImplSendAsyncException", tag, serialNo);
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

			originalIntrospection.HttpClientImplSendAsyncException(tag, serialNo, context, exception);
			return;
		} catch (Throwable ex) {
			utils.logException("Java11HttpClientIntrospection.HttpClientImplSendAsyncException", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Takes no serial number. The delegate finds the request's async call in the tag's sensor
	 * state, where the body-handler wrapper stores it and the exit and exception paths clear it,
	 * so tracing headers are added only between those calls.
	 */
	@IntrospectionCall
	public static Object HttpRequestHeaders(final long sensors, final Object traceTag, final Object originalHttpHeaders, final Class<?> httpHeadersClass) {
		TraceTag tag = null;
		boolean beganIntrospection = false;


		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				com.dynatrace.agent.Logger.traceMethodCall(sensor, Java11HttpClientIntrospection.class, "HttpRequestHeaders", tag);
			}

			if (originalHttpHeaders == null) {
				utils.logFailedNullCheck("originalHttpHeaders");
				return originalHttpHeaders;
			}
			if (httpHeadersClass == null) {
				utils.logFailedNullCheck("httpHeadersClass");
				return originalHttpHeaders;
			}

			if (!utils.checkSensorFlag(sensors)) {
				return originalHttpHeaders;
			}

			if (tag == null) {
				return originalHttpHeaders;
			}

			if (!utils.checkSubPathStarted(tag)) {
				return originalHttpHeaders;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return originalHttpHeaders;
			}

			if (!utils.beginIntrospection(tag)) {
				return originalHttpHeaders;
			}
			beganIntrospection = true;

			final Object retVal = originalIntrospection.HttpRequestHeaders(tag, originalHttpHeaders, httpHeadersClass);
			return retVal;
		} catch (Throwable ex) {
			// The delegate can throw from the reflective HttpHeaders.of lookup; unless rethrown,
			// the request keeps its original headers.
			utils.logException("Java11HttpClientIntrospection.HttpRequestHeaders", tag, ex);
			utils.rethrowIfNecessary(ex);
			return originalHttpHeaders;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
