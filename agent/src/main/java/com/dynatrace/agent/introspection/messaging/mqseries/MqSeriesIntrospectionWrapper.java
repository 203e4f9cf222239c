/*
 * Guards each MQ introspection hook before it reaches the shared MqSeriesIntrospection instance:
 * each static method casts the raw trace tag, optionally traces the call, runs a chain of
 * early-return checks, claims the tag with beginIntrospection and only then delegates. The finally
 * block pairs endIntrospection with a successful beginIntrospection, so a claimed tag is released
 * on every later path, including exceptions. Enter hooks return the sensor bits either unchanged,
 * with this sensor's flag removed, or as computed from the delegate's result. Exit and link hooks
 * return nothing. Any Throwable is logged and handed to rethrowIfNecessary.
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

@SuppressWarnings("all")
public final class MqSeriesIntrospectionWrapper {
	private static final Sensor sensor = MqSeriesSensor.get();

	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	/**
	 * Every hook shares this sensor singleton, its logging prefix and these utils, all fixed when
	 * the class is initialised.
	 */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * Single delegate instance used by every hook; its methods receive the already-cast TraceTag.
	 */
	private static final MqSeriesIntrospection originalIntrospection = new MqSeriesIntrospection();

	/**
	 * Throws so the class is only used through its static hooks.
	 */
	private MqSeriesIntrospectionWrapper() {
		throw new RuntimeException(
				"The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static long PutEnter(long sensors, Object traceTag, int serialNo,
			Object argThis, Object message) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// A non-TraceTag argument throws ClassCastException here, which the catch block logs
			// while tag is still null.
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MqSeriesIntrospection.class, "PutEnter", tag, serialNo);
			}
			// Checks run in a fixed order, and each failure before beginIntrospection returns the
			// bits untouched, leaving nothing to undo.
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
			// If the tag cannot be claimed, this sensor's flag is cleared from the returned bits
			// rather than passed through unchanged.
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			// Set only after a successful claim so the finally block never ends an introspection
			// that was not begun.
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.PutEnter(tag, serialNo,
				argThis, message);
			// handleIntrospectionResult turns the delegate's IntrospectionResult into the sensor
			// bits returned to the caller.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("MqSeriesIntrospection.PutEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// When the exception is not rethrown, the caller gets the bits without this sensor's
			// flag and with FLAG_ABORTED set.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void PutExit(long sensors, Object traceTag, int serialNo,
			Object message) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MqSeriesIntrospection.class, "PutExit", tag, serialNo);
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
			// Unlike the enter hook, a failed claim here just returns, since there are no bits to
			// report.
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;
			originalIntrospection.PutExit(tag, serialNo,
				message);
			return;
		} catch (Throwable ex) {
			utils.logException("MqSeriesIntrospection.PutExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static long GetEnter(long sensors, Object traceTag, int serialNo,
			Object argThis) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MqSeriesIntrospection.class, "GetEnter", tag, serialNo);
			}
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			// Unlike PutEnter, no subpath-started check is made before the link insertion check.
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;
			IntrospectionResult retVal = originalIntrospection.GetEnter(tag, serialNo,
				argThis);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("MqSeriesIntrospection.GetEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void GetExit(Object traceTag, int serialNo, long methodHashId,
			Object argThis, Object message) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MqSeriesIntrospection.class, "GetExit", tag, serialNo);
			}
			// GetExit takes no sensor bits, so the flag check is skipped and only the null tag,
			// link insertion area and claim are checked; the method hash id is passed straight to
			// the delegate.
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
			originalIntrospection.GetExit(tag, serialNo, methodHashId,
				argThis, message);
			return;
		} catch (Throwable ex) {
			utils.logException("MqSeriesIntrospection.GetExit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	@IntrospectionCall
	public static void MqJmsCustomLink(long sensors, Object traceTag,
			Object mqMessageProducer, Object jmsMessage) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
			if (sensor.isDebug()) {
				// The trace call carries no serial number because this hook receives none.
				Logger.traceMethodCall(sensor, MqSeriesIntrospection.class, "MqJmsCustomLink", tag);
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
			// Producer and JMS message are passed through untouched, after the same check order as
			// PutExit.
			originalIntrospection.MqJmsCustomLink(tag,
				mqMessageProducer, jmsMessage);
			return;
		} catch (Throwable ex) {
			utils.logException("MqSeriesIntrospection.MqJmsCustomLink", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}
}
