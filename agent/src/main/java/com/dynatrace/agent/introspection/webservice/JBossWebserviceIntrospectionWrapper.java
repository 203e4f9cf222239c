/*
 * Static entry points that the instrumentation calls, each guarding one
 * JBossWebserviceIntrospection method and turning its result into a sensor flag bitmask. Each
 * entry point casts the trace tag and runs its checks in a fixed order. It then marks
 * introspection as begun on the tag, delegates to one shared introspection instance, and ends the
 * introspection in a finally block. A null required argument or a refused begin clears this
 * sensor's flag. A failed sensor-flag, tag or link-area check returns the flags unchanged. A
 * caught throwable clears the flag and adds FLAG_ABORTED unless it is rethrown.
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

public final class JBossWebserviceIntrospectionWrapper {
	/**
	 * The constructor throws, so the class is only reached through its static methods.
	 */
	private JBossWebserviceIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Static initializers run in textual order, so sensor must be set before the logging prefix
	 * and utils, which both read it.
	 */
	private static final Sensor sensor = WebServiceSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final JBossWebserviceIntrospection originalIntrospection = new JBossWebserviceIntrospection();

	@IntrospectionCall
	public static long ClientNodeEnter(final long sensors, final  java.lang.Object traceTag, final  int serialNo, final  java.lang.Object argThis, final  java.lang.reflect.Method method) {
		TraceTag tag = null;

		boolean beganIntrospection = false;
		try {

			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, JBossWebserviceIntrospection.class, "ClientNodeEnter", tag, serialNo);
			}

			// The null check on argThis comes before the sensor flag check, so a null receiver
			// clears this sensor's flag even when that flag was not set.
			if (argThis == null) {
				utils.logFailedNullCheck("argThis");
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
			// This flag, not the tag alone, decides whether the finally block calls
			// endIntrospection, so begin and end stay paired.
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.ClientNodeEnter(sensors,tag, serialNo, argThis, method);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("JBossWebserviceIntrospection.ClientNodeEnter", tag, ex);
			// rethrowIfNecessary may throw the error on; only when it returns is the aborted
			// bitmask built.
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long ServerNodeCxfEnter(final long sensors, final  java.lang.Object traceTag, final  int serialNo, final  java.lang.Object exchange) {
		TraceTag tag = null;

		boolean beganIntrospection = false;
		try {

			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, JBossWebserviceIntrospection.class, "ServerNodeCxfEnter", tag, serialNo);
			}

			// Only exchange is required here; a null exchange clears the flag before any tag
			// checks.
			if (exchange == null) {
				utils.logFailedNullCheck("exchange");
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

			IntrospectionResult retVal = originalIntrospection.ServerNodeCxfEnter(sensors,tag, serialNo, exchange);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("JBossWebserviceIntrospection.ServerNodeCxfEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long ServerNodeNativeWsEnter(final long sensors, final  java.lang.Object traceTag, final  int serialNo, final  java.lang.Object endpoint, final  java.lang.Object invocation) {
		TraceTag tag = null;

		boolean beganIntrospection = false;
		try {

			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, JBossWebserviceIntrospection.class, "ServerNodeNativeWsEnter", tag, serialNo);
			}

			// Only invocation is null-checked; a null endpoint surfaces as an exception inside the
			// introspection and takes the catch path.
			if (invocation == null) {
				utils.logFailedNullCheck("invocation");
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

			IntrospectionResult retVal = originalIntrospection.ServerNodeNativeWsEnter(sensors,tag, serialNo, endpoint, invocation);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("JBossWebserviceIntrospection.ServerNodeNativeWsEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
