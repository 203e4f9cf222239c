/*
 * Static entry points called by instrumented code, forwarding to one shared
 * SpringRestWebserviceIntrospection instance. Each call is wrapped so that exceptions are logged
 * through IntrospectionUtils and rethrown only when rethrowIfNecessary decides so. ServerNodeEnter
 * also checks the sensor flag, a non-null tag and the link insertion area, brackets the call with
 * begin and endIntrospection on the tag, and turns the IntrospectionResult into the returned
 * sensor flags.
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

public final class SpringRestWebserviceIntrospectionWrapper {
	
	private static final Sensor sensor = WebServiceSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	private SpringRestWebserviceIntrospectionWrapper() {
		// this should never be called
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes " +
				"should never be called.");
	}

	/**
	 * The returned flags go back to the caller. They are unchanged when a gate fails, lack this
	 * sensor's flag when introspection cannot begin, and lack it but carry FLAG_ABORTED after an
	 * exception.
	 */
	@IntrospectionCall
	public static long ServerNodeEnter(long sensors, Object traceTag, int serial,
			Object controller, String handlerName) {
		TraceTag tag = null;
		// Set only after beginIntrospection succeeds, so the finally block ends only an
		// introspection that was actually begun.
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, SpringRestWebserviceIntrospection.class, "ServerNodeEnter", tag);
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
			IntrospectionResult retVal = originalIntrospection.ServerNodeEnter(sensors, tag, serial, controller, handlerName);
			
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("SpringRestWebserviceIntrospection.ServerNodeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void registerHandlerMethodInvoke(Object handler) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, SpringRestWebserviceIntrospection.class, "registerHandlerMethodInvoke", null);
			}

			originalIntrospection.registerHandlerMethodInvoke(handler);
		} catch (Throwable ex) {
			utils.logException("SpringRestWebserviceIntrospection.registerHandlerMethodInvoke", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void unregisterHandlerMethodInvoke() {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, SpringRestWebserviceIntrospection.class, "unregisterHandlerMethodInvoke", null);
			}

			originalIntrospection.unregisterHandlerMethodInvoke();
		} catch (Throwable ex) {
			utils.logException("SpringRestWebserviceIntrospection.unregisterHandlerMethodInvoke", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Single instance shared by all threads; the per-thread handler state lives in that class's
	 * static thread local.
	 */
	private static final SpringRestWebserviceIntrospection originalIntrospection = new SpringRestWebserviceIntrospection();

}
