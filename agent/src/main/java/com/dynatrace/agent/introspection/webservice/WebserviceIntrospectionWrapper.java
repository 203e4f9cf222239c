/*
 * Forwards servlet tagging events and server-node exits to one shared WebserviceIntrospection,
 * each call first passing tag and link-insertion-area checks and, for the tagging pair, a
 * sensor-flag check. ServletTaggingEnter has the introspection save the request's incoming tracing
 * headers on the tag's server state, and ServletTaggingExit clears them. Server nodes entered
 * between the two can then link to those headers. Each tag-based method pairs beginIntrospection
 * with endIntrospection in a finally block, and any Throwable is logged and then handed to
 * rethrowIfNecessary.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Guarded static entry points into WebserviceIntrospection, following the same check, begin, call,
 * end pattern as the WebSphere wrapper.
 */
public final class WebserviceIntrospectionWrapper {

	private static final Sensor sensor = WebServiceSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * WebserviceIntrospection declares no fields, so one instance is shared by all calls;
	 * per-request data lives on the server state reached through the tag.
	 */
	private static final WebserviceIntrospection originalIntrospection = new WebserviceIntrospection();

	/**
	 * Throwing keeps the class static-only, even if the constructor is reached by reflection.
	 */
	private WebserviceIntrospectionWrapper() {
		// class cannot be instantiated
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static void handleException(final Throwable t, final String where) {
		// There is no tag and no flag check here, so every call is forwarded, and null stands in
		// for the tag when tracing and logging.
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebserviceIntrospection.class, "handleException", null);
			}

			originalIntrospection.handleException(t, where);
		} catch (Throwable ex) {
			utils.logException("WebserviceIntrospection.handleException", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static long ServletTaggingEnter(final long sensors, final Object traceTag, final ServletRequestWrapperInterface requestAccessor) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebserviceIntrospection.class, "ServletTaggingEnter", tag);
			}
			// A switched-off sensor returns the flags unchanged; only a failed beginIntrospection
			// clears this sensor's flag in the result.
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
			beganIntrospection = true;

			final IntrospectionResult retVal;
			// requestAccessor is not null-checked here, and the introspection returns ON
			// unconditionally unless it throws.
			retVal = originalIntrospection.ServletTaggingEnter(sensors, tag, requestAccessor);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("WebserviceIntrospection.ServletTaggingEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

			// On failure this sensor's flag is cleared and bit 62 is set, as in the other
			// node-enter wrappers.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void ServletTaggingExit(final long sensors, final Object traceTag) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebserviceIntrospection.class, "ServletTaggingExit", tag);
			}
			// When the sensor flag is off, httpTag is not cleared and keeps the value stored by
			// the last ServletTaggingEnter.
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

			originalIntrospection.ServletTaggingExit(sensors, tag);
		} catch (Throwable ex) {
			utils.logException("WebserviceIntrospection.ServletTaggingExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void ServerNodeExit(final long sensors, final Object traceTag, final int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebserviceIntrospection.class, "ServerNodeExit", tag, serialNo);
			}
			// There is no sensor-flag check here, so exit work runs even when sensors lacks this
			// sensor's flag; the entry-point tracker inside ServerNodeExit decides whether a node
			// is left.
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

			originalIntrospection.ServerNodeExit(sensors, tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("WebserviceIntrospection.ServerNodeExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
