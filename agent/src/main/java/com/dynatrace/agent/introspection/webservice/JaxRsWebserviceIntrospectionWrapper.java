/*
 * Guards calls into a JaxRsWebserviceIntrospection and turns each result into an updated sensor
 * bit mask, with one static entry point per hook. Each entry traces the call in debug mode. It
 * then returns the mask unchanged when the flag check, a null tag or the link-insertion-area check
 * rejects the call. It calls the delegate only after utils.beginIntrospection succeeds, and the
 * finally block then calls tag.endIntrospection, so begin and end stay paired even when the
 * delegate throws. Any Throwable is logged and passed to rethrowIfNecessary; if it is not
 * rethrown, the entry returns the mask with the sensor flag removed and FLAG_ABORTED set.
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

/**
 * 
 // GENERATED CLASS. DO NOT MODIFY !! 
 *
 */
public final class JaxRsWebserviceIntrospectionWrapper {

	// -- Fields ----------------------------------------------

	private static final Sensor sensor = WebServiceSensor.get();
	/**
	 * Static fields initialize from top to bottom, so sensor must stay above this line; moved
	 * below it, getLoggingPrefix would run on null during class initialization.
	 */
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * One delegate instance, created at class initialization, serves every call.
	 */
	private static final JaxRsWebserviceIntrospection originalIntrospection = new JaxRsWebserviceIntrospection();

	// -- Constructors ----------------------------------------

	private JaxRsWebserviceIntrospectionWrapper() {
		// Throwing keeps the class usable only through its static entry points.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	// -- Wrapper Methods -------------------------------------

	/**
	 * Server Node Introspection Entry Method
	 */
	@IntrospectionCall
	public static long ServerNodeEnter(final long sensors, final Object traceTag, final int serialNo, final java.lang.Object thisValue, final String methodField) {

		// Declared outside the try so the catch and finally blocks can reach it, possibly still
		// null; the flag below makes sure endIntrospection is called only for a tag whose
		// beginIntrospection returned true.
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			// A traceTag that is not a TraceTag throws ClassCastException here, and the catch
			// turns that into an aborted mask.
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, JaxRsWebserviceIntrospection.class, "ServerNodeEnter", tag, serialNo);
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

			// When introspection cannot begin, the sensor flag is cleared from the mask and no end
			// call follows.
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.ServerNodeEnter(sensors, tag, serialNo, thisValue, methodField);
			return utils.handleIntrospectionResult(retVal, sensors, 0x0L, false);
		}
		catch (final Throwable ex) {
			utils.logException("JaxRsWebserviceIntrospection.ServerNodeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		}
		finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Server Node Introspection Entry Method
	 */
	@IntrospectionCall
	public static long ResourceMethodInvokerEnter(final long sensors, final Object traceTag, final int serialNo, final java.lang.Object thisValue) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, JaxRsWebserviceIntrospection.class, "ResourceMethodInvokerEnter", tag, serialNo);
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

			final IntrospectionResult retVal = originalIntrospection.ResourceMethodInvokerEnter(sensors, tag, serialNo, thisValue);
			return utils.handleIntrospectionResult(retVal, sensors, 0x0L, false);
		}
		catch (final Throwable ex) {
			utils.logException("JaxRsWebserviceIntrospection.ResourceMethodInvokerEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		}
		finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
