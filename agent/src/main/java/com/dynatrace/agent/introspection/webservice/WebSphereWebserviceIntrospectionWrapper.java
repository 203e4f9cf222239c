/*
 * Static entry points that guard each call into one shared WebSphereWebserviceIntrospection
 * instance. Every method casts the trace tag, traces the call in debug mode, and runs a chain of
 * checks: argument null check, sensor flag, tag present, sub path started (sender hooks only),
 * link insertion area, and beginIntrospection. Only when all of these pass does it delegate, and
 * the finally block ends introspection only if it was begun. The long-returning methods hand back
 * the sensor bitmask: unchanged when a flag or tag check fails, with this sensor's flag removed on
 * a null argument or a failed begin, and additionally marked FLAG_ABORTED after a swallowed
 * exception.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class WebSphereWebserviceIntrospectionWrapper {

	/**
	 * Resolved once at class initialization; the two fields below are derived from it, so this
	 * textual order of static initializers must be kept.
	 */
	private static final Sensor sensor = WebServiceSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * Single delegate instance shared by every entry point, so it must not keep per-call state.
	 */
	private static final WebSphereWebserviceIntrospection originalIntrospection = new WebSphereWebserviceIntrospection();

	/**
	 * Throwing here keeps the class usable only through its static methods.
	 */
	private WebSphereWebserviceIntrospectionWrapper() {
		// class cannot be instantiated
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static void HttpTransportSenderInvoke(final long sensors, final Object traceTag, final Object msgContext) {
		// Declared outside the try so the catch can log the tag and the finally can end
		// introspection.
		TraceTag tag = null;
		// Guards the finally so endIntrospection runs only when a matching beginIntrospection
		// succeeded.
		boolean beganIntrospection = false;
		try {
			// The cast sits inside the try so a wrong argument type is routed to logException and
			// rethrowIfNecessary like any other failure.
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebSphereWebserviceIntrospection.class, "HttpTransportSenderInvoke", tag);
			}
			if (msgContext == null) {
				utils.logFailedNullCheck("msgContext");
				return;
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			// Sender hooks require an already started sub path; the node-enter methods below do
			// not check this.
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

			originalIntrospection.HttpTransportSenderInvoke(sensors, tag, msgContext);
		} catch (Throwable ex) {
			utils.logException("WebSphereWebserviceIntrospection.HttpTransportSenderInvoke", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				// Tag is non-null here because beganIntrospection is only set after the tag null
				// check passed.
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long ServerNodeEnter(final long sensors, final Object traceTag, final int serialNo, final Object operationDesc) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebSphereWebserviceIntrospection.class, "ServerNodeEnter", tag, serialNo);
			}
			if (operationDesc == null) {
				utils.logFailedNullCheck("operationDesc");
				// A missing operation description clears this sensor's flag from the mask, unlike
				// the flag, tag and link-area checks below, which return the mask unchanged.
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
			beganIntrospection = true;

			final IntrospectionResult retVal;
			retVal = originalIntrospection.ServerNodeEnter(sensors, tag, serialNo, operationDesc);
			// handleIntrospectionResult turns the delegate's result into the returned mask,
			// starting from the incoming sensors.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("WebSphereWebserviceIntrospection.ServerNodeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

			// Reached only when rethrowIfNecessary returns; this sensor's bit is cleared and
			// FLAG_ABORTED is set, while the other bits of the incoming mask are kept.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long ClientNodeEnter(final long sensors, final Object traceTag, final int serialNo, final Object call) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebSphereWebserviceIntrospection.class, "ClientNodeEnter", tag, serialNo);
			}
			// Unlike the server variant, there is no null check on call; it is passed through to
			// the delegate as given.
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
			retVal = originalIntrospection.ClientNodeEnter(sensors, tag, serialNo, call);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("WebSphereWebserviceIntrospection.ClientNodeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void HttpSenderInvoke(final long sensors, final Object traceTag, final Object msgContext) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebSphereWebserviceIntrospection.class, "HttpSenderInvoke", tag);
			}
			// Same guard sequence as HttpTransportSenderInvoke, including the sub path check.
			if (msgContext == null) {
				utils.logFailedNullCheck("msgContext");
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

			originalIntrospection.HttpSenderInvoke(sensors, tag, msgContext);
		} catch (Throwable ex) {
			utils.logException("WebSphereWebserviceIntrospection.HttpSenderInvoke", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long WinkServerNodeEnter(final long sensors, final Object traceTag, final int serialNo, final Object context) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebSphereWebserviceIntrospection.class, "WinkServerNodeEnter", tag, serialNo);
			}
			// A null context is handled like a null operationDesc in ServerNodeEnter: the sensor
			// flag is removed and nothing is delegated.
			if (context == null) {
				utils.logFailedNullCheck("context");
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
			beganIntrospection = true;

			final IntrospectionResult retVal;
			retVal = originalIntrospection.WinkServerNodeEnter(sensors, tag, serialNo, context);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("WebSphereWebserviceIntrospection.WinkServerNodeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
