/*
 * Guards the client and server hooks of JaxWsRiWebserviceIntrospection and maps their results to
 * an updated sensor bit mask. Each entry traces in debug mode, and the flag check, a null tag or
 * the link-insertion-area check each return the mask unchanged. The delegate runs only after
 * utils.beginIntrospection succeeds, and the finally block ends introspection exactly when it
 * began. A Throwable from any step is logged and passed to rethrowIfNecessary; if it is not
 * rethrown, the entry clears the sensor flag and adds FLAG_ABORTED.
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

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 
 // GENERATED CLASS. DO NOT MODIFY !! 
 *
 */
public final class JaxWsRiWebserviceIntrospectionWrapper {

	// -- Fields ----------------------------------------------

	private static final Sensor sensor = WebServiceSensor.get();
	/**
	 * Reads sensor, so it must stay below that field, because static fields initialize from top to
	 * bottom.
	 */
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * One delegate instance, built at class initialization, serves all calls.
	 */
	private static final JaxWsRiWebserviceIntrospection originalIntrospection = new JaxWsRiWebserviceIntrospection();

	// -- Constructors ----------------------------------------

	private JaxWsRiWebserviceIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	// -- Wrapper Methods -------------------------------------

	/**
	 * Client Node Introspection Entry Method
	 */
	@IntrospectionCall
	public static long ClientNodeEnter(final long sensors, final Object traceTag, final int serialNo, final java.lang.Object argThis, final Method method, final Map methodHandlers) {

		// The flag limits endIntrospection to calls where beginIntrospection returned true; tag
		// sits outside the try so the catch can log it, possibly as null.
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, JaxWsRiWebserviceIntrospection.class, "ClientNodeEnter", tag, serialNo);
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

			// Checked exceptions from the delegate's reflective lookups land in the catch below.
			final IntrospectionResult retVal = originalIntrospection.ClientNodeEnter(sensors, tag, serialNo, argThis, method, methodHandlers);
			return utils.handleIntrospectionResult(retVal, sensors, 0x0L, false);
		}
		catch (final Throwable ex) {
			utils.logException("JaxWsRiWebserviceIntrospection.ClientNodeEnter", tag, ex);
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
	public static long ServerNodeEnter(final long sensors, final Object traceTag, final int serialNo, final java.lang.Object packet, final Method method) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, JaxWsRiWebserviceIntrospection.class, "ServerNodeEnter", tag, serialNo);
			}

			// Unlike the client entry, the server entry rejects a null packet or method before the
			// flag check, so such a call clears the sensor flag instead of passing the mask
			// through. It returns before beginIntrospection, so no end call is due.
			if (packet == null) {
				utils.logFailedNullCheck("packet");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			if (method == null) {
				utils.logFailedNullCheck("method");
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

			final IntrospectionResult retVal = originalIntrospection.ServerNodeEnter(sensors, tag, serialNo, packet, method);
			return utils.handleIntrospectionResult(retVal, sensors, 0x0L, false);
		}
		catch (final Throwable ex) {
			utils.logException("JaxWsRiWebserviceIntrospection.ServerNodeEnter", tag, ex);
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
