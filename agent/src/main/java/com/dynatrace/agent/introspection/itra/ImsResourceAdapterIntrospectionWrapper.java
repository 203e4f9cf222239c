package com.dynatrace.agent.introspection.itra;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * This class has been automatically generated and should NOT be manually
 * modified!
 * <p>
 * Wrapper for class to be introspected.
 */
public final class ImsResourceAdapterIntrospectionWrapper {

	/**
	 * Static fields initialise in textual order, so the sensor must be fetched before
	 * LOGGING_PREFIX and utils read it.
	 */
	private static final Sensor sensor = ImsResourceAdapterSensor.get();

	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * Instance of the original {@link ImsResourceAdapterIntrospection} class
	 * whose methods this wrapper delegates to.
	 */
	private static final ImsResourceAdapterIntrospection originalIntrospection = new ImsResourceAdapterIntrospection();

	/**
	 * Constructor. Marked private to prevent instantiation.
	 */
	private ImsResourceAdapterIntrospectionWrapper() {
		// Only static wrapper methods are meant to be called; throwing here makes even reflective
		// construction fail loudly.
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Wrapper method for
	 * {@link ImsResourceAdapterIntrospection#BuildUSDSegOnInsertLink(long, TraceTag, int, Object, byte[], int)}
	 * .
	 */
	@IntrospectionCall
	public static void BuildUSDSegOnInsertLink(long sensors, Object traceTag, int serialNo, Object imsAdapter, byte[] currentOtmaMessage, int usdOffset) {

		// ###### DO NOT MODIFY ######

		TraceTag tag = null;
		// Declared outside the try so the finally block can tell whether endIntrospection is owed;
		// it turns true only after beginIntrospection succeeds.
		boolean beganIntrospection = false;
		try {
			// begin generated introspection start code

			// cast traceTag
			tag = (TraceTag) traceTag;

			// Tracing happens before any gate, so debug mode logs every call, including ones later
			// skipped.
			if (sensor.isDebug()) {
				// log method call in debug mode
				Logger.traceMethodCall(sensor, ImsResourceAdapterIntrospection.class, "BuildUSDSegOnInsertLink", tag, serialNo);
			}

			// The checks run cheapest first, and the tag must be non-null before any check that
			// takes it.
			if (!utils.checkSensorFlag(sensors)) {
				// sensor or introspection is disabled, no need to do anything
				return;
			}

			if (tag == null) {
				// protocol requires TraceTag, but it's null, nothing to do
				return;
			}

			if (!utils.checkSubPathStarted(tag)) {
				// the sensors' sub-path has not been started, so introspection is not allowed
				return;
			}

			// Returning here leaves the tag untouched, so the finally block has nothing to end.
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			// A false result means introspection did not start; beganIntrospection stays false, so
			// endIntrospection is not called for it.
			if (!utils.beginIntrospection(tag)) {
				// introspection could not be started, so
				// skip introspection this time
				return;
			}
			// generated introspection start code end

			// IMPORTANT: begin wrapper-specific code
			beganIntrospection = true; // initialized to false outside of try block, used in finally block
			// IMPORTANT: end wrapper-specific code

			// call the actual method for good ol' introspection
			originalIntrospection.BuildUSDSegOnInsertLink(sensors, tag, serialNo, imsAdapter, currentOtmaMessage, usdOffset);

			// intended fall-through into finally block

			// IMPORTANT: begin wrapper-specific code
			// method has no return value, so nothing to log
			// IMPORTANT: end wrapper-specific code
		} catch (Throwable ex) {
			// begin generated introspection exception handling

			// log the exception
			utils.logException("ImsResourceAdapterIntrospection.BuildUSDSegOnInsertLink", tag, ex);

			// rethrow if necessary
			utils.rethrowIfNecessary(ex);

			// generated introspection exception handling end

		} finally {
			// begin generated introspection finish code
			if (beganIntrospection) {
				// Runs on normal return and on any Throwable, so every successful
				// beginIntrospection is paired with exactly one endIntrospection.
				tag.endIntrospection();
			}
			// generated introspection finish code end
		}

	}

	/**
	 * Wrapper method for
	 * {@link ImsResourceAdapterIntrospection#IMSManagedConnectionCallPingEnter(long, TraceTag)}
	 * .
	 */
	@IntrospectionCall
	public static void IMSManagedConnectionCallPingEnter(long sensors, Object traceTag) {

		// ###### DO NOT MODIFY ######

		TraceTag tag = null;
		// Same pairing rule as above: true only once beginIntrospection has succeeded.
		boolean beganIntrospection = false;
		try {
			// begin generated introspection start code

			// cast traceTag
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log method call in debug mode
				Logger.traceMethodCall(sensor, ImsResourceAdapterIntrospection.class, "IMSManagedConnectionCallPingEnter", tag);
			}

			// Unlike the ping exit wrapper, the enter wrapper gates on the sensor flag.
			if (!utils.checkSensorFlag(sensors)) {
				// sensor or introspection is disabled, no need to do anything
				return;
			}

			if (tag == null) {
				// protocol requires TraceTag, but it's null, nothing to do
				return;
			}

			// This wrapper skips the sub-path check that BuildUSDSegOnInsertLink performs.
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			if (!utils.beginIntrospection(tag)) {
				// introspection could not be started, so
				// skip introspection this time
				return;
			}
			// generated introspection start code end

			// IMPORTANT: begin wrapper-specific code
			beganIntrospection = true; // initialized to false outside of try block, used in finally block
			// IMPORTANT: end wrapper-specific code

			// call the actual method for good ol' introspection
			originalIntrospection.IMSManagedConnectionCallPingEnter(sensors, tag);

			// intended fall-through into finally block

			// IMPORTANT: begin wrapper-specific code
			// method has no return value, so nothing to log
			// IMPORTANT: end wrapper-specific code
		} catch (Throwable ex) {
			// begin generated introspection exception handling

			// log the exception
			utils.logException("ImsResourceAdapterIntrospection.IMSManagedConnectionCallPingEnter", tag, ex);

			// rethrow if necessary
			utils.rethrowIfNecessary(ex);

			// generated introspection exception handling end

		} finally {
			// begin generated introspection finish code
			if (beganIntrospection) {
				tag.endIntrospection();
			}
			// generated introspection finish code end
		}

	}

	/**
	 * Wrapper method for
	 * {@link ImsResourceAdapterIntrospection#IMSManagedConnectionCallPingExit(long, TraceTag)}
	 * .
	 */
	@IntrospectionCall
	public static void IMSManagedConnectionCallPingExit(long sensors, Object traceTag) {

		// ###### DO NOT MODIFY ######

		TraceTag tag = null;
		// Same pairing rule as above: true only once beginIntrospection has succeeded.
		boolean beganIntrospection = false;
		try {
			// begin generated introspection start code

			// cast traceTag
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log method call in debug mode
				Logger.traceMethodCall(sensor, ImsResourceAdapterIntrospection.class, "IMSManagedConnectionCallPingExit", tag);
			}

			// This wrapper has no sensor flag check, so it runs whenever a tag is present and the
			// remaining checks pass.
			if (tag == null) {
				// protocol requires TraceTag, but it's null, nothing to do
				return;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			if (!utils.beginIntrospection(tag)) {
				// introspection could not be started, so
				// skip introspection this time
				return;
			}
			// generated introspection start code end

			// IMPORTANT: begin wrapper-specific code
			beganIntrospection = true; // initialized to false outside of try block, used in finally block
			// IMPORTANT: end wrapper-specific code

			// call the actual method for good ol' introspection
			originalIntrospection.IMSManagedConnectionCallPingExit(sensors, tag);

			// intended fall-through into finally block

			// IMPORTANT: begin wrapper-specific code
			// method has no return value, so nothing to log
			// IMPORTANT: end wrapper-specific code
		} catch (Throwable ex) {
			// begin generated introspection exception handling

			// log the exception
			utils.logException("ImsResourceAdapterIntrospection.IMSManagedConnectionCallPingExit", tag, ex);

			// rethrow if necessary
			utils.rethrowIfNecessary(ex);

			// generated introspection exception handling end

		} finally {
			// begin generated introspection finish code
			if (beganIntrospection) {
				tag.endIntrospection();
			}
			// generated introspection finish code end
		}

	}

	/**
	 * Wrapper method for
	 * {@link ImsResourceAdapterIntrospection#InteractionExecuteEnter(long, TraceTag, int, Object, Object)}
	 * .
	 */
	@IntrospectionCall
	public static long InteractionExecuteEnter(long sensors, Object traceTag, int serialNo, Object interactionSpecObject, Object connection) {

		// ###### DO NOT MODIFY ######

		TraceTag tag = null;
		// Same pairing rule as above: true only once beginIntrospection has succeeded.
		boolean beganIntrospection = false;
		try {
			// begin generated introspection start code

			// cast traceTag
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log method call in debug mode
				Logger.traceMethodCall(sensor, ImsResourceAdapterIntrospection.class, "InteractionExecuteEnter", tag, serialNo);
			}

			// Gate failures return the caller's flags unchanged, because the tracepoint protocol
			// needs a long back on every path.
			if (!utils.checkSensorFlag(sensors)) {
				// sensor or introspection is disabled, no need to do anything
				return sensors;
			}

			if (tag == null) {
				// protocol requires TraceTag, but it's null, nothing to do
				return sensors;
			}

			if (!utils.checkSubPathStarted(tag)) {
				// the sensors' sub-path has not been started, so introspection is not allowed
				return sensors;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			// When introspection cannot start, this sensor's flag is cleared from the returned
			// flags.
			if (!utils.beginIntrospection(tag)) {
				// introspection could not be started, so
				// skip introspection this time
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			// generated introspection start code end

			// IMPORTANT: begin wrapper-specific code
			beganIntrospection = true; // initialized to false outside of try block, used in finally block
			// IMPORTANT: end wrapper-specific code

			// call the actual method for good ol' introspection
			IntrospectionResult retVal = originalIntrospection.InteractionExecuteEnter(sensors, tag, serialNo, interactionSpecObject, connection);

			// handle introspection result
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);

		} catch (Throwable ex) {
			// begin generated introspection exception handling

			// log the exception
			utils.logException("ImsResourceAdapterIntrospection.InteractionExecuteEnter", tag, ex);

			// rethrow if necessary
			utils.rethrowIfNecessary(ex);

			// tracepoint protocol requires return value, return default value here
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
			// generated introspection exception handling end

		} finally {
			// begin generated introspection finish code
			if (beganIntrospection) {
				// Runs after the return value has been computed, including the value from the
				// catch block.
				tag.endIntrospection();
			}
			// generated introspection finish code end
		}

	}

}
