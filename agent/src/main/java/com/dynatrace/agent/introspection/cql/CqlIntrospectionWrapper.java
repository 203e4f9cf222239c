/*
 * Static entry points that guard every call into one shared CqlIntrospection instance. Each method
 * casts the incoming tag to TraceTag and writes a debug trace when enabled. Methods taking a
 * sensors bitmask then run checkSensorFlag, the null-tag test, checkSubPathStarted,
 * checkLinkInsertionArea and beginIntrospection in that order before delegating, and a successful
 * beginIntrospection is paired with tag.endIntrospection in finally. The long-returning methods
 * hand back a sensors value: unchanged on an early check failure, with the sensor flag removed on
 * a refused begin, with FLAG_ABORTED added on a swallowed exception, or as derived by
 * handleIntrospectionResult. Exit methods only test for a null tag, and LogException has no tag at
 * all.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class CqlIntrospectionWrapper {

	/**
	 * Must stay declared first: LOGGING_PREFIX and utils read it in their initializers, and static
	 * initializers run in textual order, so moving it below them would hit a null sensor.
	 */
	private static final Sensor sensor = CqlSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * A single delegate instance is shared by every call on every thread.
	 */
	private static final CqlIntrospection originalIntrospection = new CqlIntrospection();

	/**
	 * Throws so that even a reflective instantiation fails; the class is reached only through its
	 * static methods.
	 */
	private CqlIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Returns the sensors bitmask for the caller: unchanged when a pre-check fails, otherwise
	 * altered by the refused-begin, exception or result handling paths.
	 */
	@IntrospectionCall
	public static long SessionEnter(long sensors, Object traceTag, int serialNo) {

		// Declared outside try so the catch can pass it to logException; it stays null if the cast
		// below throws.
		TraceTag tag = null;
		// Lets finally end only an introspection this call began; early returns before
		// beginIntrospection must not call endIntrospection, and tag may still be null there.
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			// A non-TraceTag argument throws ClassCastException here, which the catch logs with
			// tag still null; a null argument casts to null without error.
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "SessionEnter", tag, serialNo);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return sensors;
			// Must come before the checks below, which each receive tag.
			if (tag == null) return sensors;
			if (!utils.checkSubPathStarted(tag)) return sensors;
			if (!utils.checkLinkInsertionArea(tag)) return sensors;
			// Unlike the earlier checks, which return sensors unchanged, a refused begin returns
			// sensors with this sensor's flag passed to FlagUtil.removeFlags.
			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			// Set only after begin succeeded, so every later exit path, including exceptions, ends
			// this introspection exactly once.
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.SessionEnter(tag, serialNo);
			// The result is computed inside try, so it is fixed before finally calls
			// endIntrospection.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.SessionEnter", tag, ex);
			// If this returns without throwing, execution continues to the aborted return below;
			// finally still runs either way.
			utils.rethrowIfNecessary(ex);

			// The swallowed-exception path both clears this sensor's flag and ORs in FLAG_ABORTED,
			// so the caller can tell it apart from a refused begin.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Checks only for a null tag, with no sensor flag or begin/end handling.
	 */
	@IntrospectionCall
	public static void SessionExecuteCommonExit(Object traceTag, int serialNo) {

		TraceTag tag = null;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "SessionExecuteCommonExit", tag, serialNo);
			}

			if (tag == null) return;

			// no introspection running check since this method does not start a new introspection

			originalIntrospection.SessionExecuteCommonExit(tag, serialNo);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.SessionExecuteCommonExit", tag, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	/**
	 * Void variant: a refused begin just returns, since there is no bitmask to adjust.
	 */
	@IntrospectionCall
	public static void SessionExecuteStringBindValuesExit(long sensors, Object traceTag, int serialNo, Object[] bindValuesArg) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "SessionExecuteStringBindValuesExit", tag, serialNo);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			if (!utils.checkSubPathStarted(tag)) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			// beganIntrospection stays false here, so finally skips endIntrospection.
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.SessionExecuteStringBindValuesExit(tag, serialNo, bindValuesArg);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.SessionExecuteStringBindValuesExit", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Same guard chain as the string variant; only the delegate call and its statement argument
	 * differ.
	 */
	@IntrospectionCall
	public static void SessionExecuteStatementBindValuesExit(long sensors, Object traceTag, int serialNo, Object statementArg) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "SessionExecuteStatementBindValuesExit", tag, serialNo);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			if (!utils.checkSubPathStarted(tag)) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.SessionExecuteStatementBindValuesExit(tag, serialNo, statementArg);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.SessionExecuteStatementBindValuesExit", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Has no serialNo, so the debug trace is written without one.
	 */
	@IntrospectionCall
	public static void RequestHandlerInitEnter(long sensors, Object traceTag, Object statement) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "RequestHandlerInitEnter", tag);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			if (!utils.checkSubPathStarted(tag)) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.RequestHandlerInitEnter(tag, statement);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.RequestHandlerInitEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Follows the same bitmask rules as SessionEnter; connection and responseCallback go to the
	 * delegate untouched.
	 */
	@IntrospectionCall
	public static long ConnectionWriteEnter(long sensors, Object traceTag, int serialNo, Object connection, Object responseCallback) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "ConnectionWriteEnter", tag, serialNo);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return sensors;
			if (tag == null) return sensors;
			if (!utils.checkSubPathStarted(tag)) return sensors;
			if (!utils.checkLinkInsertionArea(tag)) return sensors;
			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.ConnectionWriteEnter(tag, serialNo, connection, responseCallback);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.ConnectionWriteEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Runs for any non-null tag, whatever the sensor flags.
	 */
	@IntrospectionCall
	public static void ConnectionWriteExit(Object traceTag, int serialNo) {

		TraceTag tag = null;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "ConnectionWriteExit", tag, serialNo);
			}

			if (tag == null) return;

			// no introspection running check since this method does not start a new introspection

			originalIntrospection.ConnectionWriteExit(tag, serialNo);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.ConnectionWriteExit", tag, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	/**
	 * Has no tag, so no tag-based checks run, and null is passed to the trace and exception
	 * logger.
	 */
	@IntrospectionCall
	public static void LogException(Throwable thrown, String context) {

		try { // auto-generated introspection code

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "LogException", null);
			}

			// no tag given, so no checkSensorFlag or checkSubPathStarted checks

			originalIntrospection.LogException(thrown, context);

		} catch (Throwable ex) {

			// A failure inside the delegate is logged here rather than passed back into
			// LogException.
			utils.logException("CqlIntrospection.LogException", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	/**
	 * The full tag guard chain gates this call, yet the delegate receives only the two statement
	 * objects and no tag.
	 */
	@IntrospectionCall
	public static void BoundStatementInitEnter(long sensors, Object traceTag, Object boundStatementThis, Object preparedStatementArg) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "BoundStatementInitEnter", tag);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			if (!utils.checkSubPathStarted(tag)) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			// The begun introspection is still ended in finally even though the delegate never
			// sees tag.
			originalIntrospection.BoundStatementInitEnter(boundStatementThis, preparedStatementArg);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.BoundStatementInitEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Follows the same bitmask rules as SessionEnter, passing both the batch and the added
	 * statement to the delegate.
	 */
	@IntrospectionCall
	public static long BatchStatementAddEnter(long sensors, Object traceTag, int serialNo, Object thisBatchStatement, Object statementArg) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "BatchStatementAddEnter", tag, serialNo);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return sensors;
			if (tag == null) return sensors;
			if (!utils.checkSubPathStarted(tag)) return sensors;
			if (!utils.checkLinkInsertionArea(tag)) return sensors;
			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.BatchStatementAddEnter(tag, serialNo, thisBatchStatement, statementArg);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.BatchStatementAddEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Follows the same bitmask rules as SessionEnter; isPrepareCall is passed through unchanged.
	 */
	@IntrospectionCall
	public static long SessionExecuteAsyncCommonEnter(long sensors, Object traceTag, int serialNo, boolean isPrepareCall) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "SessionExecuteAsyncCommonEnter", tag, serialNo);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return sensors;
			if (tag == null) return sensors;
			if (!utils.checkSubPathStarted(tag)) return sensors;
			if (!utils.checkLinkInsertionArea(tag)) return sensors;
			if (!utils.beginIntrospection(tag)) return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.SessionExecuteAsyncCommonEnter(tag, serialNo, isPrepareCall);
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.SessionExecuteAsyncCommonEnter", tag, ex);
			utils.rethrowIfNecessary(ex);

			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

	/**
	 * Null-tag check only, like the other exit methods.
	 */
	@IntrospectionCall
	public static void SessionExecuteAsyncCommonExit(Object traceTag, int serialNo) {

		TraceTag tag = null;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "SessionExecuteAsyncCommonExit", tag, serialNo);
			}

			if (tag == null) return;

			// no introspection running check since this method does not start a new introspection

			originalIntrospection.SessionExecuteAsyncCommonExit(tag, serialNo);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.SessionExecuteAsyncCommonExit", tag, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	/**
	 * Void guard chain as in the bind-value exits; a refused begin returns without touching flags.
	 */
	@IntrospectionCall
	public static void SessionExecuteAsyncAddCallback(long sensors, Object traceTag, int serialNo, Object listenableFuture) {

		TraceTag tag = null;
		boolean beganIntrospection = false;

		try { // auto-generated introspection code

			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, CqlIntrospection.class, "SessionExecuteAsyncAddCallback", tag, serialNo);
			}

			// do not run more than one Introspection at the same time on the same thread
			if (!utils.checkSensorFlag(sensors)) return;
			if (tag == null) return;
			if (!utils.checkSubPathStarted(tag)) return;
			if (!utils.checkLinkInsertionArea(tag)) return;
			if (!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;

			originalIntrospection.SessionExecuteAsyncAddCallback(tag, serialNo, listenableFuture);

		} catch (Throwable ex) {

			utils.logException("CqlIntrospection.SessionExecuteAsyncAddCallback", tag, ex);
			utils.rethrowIfNecessary(ex);

		} finally {
			if (beganIntrospection) tag.endIntrospection();
		}
	}

}
