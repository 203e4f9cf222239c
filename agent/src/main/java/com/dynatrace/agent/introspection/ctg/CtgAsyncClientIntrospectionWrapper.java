/*
 * Static entry points called from instrumented gateway client code for asynchronous requests. Each
 * casts the raw trace tag, runs a chain of guard checks and brackets the real introspection call
 * with beginIntrospection and endIntrospection. Every Throwable is caught and logged, and reaches
 * the instrumented code only if rethrowIfNecessary throws it. The finally block ends introspection
 * only when it was begun, which keeps the two calls paired.
 */
package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

import java.io.ByteArrayOutputStream;

public final class CtgAsyncClientIntrospectionWrapper {

	/**
	 * Static fields initialize in textual order; sensor must come first because LOGGING_PREFIX and
	 * utils are built from it.
	 */
	private static final Sensor sensor = CtgSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final CtgAsyncClientIntrospection originalIntrospection = new CtgAsyncClientIntrospection();

	/**
	 * Throws so that the class is reachable only through its static methods.
	 */
	private CtgAsyncClientIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static void FlowInsertLink(
		long sensors,
		Object traceTag,
		int serialNo,
		Object gatewayRequest) {

		// Declared outside the try so the catch and finally blocks can see it; it stays null if
		// the cast below throws.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
					Logger.traceMethodCall(
						sensor,
						CtgAsyncClientIntrospection.class,
						"FlowInsertLink",
						tag,
						serialNo);
			}

			// Checked before the flag checks, because the request object is the map key in the
			// introspection.
			if (gatewayRequest == null) {
				utils.logFailedNullCheck("gatewayRequest");
				return;
			}

			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			
			// A sub-path must already be running here. CallbackableSetResultsEnter skips this
			// check, since it starts a sub-path itself through startSubPath.
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}
			
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			// Set only after beginIntrospection succeeds, so finally never ends an introspection
			// that did not begin.
			beganIntrospection = true;

			originalIntrospection.FlowInsertLink(tag, serialNo, gatewayRequest);

		} catch (Throwable ex) {
			utils.logException(
				"CtgAsyncClientIntrospection.FlowInsertLink",
				tag, ex);

			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				// The tag is non-null here, because the flag is set only after the tag null check
				// passed.
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void writeTagToSocket(
		long sensors,
		Object traceTag,
		int serialNo,
		ByteArrayOutputStream ctgInternalOut,
		int serverInstrumentationMode,
		Object gatewayRequest) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
					Logger.traceMethodCall(
						sensor,
						CtgAsyncClientIntrospection.class,
						"writeTagToSocket",
						tag,
						serialNo);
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

			originalIntrospection.writeTagToSocket(serialNo, ctgInternalOut, serverInstrumentationMode, gatewayRequest);

		} catch (Throwable ex) {
			utils.logException(
				"CtgAsyncClientIntrospection.writeTagToSocket",
				tag, ex);

			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
	 
	@IntrospectionCall
	public static long CallbackableSetResultsEnter(
		long sensors,
		Object traceTag,
		int serialNo,
		Object gatewayRequest) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;			

			if (sensor.isDebug()) {
					Logger.traceMethodCall(
						sensor,
						CtgAsyncClientIntrospection.class,
						"CallbackableSetResultsEnter",
						tag,
						serialNo);
			}

			if (!utils.checkSensorFlag(sensors)) {
				// Guard failures before beginIntrospection return the incoming flags unchanged.
				return sensors;
			}

			if (tag == null) {
				return sensors;
			}
			
			if (!utils.checkLinkInsertionArea(tag)) { 
				return sensors;
			}

			if (!utils.beginIntrospection(tag)) {
				// A refused beginIntrospection clears this sensor's flag from the returned mask,
				// unlike the earlier guards.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.CallbackableSetResultsEnter(tag, serialNo, gatewayRequest);

			// Translates ON or OFF from the introspection into the returned sensor flags.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

		} catch (Throwable ex) {
			utils.logException(
				"CtgAsyncClientIntrospection.CallbackableSetResultsEnter",
				tag, ex);

			utils.rethrowIfNecessary(ex);
			// Reached only if rethrowIfNecessary did not throw; it clears this sensor's flag and
			// marks the call aborted.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
