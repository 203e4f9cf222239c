/*
 * Guards the single Progress procedure-run hook. After debug tracing, the flag check, a null tag
 * and the link-insertion-area check can each return the mask unchanged. The delegate runs only
 * once utils.beginIntrospection succeeds, and in that case the finally block ends introspection. A
 * Throwable is logged and offered to rethrowIfNecessary; if it is not rethrown, the entry returns
 * the mask without the sensor flag and with FLAG_ABORTED set.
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
public final class ProgressWebserviceIntrospectionWrapper {

	// -- Fields ----------------------------------------------

	private static final Sensor sensor = WebServiceSensor.get();
	/**
	 * Depends on sensor above it being initialized first.
	 */
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	private static final ProgressWebserviceIntrospection originalIntrospection = new ProgressWebserviceIntrospection();

	// -- Constructors ----------------------------------------

	private ProgressWebserviceIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	// -- Wrapper Methods -------------------------------------

	/**
	 * Server Node Introspection Entry Method
	 */
	@IntrospectionCall
	public static long WsaProxyObjectRunProcedureEnter(final long sensors, final Object traceTag, final int serialNo, final java.lang.String procedureName) {

		// beganIntrospection keeps endIntrospection paired with a successful beginIntrospection,
		// whatever path leaves the method.
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, ProgressWebserviceIntrospection.class, "WsaProxyObjectRunProcedureEnter", tag, serialNo);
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

			// If introspection cannot begin, the mask is returned without the sensor flag, and no
			// end call follows.
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			// procedureName is not null-checked here; the delegate uses it as both the service and
			// the class name.
			final IntrospectionResult retVal = originalIntrospection.WsaProxyObjectRunProcedureEnter(sensors, tag, serialNo, procedureName);
			return utils.handleIntrospectionResult(retVal, sensors, 0x0L, false);
		}
		catch (final Throwable ex) {
			utils.logException("ProgressWebserviceIntrospection.WsaProxyObjectRunProcedureEnter", tag, ex);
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
