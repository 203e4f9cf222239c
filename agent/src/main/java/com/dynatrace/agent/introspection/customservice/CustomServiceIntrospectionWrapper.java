/*
 * Static entry points called from instrumented code, which guard and forward to one shared
 * CustomServiceIntrospection instance. Each call casts the trace tag and returns early when the
 * sensor flag is missing from the sensors mask, the tag is null or the link-insertion-area check
 * fails. It then begins introspection on the tag, and if that began, the finally block ends it
 * however the call leaves. ServiceEnter turns the result into an updated sensors mask, while
 * ServiceExit returns nothing. Exceptions are logged and passed to rethrowIfNecessary, which
 * decides whether they propagate.
 */
package com.dynatrace.agent.introspection.customservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

@SuppressWarnings("unused")
public final class CustomServiceIntrospectionWrapper {

	/**
	 * Only static members are used, so creating an instance fails at once.
	 */
	private CustomServiceIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Static fields are initialized in textual order. LOGGING_PREFIX and utils both read sensor,
	 * so sensor must stay declared first or they would see null.
	 */
	private static final Sensor sensor = CustomServiceSensor.get();

	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	private static final CustomServiceIntrospection originalIntrospection = new CustomServiceIntrospection();

	@IntrospectionCall
	public static long ServiceEnter(long sensors, Object traceTag, int serialNo, String serviceId) {
		TraceTag tag = null;
		// Records whether endIntrospection is owed, so the finally block ends only introspection
		// that actually began, including when a later step throws.
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CustomServiceIntrospection.class, "ServiceEnter", tag, serialNo);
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
				// If introspection cannot begin, this sensor's flag is stripped from the returned
				// mask.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;


			IntrospectionResult retVal = originalIntrospection.ServiceEnter(tag,serialNo,serviceId);


			// handleIntrospectionResult maps ON or OFF onto the sensors mask that is handed back
			// to the caller.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("CustomServiceIntrospection.ServiceEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// When the exception is not rethrown, the returned mask loses this sensor's flag and
			// gains FLAG_ABORTED.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	@IntrospectionCall
	public static void ServiceExit(long sensors, Object traceTag, String serviceId) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CustomServiceIntrospection.class, "ServiceExit", tag);
			}

			// Exit runs the same guards as entry but has no mask to return, so each failed guard
			// simply returns.
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) {
				return ;
			}
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;


			originalIntrospection.ServiceExit(tag,serviceId);


			return;
		} catch (Throwable ex) {
			utils.logException("CustomServiceIntrospection.ServiceExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}
}
