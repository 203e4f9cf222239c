/*
 * Each public method is a static entry point that gets a trace tag as a plain Object, casts it,
 * and forwards the call to one shared WebLogicJmsIntrospection only after a fixed chain of checks
 * passes. The chain is: an optional debug trace, the sensor flag check (only in methods that
 * receive flags), a null tag, the link insertion area, and finally beginIntrospection. Methods
 * that return a long give back the sensor flag word, either unchanged, reduced, or built from the
 * introspection result. The void exit methods have no flags, so their failures are only logged.
 * Every path that began introspection ends it in a finally block.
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

/**
 * Static entry points that check flags and the tag, then forward to the WebLogic introspection
 * inside a begin/end introspection pair.
 */
public final class WebLogicJmsIntrospectionWrapper {

	/**
	 * These fields are set once when the class loads and are shared by every call on every thread.
	 */
	private static final Sensor sensor = JmsSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * This one instance serves every call; each call passes in its own tag.
	 */
	private static final WebLogicJmsIntrospection originalIntrospection = new WebLogicJmsIntrospection();

	private WebLogicJmsIntrospectionWrapper() {
		// Only static methods are used; instantiation fails at once.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	@IntrospectionCall
	public static long JmsSessionOnMessage(final long sensors, final Object traceTag, final Object jmsSession) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			// A traceTag that is not a TraceTag throws ClassCastException here, which the
			// Throwable catch below handles like any other failure.
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebLogicJmsIntrospection.class, "JmsSessionOnMessage", tag);
			}

			// The flag check comes before the tag check, so when this sensor's flag is absent the
			// flags come back unchanged even for a null tag.
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}

			if (tag == null) {
				return sensors;
			}

			// Outside the link insertion area the flags are returned unchanged, and introspection
			// is never begun.
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			// When introspection cannot begin, this sensor's flag is removed from the returned
			// flags.
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.JmsSessionOnMessage(tag, jmsSession);

			// The introspection result is merged with the incoming flags to form the value
			// returned to the instrumented code.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (final Throwable ex) {
			utils.logException("WebLogicJmsIntrospection.JmsSessionOnMessage", tag, ex);
			// If this call returns instead of throwing, the aborted flag word below is returned.
			utils.rethrowIfNecessary(ex);
			// On failure this sensor's flag is dropped and the high marker bit is set in the
			// returned flags.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			// endIntrospection runs only if beginIntrospection succeeded, keeping begin and end
			// paired even on early returns.
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	@IntrospectionCall
	public static long ReceiveBodyEnter(final long sensors, final Object traceTag, final int serialNo, final Object argThis) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebLogicJmsIntrospection.class, "ReceiveBodyEnter", tag, serialNo);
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
				// Same chain as JmsSessionOnMessage; only the forwarded arguments differ.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			// serialNo and argThis are forwarded unchanged.
			final IntrospectionResult retVal = originalIntrospection.ReceiveBodyEnter(tag, serialNo, argThis);

			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (final Throwable ex) {
			utils.logException("WebLogicJmsIntrospection.ReceiveBodyEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	@IntrospectionCall
	public static void ReceiveBodyExit(final Object traceTag, final int serialNo, final long methodHashId, final Object argThis) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebLogicJmsIntrospection.class, "ReceiveBodyExit", tag, serialNo);
			}

			if (tag == null) {
				return;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			if (!utils.beginIntrospection(tag)) {
				// A failed begin simply skips the introspection, and no end is called for it.
				return;
			}
			beganIntrospection = true;

			originalIntrospection.ReceiveBodyExit(tag, serialNo, methodHashId, argThis);
		} catch (final Throwable ex) {
			utils.logException("WebLogicJmsIntrospection.ReceiveBodyExit", tag, ex);
			// Exceptions are logged and, unless rethrown here, swallowed so the instrumented
			// method continues.
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	@IntrospectionCall
	public static void ReceiveInternalExit(final Object traceTag, final Object message) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, WebLogicJmsIntrospection.class, "ReceiveInternalExit", tag);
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

			// The message is passed to the introspection exactly as the instrumented code supplied
			// it.
			originalIntrospection.ReceiveInternalExit(tag, message);
		} catch (final Throwable ex) {
			utils.logException("WebLogicJmsIntrospection.ReceiveInternalExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

}
