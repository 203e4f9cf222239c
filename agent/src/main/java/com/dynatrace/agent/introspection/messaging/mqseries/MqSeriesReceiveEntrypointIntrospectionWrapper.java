/*
 * Sends the two receive-entry-point hooks to one MqSeriesReceiveEntrypointIntrospection instance,
 * but only after a chain of guards passes. The static fields set up the sensor, logging prefix and
 * IntrospectionUtils that both hooks share. The enter hook returns its sensors word: unchanged
 * when a guard fails, with the sensor flag cleared when beginIntrospection fails, or from
 * handleIntrospectionResult on success. The exit hook has no sensors word and returns nothing. In
 * both hooks, the finally block ends introspection whenever it began.
 */
package com.dynatrace.agent.introspection.messaging.mqseries;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Same guard-and-delegate pattern as MqSeriesIntrospectionWrapper, but for the receive entry point
 * sensor.
 */
@SuppressWarnings("all")
public final class MqSeriesReceiveEntrypointIntrospectionWrapper {
	/**
	 * Initialised first because LOGGING_PREFIX and utils read from it.
	 */
	private static final Sensor sensor = MqSeriesReceiveEntrypointSensor.get();

	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * Created once during class initialisation and shared by both hooks.
	 */
	private static final MqSeriesReceiveEntrypointIntrospection originalIntrospection = new MqSeriesReceiveEntrypointIntrospection();

	/**
	 * Throwing here means this constructor can never yield an instance.
	 */
	private MqSeriesReceiveEntrypointIntrospectionWrapper() {
		throw new RuntimeException(
				"The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static long OnReceiveEntryPointEnter(long sensors, Object traceTag,
			int serialNo) {
		TraceTag tag = null;
		// Becomes true only after beginIntrospection succeeds, so the finally block never ends
		// introspection that did not begin.
		boolean beganIntrospection = false;
		try {
			// A traceTag that is not a TraceTag fails this cast, and the catch block logs the
			// resulting exception.
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MqSeriesReceiveEntrypointIntrospection.class, "OnReceiveEntryPointEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			// No subpath check here, unlike the put-side entry points.
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			if (!utils.beginIntrospection(tag)) {
				// Removes only this sensor's flag bits and leaves the other bits of sensors as
				// they were.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.OnReceiveEntryPointEnter(tag, serialNo
				);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("MqSeriesReceiveEntrypointIntrospection.OnReceiveEntryPointEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Same failure encoding as the put/get wrappers: sensor flag cleared and bit 62 set.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void OnReceiveEntryPointExit(Object traceTag, int serialNo) {
		// With no sensors word to check, only the null tag, the link insertion area and
		// beginIntrospection gate this hook.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MqSeriesReceiveEntrypointIntrospection.class, "OnReceiveEntryPointExit", tag, serialNo);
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
			originalIntrospection.OnReceiveEntryPointExit(tag, serialNo
				);
			return;
		} catch (Throwable ex) {
			utils.logException("MqSeriesReceiveEntrypointIntrospection.OnReceiveEntryPointExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			// When rethrowIfNecessary does not throw, the exception goes no further than here.
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
