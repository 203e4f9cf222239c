/*
 * Each static entry point takes the sensor flags and an untyped trace tag and runs a fixed chain
 * of guards. Only when every guard passes does it forward to one shared
 * MethodServiceCallAttributeIntrospection, bracketed by beginIntrospection and endIntrospection.
 * CheckNodeLimit is the only method that returns a flag word: the shared utils turn the
 * introspection result into new flags, and a failure clears the sensor flag and adds FLAG_ABORTED.
 * The capture methods return nothing, so a failure is logged and then handed to
 * rethrowIfNecessary. All helpers are static fields, set up once from the service call attribute
 * sensor.
 */
package com.dynatrace.agent.introspection.servicecallattributes;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Static entry points that guard each introspection call and never let agent failures leak into
 * the instrumented code unless rethrowIfNecessary decides so.
 */
public final class MethodServiceCallAttributeIntrospectionWrapper {

	/**
	 * Only the static methods are used; construction always throws.
	 */
	private MethodServiceCallAttributeIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Static initialisers run in text order, so this field must stay above LOGGING_PREFIX and
	 * utils, which both read it.
	 */
	private final static Sensor sensor = ServiceCallAttributesSensor.get();

	/**
	 * Reads sensor, which is already set at this point; if this line moved above sensor, the call
	 * would hit a null reference during class initialisation.
	 */
	private final static String LOGGING_PREFIX = sensor.getLoggingPrefix();

	/**
	 * Holds the guard checks, result handling, logging and rethrow policy that every entry point
	 * shares.
	 */
	private final static IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * One instance serves all calls and threads; its only field is a static constant, so no
	 * per-call data is kept on it.
	 */
	private static final MethodServiceCallAttributeIntrospection originalIntrospection = new MethodServiceCallAttributeIntrospection();

