/*
 * Static entry points that the instrumentation calls; each one guards the call and then delegates
 * to one shared KafkaReceiveEntrypointIntrospection instance. Each method runs a chain of checks
 * that return early. The beganIntrospection flag is set only after beginIntrospection succeeds, so
 * the finally block pairs each successful begin with one endIntrospection. Throwables are logged,
 * rethrown only when rethrowIfNecessary does so, and otherwise swallowed. OnReceiveEntryPointEnter
 * returns the sensor flag word. It comes back unchanged when a check merely skips, has this
 * sensor's flag removed on a null record or a failed begin, and also carries FLAG_ABORTED after an
 * exception.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class KafkaReceiveEntrypointIntrospectionWrapper {

	private static final Sensor sensor = KafkaReceiveEntrypointSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	private static final KafkaReceiveEntrypointIntrospection originalIntrospection = new KafkaReceiveEntrypointIntrospection();

	private KafkaReceiveEntrypointIntrospectionWrapper() {
		// Every member is static, so no instance is ever needed.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static long OnReceiveEntryPointEnter(long sensors, Object traceTag, int serialNo, Object consumerRecord) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// The cast sits inside the try so that a wrong argument type is caught and logged like
			// any other failure.
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, KafkaReceiveEntrypointIntrospection.class, "OnReceiveEntryPointEnter", tag, serialNo);
			}

			// Checked before the sensor flag, so a null record removes this sensor's flag from the
			// returned word even when the flag was not set.
			if (consumerRecord == null) {
				utils.logFailedNullCheck("consumerRecord");
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}

			// A null tag leaves the flags untouched, unlike the null record case above.
			if (tag == null) {
				return sensors;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			// A failed begin removes the sensor flag but does not set beganIntrospection, so
			// endIntrospection is not called.
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.OnReceiveEntryPointEnter(tag, serialNo, consumerRecord);

			// The delegate's ON or OFF result is turned into the flag word returned to the caller.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("KafkaReceiveEntrypointIntrospection.OnReceiveEntryPointEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// mark the failure in the returned sensor flags
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			// tag is non-null here, because beganIntrospection is only true after the null check
			// has passed.
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}

	}

	@IntrospectionCall
	public static void OnReceiveEntryPointExit(Object traceTag, int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, KafkaReceiveEntrypointIntrospection.class, "OnReceiveEntryPointExit", tag, serialNo);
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

			originalIntrospection.OnReceiveEntryPointExit(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("KafkaReceiveEntrypointIntrospection.OnReceiveEntryPointExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}

	}

	@IntrospectionCall
	public static void OnReceiveEntryPointCreateAttachment(long sensors, Object traceTag, int serialNo, Object consumerRecord) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, KafkaReceiveEntrypointIntrospection.class, "OnReceiveEntryPointCreateAttachment", tag, serialNo);
			}

			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}

			// Required in addition to the enter checks because the delegate writes the attachment
			// through tag.subPath.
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

			// consumerRecord is not null-checked on this path before it is passed to the
			// reflective reads.
			originalIntrospection.OnReceiveEntryPointCreateAttachment(tag, serialNo, consumerRecord);
		} catch (Throwable ex) {
			utils.logException("KafkaReceiveEntrypointIntrospection.OnReceiveEntryPointCreateAttachment", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}

	}


}
