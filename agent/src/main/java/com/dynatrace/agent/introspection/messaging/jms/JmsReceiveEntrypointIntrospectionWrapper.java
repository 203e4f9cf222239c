/*
 * Static entry points that wrap calls into one shared JmsReceiveEntrypointIntrospection instance.
 * Enter and exit trace the call in debug mode, require a non-null trace tag and a passing link
 * insertion area check, then bracket the real work with beginIntrospection and endIntrospection on
 * the tag. Enter also checks the sensor flag and returns a sensor bitmask: unchanged when an early
 * guard fails, with this sensor's flag removed when introspection cannot begin, the result of
 * handleIntrospectionResult on success, and with the flag removed plus FLAG_ABORTED after a
 * Throwable. Every Throwable is logged and passed to rethrowIfNecessary; when it is not rethrown,
 * a neutral value is returned.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class JmsReceiveEntrypointIntrospectionWrapper {

	/**
	 * Sensor, logging prefix, utils and the introspection instance are created once when the class
	 * initialises and shared by every call.
	 */
	private static final Sensor sensor = JmsReceiveEntrypointSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final JmsReceiveEntrypointIntrospection originalIntrospection = new JmsReceiveEntrypointIntrospection();

	/**
	 * Only the static methods are meant to be used; construction throws.
	 */
	private JmsReceiveEntrypointIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static long OnReceiveEntryPointEnter(
	        long sensors,
	        /*TraceTag*/Object traceTag,
	        int serialNo,
	        boolean shouldIntrospect) {
			TraceTag tag = null;
			boolean beganIntrospection = false;
			try {
				// The cast sits inside the try, so an argument that is not a TraceTag becomes a
				// ClassCastException handled by the catch, with tag still null.
				tag = (TraceTag) traceTag;
				if (sensor.isDebug()) {
					Logger.traceMethodCall(
					        sensor,
					        JmsReceiveEntrypointIntrospection.class,
							"OnReceiveEntryPointEnter", tag,
								serialNo);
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
					// Failing to begin introspection drops this sensor's flag from the mask,
					// whereas the earlier guards return the mask unchanged.
					return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
				}
				// Set only after beginIntrospection succeeded, so the finally block ends
				// introspection once and never for a tag that did not begin.
				beganIntrospection = true;

				IntrospectionResult retVal = originalIntrospection.OnReceiveEntryPointEnter(tag, serialNo, shouldIntrospect);
				return utils.handleIntrospectionResult(retVal, sensors, 0 , false);

			} catch (Throwable ex) {
				utils.logException("JmsReceiveEntrypointIntrospection.OnReceiveEntryPointEnter", tag, ex);
				utils.rethrowIfNecessary(ex);
				// For example, a mask that contains this sensor's flag comes back with that flag
				// cleared and FLAG_ABORTED set.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
			} finally {
				if (beganIntrospection) {
					tag.endIntrospection();
				}
		}
	}

	@IntrospectionCall
	public static void OnReceiveEntryPointExit(
	        /*TraceTag*/Object traceTag,
	        int serialNo) {
			TraceTag tag = null;
			boolean beganIntrospection = false;
			try {
				tag = (TraceTag) traceTag;
				if (sensor.isDebug()) {
					Logger.traceMethodCall(
					        sensor,
					        JmsReceiveEntrypointIntrospection.class,
							"OnReceiveEntryPointExit", tag,
								serialNo);
				}
				// Unlike enter, exit does not check the sensor flag; it needs only a tag, a
				// passing link insertion area check and a successful beginIntrospection.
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

				originalIntrospection.OnReceiveEntryPointExit(tag, serialNo);
			} catch (Throwable ex) {
				utils.logException("JmsReceiveEntrypointIntrospection.OnReceiveEntryPointExit", tag, ex);
				utils.rethrowIfNecessary(ex);
			} finally {
				if (beganIntrospection) {
					tag.endIntrospection();
				}
			}
	}

	@IntrospectionCall
	public static boolean shouldIntrospect(
	        Object runnable) {
			try {
				if (sensor.isDebug()) {
					Logger.traceMethodCall(
					        sensor,
					        JmsReceiveEntrypointIntrospection.class,
					        "shouldIntrospect",
					        null);
				}
				// A null runnable is logged as a failed null check and treated as not
				// introspectable.
				if (runnable == null) {
					utils.logFailedNullCheck("runnable");
					return false;
				}

				boolean retVal = originalIntrospection.shouldIntrospect(runnable);
				return retVal;

			} catch (Throwable ex) {
				utils.logException("JmsReceiveEntrypointIntrospection.shouldIntrospect", null, ex);
				utils.rethrowIfNecessary(ex);
				// When the Throwable is not rethrown, the runnable is treated as not
				// introspectable.
				return false;
			}
	}

}