	/**
	 * Returns the flags the caller carries on with; the shared utils decide how an ON or OFF
	 * result changes them.
	 */
	@IntrospectionCall
	public static long CheckNodeLimit(long sensors, final Object traceTag) {
		// Declared outside the try so catch and finally can use it; it stays null when the cast
		// fails.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// A non-TraceTag argument throws ClassCastException, which the catch block handles
			// like any other failure.
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MethodServiceCallAttributeIntrospection.class, "CheckNodeLimit", tag);
			}
			// Guards run in order: sensor flag, tag present, subpath started, link area, then
			// introspection begin. Each failed guard returns the flags unchanged, except the last,
			// which clears this sensor's flag.
			if (!utils.checkSensorFlag(sensors)) { return sensors; }
			if (tag == null) { return sensors; }
			if (!utils.checkSubPathStarted(tag)) { return sensors; }
			if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
			if (!utils.beginIntrospection(tag)) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
			// Set only after beginIntrospection succeeded, so endIntrospection runs exactly once
			// and only for a started introspection.
			beganIntrospection = true;
			final IntrospectionResult retVal = originalIntrospection.CheckNodeLimit(tag);
			return utils.handleIntrospectionResult(retVal, sensors, 2L, false);
		} catch (final Throwable ex) {
			// The exception is logged before the rethrow decision, so it is recorded even when it
			// then propagates.
			utils.logException("MethodServiceCallAttributeIntrospection.CheckNodeLimit", tag, ex);
			utils.rethrowIfNecessary(ex);
			// On failure the sensor flag is cleared and the top bit below the sign is added to the
			// returned flags.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			// Always runs, on normal return and on exception, so the introspection is never left
			// open.
			if (beganIntrospection) {
				// tag is non-null here, because beganIntrospection is set only after the cast and
				// the null check have passed.
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Uses the same guard chain as CheckNodeLimit but has no flags to return, so every failed
	 * guard ends the call with no effect.
	 */
	@IntrospectionCall
	public static void CaptureBoolean(long sensors, final Object traceTag,
	final java.lang.String attributeId, final java.lang.Boolean attributeValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MethodServiceCallAttributeIntrospection.class, "CaptureBoolean", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return ; }
			if (tag == null) { return ; }
			if (!utils.checkSubPathStarted(tag)) { return ; }
			if (!utils.checkLinkInsertionArea(tag)) { return ; }
			// Here a refused begin just returns, since there are no flags to give back.
			if (!utils.beginIntrospection(tag)) { return ; }
			beganIntrospection = true;
			// A null Boolean is passed on unchanged; Scav.newBoolean decides how it is stored.
			originalIntrospection.CaptureBoolean(tag, attributeId, attributeValue);
		} catch (final Throwable ex) {
			utils.logException("MethodServiceCallAttributeIntrospection.CaptureBoolean", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Follows the same guard and begin/end bracket; the Character value is forwarded without
	 * checks.
	 */
	@IntrospectionCall
	public static void CaptureChar(long sensors, final Object traceTag,
	final java.lang.String attributeId, final java.lang.Character attributeValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MethodServiceCallAttributeIntrospection.class, "CaptureChar", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return ; }
			if (tag == null) { return ; }
			if (!utils.checkSubPathStarted(tag)) { return ; }
			if (!utils.checkLinkInsertionArea(tag)) { return ; }
			if (!utils.beginIntrospection(tag)) { return ; }
			beganIntrospection = true;
			originalIntrospection.CaptureChar(tag, attributeId, attributeValue);
		} catch (final Throwable ex) {
			utils.logException("MethodServiceCallAttributeIntrospection.CaptureChar", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Accepts any Number; the introspection passes it unchanged to Scav.newIntegerNumber.
	 */
	@IntrospectionCall
	public static void CaptureIntegerNumber(long sensors, final Object traceTag,
	final java.lang.String attributeId, final java.lang.Number attributeValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MethodServiceCallAttributeIntrospection.class, "CaptureIntegerNumber", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return ; }
			if (tag == null) { return ; }
			if (!utils.checkSubPathStarted(tag)) { return ; }
			if (!utils.checkLinkInsertionArea(tag)) { return ; }
			if (!utils.beginIntrospection(tag)) { return ; }
			beganIntrospection = true;
			originalIntrospection.CaptureIntegerNumber(tag, attributeId, attributeValue);
		} catch (final Throwable ex) {
			utils.logException("MethodServiceCallAttributeIntrospection.CaptureIntegerNumber", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * A value that is neither a Double nor a Float still passes every guard and begins an
	 * introspection, even though nothing is captured; the finally block still closes it.
	 */
	@IntrospectionCall
	public static void CaptureFloatingNumber(long sensors, final Object traceTag,
	final java.lang.String attributeId, final java.lang.Number attributeValue) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MethodServiceCallAttributeIntrospection.class, "CaptureFloatingNumber", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return ; }
			if (tag == null) { return ; }
			if (!utils.checkSubPathStarted(tag)) { return ; }
			if (!utils.checkLinkInsertionArea(tag)) { return ; }
			if (!utils.beginIntrospection(tag)) { return ; }
			beganIntrospection = true;
			originalIntrospection.CaptureFloatingNumber(tag, attributeId, attributeValue);
		} catch (final Throwable ex) {
			utils.logException("MethodServiceCallAttributeIntrospection.CaptureFloatingNumber", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * The three expression arguments are only forwarded; the introspection reads closingExpression
	 * only for the extract-between transformation.
	 */
	@IntrospectionCall
	public static void CaptureString(long sensors, final Object traceTag,
	final java.lang.String attributeId,
	final java.lang.String attributeValue,
	final int expressionTransformationType,
	final java.lang.String expression,
	final java.lang.String closingExpression) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MethodServiceCallAttributeIntrospection.class, "CaptureString", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return ; }
			if (tag == null) { return ; }
			if (!utils.checkSubPathStarted(tag)) { return ; }
			if (!utils.checkLinkInsertionArea(tag)) { return ; }
			if (!utils.beginIntrospection(tag)) { return ; }
			beganIntrospection = true;
			originalIntrospection.CaptureString(tag, attributeId, attributeValue, expressionTransformationType, expression, closingExpression);
		} catch (final Throwable ex) {
			utils.logException("MethodServiceCallAttributeIntrospection.CaptureString", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * The introspection may run a reflective deep accessor and the value's toString; it turns
	 * Exceptions from those into a captured string instead of letting them reach this catch.
	 */
	@IntrospectionCall
	public static void CaptureObject(long sensors, final Object traceTag,
	final java.lang.String attributeId,
	final java.lang.Object attributeValue,
	final java.lang.String deepObjectAccessor,
	final int expressionTransformationType,
	final java.lang.String expression,
	final java.lang.String closingExpression) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MethodServiceCallAttributeIntrospection.class, "CaptureObject", tag);
			}
			if (!utils.checkSensorFlag(sensors)) { return ; }
			if (tag == null) { return ; }
			if (!utils.checkSubPathStarted(tag)) { return ; }
			if (!utils.checkLinkInsertionArea(tag)) { return ; }
			if (!utils.beginIntrospection(tag)) { return ; }
			beganIntrospection = true;
			originalIntrospection.CaptureObject(tag, attributeId, attributeValue, deepObjectAccessor, expressionTransformationType, expression, closingExpression);
		} catch (final Throwable ex) {
			utils.logException("MethodServiceCallAttributeIntrospection.CaptureObject", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				// Runs whether the capture returned normally or threw, so an introspection that
				// was begun is always ended.
				tag.endIntrospection();
			}
		}
	}

}
