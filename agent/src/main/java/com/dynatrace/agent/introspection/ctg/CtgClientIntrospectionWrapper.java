/*
 * Static entry points for synchronous gateway client instrumentation, following the same guard,
 * begin/end and catch-all pattern as the asynchronous wrapper. isAsyncRequest and
 * checkForInstrumentedServer differ: they take no sensor flags or tag, run no guards beyond a null
 * check and never begin an introspection. If they throw, they return false or 0, and 0 equals
 * SERVER_NOT_INSTRUMENTED. captureRequestAttachmentData returns the updated sensor flags, and the
 * other methods return nothing or a plain value.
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

public final class CtgClientIntrospectionWrapper {
	
	private static final Sensor sensor = CtgSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * One instance serves all threads; it keeps no fields.
	 */
	private static final CtgClientIntrospection originalIntrospection = new CtgClientIntrospection();
	
	private CtgClientIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static long captureRequestAttachmentData(
			long sensors,
			Object traceTag,
			int serialNo,
			Object gatewayRequest,
			boolean isServerSide) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
					Logger.traceMethodCall(
						sensor,
						CtgClientIntrospection.class,
						"captureRequestAttachmentData",
						tag,
						serialNo);
			}

			// The guards run in a fixed order: sensor flag, tag present, sub-path started, link
			// insertion area, then beginIntrospection.
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
	
			if (tag == null) {
				return sensors;
			}
			
			if (!utils.checkSubPathStarted(tag)) {
				return sensors;
			}
	
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			
			if (!utils.beginIntrospection(tag)) {
				// Only a refused beginIntrospection clears this sensor's flag; earlier guard
				// failures leave the flags as given.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;
	
			IntrospectionResult retVal = originalIntrospection.captureRequestAttachmentData(tag, serialNo, gatewayRequest, isServerSide);
	
			// Converts ON or OFF, where OFF means the request was not interesting, into the
			// returned flags.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

		} catch (Throwable ex) {
			utils.logException(
				"CtgClientIntrospection.captureRequestAttachmentData",
				tag, ex);

			utils.rethrowIfNecessary(ex);
			// Reached only if rethrowIfNecessary did not throw; it clears the sensor flag and sets
			// FLAG_ABORTED.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void captureResponseAttachmentData(
			long sensors, 
			Object traceTag, 
			int serialNo,
			Object gatewayRequest, 
			boolean isServerSide) {

		// gatewayRequest is not checked here; the introspection returns early on null.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
					Logger.traceMethodCall(
						sensor,
						CtgClientIntrospection.class,
						"captureResponseAttachmentData",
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

			originalIntrospection.captureResponseAttachmentData(tag, serialNo, gatewayRequest, isServerSide);

		} catch (Throwable ex) {
			utils.logException(
				"CtgClientIntrospection.captureResponseAttachmentData",
				tag, ex);

			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static boolean isAsyncRequest(int serialNo, Object gatewayRequest) {
		// Stays null; it exists only so the trace and exception logs have a tag argument.
		TraceTag tag = null;
		try {

			if (sensor.isDebug()) {
					Logger.traceMethodCall(
						sensor,
						CtgClientIntrospection.class,
						"isAsyncRequest",
						tag,
						serialNo);
			}

			// Needed because the introspection calls getClass on the request.
			if (gatewayRequest == null) {
				utils.logFailedNullCheck("gatewayRequest");
				return false;
			}

			boolean retVal = originalIntrospection.isAsyncRequest(serialNo, gatewayRequest);

			return retVal;
		} catch(Throwable ex) {
			utils.logException("CtgClientIntrospection.isAsyncRequest",  tag, ex);
			utils.rethrowIfNecessary(ex);
			// On an exception the request is treated as synchronous.
			return false;
		}
	}

	@IntrospectionCall
	public static void writeTagToSocket(
		long sensors,
		Object traceTag,
		int serialNo,
		ByteArrayOutputStream ctgInternalOut,
		int serverInstrumentationMode) {

		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;

			if (sensor.isDebug()) {
					Logger.traceMethodCall(
						sensor,
						CtgClientIntrospection.class,
						"writeTagToSocket",
						tag,
						serialNo);
			}

			// The buffer is checked before any flag checks, so a null buffer is logged and
			// ignored.
			if (ctgInternalOut == null) {
				utils.logFailedNullCheck("ctgInternalOut");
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

			// May throw SocketException, which the catch below handles like any other Throwable.
			originalIntrospection.writeTagToSocket(tag, serialNo, ctgInternalOut, serverInstrumentationMode);

		} catch (Throwable ex) {
			utils.logException(
				"CtgClientIntrospection.writeTagToSocket",
				tag, ex);

			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}


	@IntrospectionCall
	public static int checkForInstrumentedServer(int serialNo, String strServerJVM) {
		TraceTag tag = null;
		try {

			if (sensor.isDebug()) {
					Logger.traceMethodCall(
						sensor,
						CtgClientIntrospection.class,
						"checkForInstrumentedServer",
						tag,
						serialNo);
			}

			int retVal = originalIntrospection.checkForInstrumentedServer(serialNo, strServerJVM);

			return retVal;
		} catch(Throwable ex) {
			utils.logException("CtgClientIntrospection.checkForInstrumentedServer",  tag, ex);
			utils.rethrowIfNecessary(ex);
			// 0 is SERVER_NOT_INSTRUMENTED, so any failure classifies the server as not
			// instrumented.
			return 0;
		}
	}


}
