/*
 * Three static entry points forward to one shared DevInternalIntrospection, first tracing the call
 * when the sensor's debug mode is on. MethodEnter and DoNothing take no trace tag and skip every
 * gate check. StartPathThenThrowNPE passes its tag through a fixed chain of gates: null tag,
 * sensor flag, link insertion area, then beginIntrospection. Only after all of them does it call
 * through and fold the result into the sensors bitmask. For all three, any Throwable is logged and
 * handed to rethrowIfNecessary.
 */
package com.dynatrace.agent.introspection.devinternal;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

@SuppressWarnings("unused")
public final class DevInternalIntrospectionWrapper {

	/**
	 * Throwing here keeps the class usable only through its static methods.
	 */
	private DevInternalIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * sensor must be initialised first, since LOGGING_PREFIX and utils both read it.
	 */
	private static final Sensor sensor = DevInternalSensor.get();

	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	private static final DevInternalIntrospection originalIntrospection = new DevInternalIntrospection();

	@IntrospectionCall
	public static void MethodEnter(long methodHashId) {
		try {
			if (sensor.isDebug()) {
				// No trace tag exists for this call, so the trace is logged without one.
				Logger.traceMethodCall(sensor, DevInternalIntrospection.class, "MethodEnter", null);
			}


			originalIntrospection.MethodEnter(methodHashId);


			return;
		} catch (Throwable ex) {
			utils.logException("DevInternalIntrospection.MethodEnter", null, ex);
			// If rethrowIfNecessary returns, the exception is swallowed and the caller goes on as
			// if the call succeeded.
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	@IntrospectionCall
	public static void DoNothing() {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, DevInternalIntrospection.class, "DoNothing", null);
			}


			originalIntrospection.DoNothing();


			return;
		} catch (Throwable ex) {
			utils.logException("DevInternalIntrospection.DoNothing", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	@IntrospectionCall
	public static long StartPathThenThrowNPE(long sensors, Object traceTag, int serialNo) {
		TraceTag tag = null;
		// Records whether endIntrospection is owed in finally, and is set only after
		// beginIntrospection succeeds.
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, DevInternalIntrospection.class, "StartPathThenThrowNPE", tag, serialNo);
			}

			// Null tag is checked before the sensor flag. Unlike the custom service wrapper, this
			// clears the flag and logs. The later null check can then never be true.
			if (tag == null) {
				utils.logFailedNullCheck("tag");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			// An unset sensor bit returns sensors unchanged, whereas a refused beginIntrospection
			// clears the bit.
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


			IntrospectionResult retVal = originalIntrospection.StartPathThenThrowNPE(tag,serialNo);


			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("DevInternalIntrospection.StartPathThenThrowNPE", tag, ex);
			utils.rethrowIfNecessary(ex);
			// The NullPointerException thrown on purpose ends up here. The flag is cleared and bit
			// 62 is set unless rethrowIfNecessary rethrows.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			// Runs on every exit path, including the exception, so each successful begin gets
			// exactly one end.
			if (beganIntrospection) tag.endIntrospection();
		}
	}
}
