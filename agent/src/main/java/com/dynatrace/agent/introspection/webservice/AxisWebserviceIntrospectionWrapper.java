/*
 * Static entry points that guard every call into one shared AxisWebserviceIntrospection instance.
 * Each method casts the incoming trace tag, logs the call when the sensor is in debug mode, and
 * runs precondition checks through IntrospectionUtils. It then calls
 * utils.beginIntrospection(tag), delegates to the same-named introspection method, and calls
 * tag.endIntrospection() in a finally block. Methods returning long hand back a sensor flag mask:
 * the input mask when a check fails, FlagUtil.removeFlags applied with the sensor's flag when
 * introspection cannot begin, handleIntrospectionResult's value on success, and FLAG_ABORTED ORed
 * in after an exception that is not rethrown. Void methods just return on any failed check.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

import java.lang.reflect.Method;

/**
 * Holds no per-call state of its own; everything a call needs travels in its arguments or in the
 * TraceTag, so concurrent calls only share the four static fields below.
 */
public final class AxisWebserviceIntrospectionWrapper {

	/**
	 * Fetched once at class initialization; every method reads its debug switch and its sensor
	 * flag from this instance.
	 */
	private static final Sensor sensor = WebServiceSensor.get();
	/**
	 * Captured once at class initialization and handed to the utils instance below.
	 */
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	/**
	 * Bound to this sensor and prefix; it performs every precondition check, result translation,
	 * exception log and rethrow decision in this class.
	 */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * Single instance shared by every method and every thread that reaches these entry points;
	 * each delegated call receives the tag, so per-call state lives there rather than here.
	 */
	private static final AxisWebserviceIntrospection originalIntrospection = new AxisWebserviceIntrospection();

	/**
	 * Throwing here stops instantiation even through reflection, since every entry point is
	 * static.
	 */
	private AxisWebserviceIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Returns the flag mask the caller continues with; the four outcomes are the ones listed at
	 * the top of the file, chosen in the order sensor flag, null tag, link insertion area, begin,
	 * delegate.
	 */
	@IntrospectionCall
	public static long ClientNodeEnter(long sensors, Object traceTag, int serialNo, Object messageContext) {
		// Becomes true only after beginIntrospection succeeds, so the finally block ends
		// introspection only when it was begun; early returns before that point leave the tag
		// untouched.
		boolean canReset = false;
		// Declared outside the try so the catch block can pass it to logException; it stays null
		// if the cast below throws.
		TraceTag tag = null;
		try {
			// A null argument casts to null without error; an object of another type throws
			// ClassCastException, which the catch block handles with tag still null.
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"ClientNodeEnter", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				// Without the sensor flag the mask goes back as received, and no introspection
				// state is touched.
				return sensors;
			}
			// A null tag also returns the mask unchanged; it must be checked before
			// checkLinkInsertionArea, which receives the tag.
			if (tag == null) {
				return sensors;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				// Begin failed, so canReset stays false and endIntrospection is skipped; the
				// sensor's flag is removed from the returned mask via FlagUtil.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			// Set before the delegated call so that even if that call throws, the finally block
			// still ends the introspection that was begun.
			canReset = true;

			//perform monitoring with Introspection
			IntrospectionResult retVal = originalIntrospection.ClientNodeEnter(sensors, tag, serialNo, messageContext);
			// Every Enter method in this class passes the same constants 0L and false here; only
			// the result and the input mask vary.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			// The qualified name identifies which entry point failed; tag may be null here if the
			// cast failed.
			utils.logException("AxisWebserviceIntrospection.ClientNodeEnter", tag, ex);
			// If this call throws, the return below is never reached and the finally block still
			// runs.
			utils.rethrowIfNecessary(ex);
			// Reached only when the exception was swallowed; the sensor's flag is removed and
			// FLAG_ABORTED is ORed on top of the result.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			// Runs on every exit path, including the early returns, which is why the boolean guard
			// is needed instead of calling endIntrospection unconditionally.
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Unlike the Enter methods, this one skips the sensor flag check, so it proceeds whatever bits
	 * the mask carries as long as the tag is present and in the link insertion area.
	 */
	@IntrospectionCall
	public static void ClientNodeExit(long sensors, Object traceTag, int serialNo, Object messageContext) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"ClientNodeExit", tag, serialNo);
			}

			//check global preconditions
			if (tag == null) {
				// A null tag returns before checkLinkInsertionArea, which receives the tag.
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				// Nothing was begun, so canReset stays false and the finally block does nothing.
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.ClientNodeExit(sensors, tag, serialNo, messageContext);
		} catch (Throwable ex) {
			// Void methods have no mask to mark as aborted, so a swallowed exception just ends the
			// call after logging.
			utils.logException("AxisWebserviceIntrospection.ClientNodeExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same flag-returning pattern as ClientNodeEnter, with the request object forwarded as the
	 * extra argument.
	 */
	@IntrospectionCall
	public static long SynapseProcessEntityEnclosingRequestEnter(long sensors, Object traceTag, int serialNo,
			Object request) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"SynapseProcessEntityEnclosingRequestEnter", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				// Begin failed; the sensor's flag is removed from the returned mask and no
				// endIntrospection follows.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			canReset = true;

			//perform monitoring with Introspection
			IntrospectionResult retVal = originalIntrospection.SynapseProcessEntityEnclosingRequestEnter(sensors, tag,
					serialNo, request);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.SynapseProcessEntityEnclosingRequestEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Swallowed exception: the sensor's flag is removed and FLAG_ABORTED is added.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Adds a checkSubPathStarted gate between the null check and the link area check, so nothing
	 * is delegated unless the tag reports a started sub path.
	 */
	@IntrospectionCall
	public static void SynapseProcessEntityEnclosingRequestExit(long sensors, Object traceTag, int serialNo,
			Object messageContext) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"SynapseProcessEntityEnclosingRequestExit", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			// Placed after the null check because it dereferences the tag through utils.
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.SynapseProcessEntityEnclosingRequestExit(sensors, tag, serialNo, messageContext);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.SynapseProcessEntityEnclosingRequestExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * No serialNo is received, so the debug trace logs only the tag.
	 */
	@IntrospectionCall
	public static void SynapsePassThroughHttpSender(long sensors, Object traceTag, Object messageContext) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"SynapsePassThroughHttpSender", tag);
			}

			//check global preconditions
			if (messageContext == null) {
				// Checked first of all, so a null message context is logged even when the sensor
				// flag is absent or the tag is null; the delegate never sees a null context.
				utils.logFailedNullCheck("messageContext");
				return;
			}
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			// Same sub path gate as the other Exit-style methods, after the null tag check.
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.SynapsePassThroughHttpSender(sensors, tag, messageContext);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.SynapsePassThroughHttpSender", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Carries both message context and response through to the delegate; unlike the Synapse exit
	 * and sender methods it has no sub path check.
	 */
	@IntrospectionCall
	public static void SynapseClientWorkerInit(long sensors, Object traceTag, Object messageContext, Object response) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"SynapseClientWorkerInit", tag);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.SynapseClientWorkerInit(sensors, tag, messageContext, response);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.SynapseClientWorkerInit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Flag-returning pattern with the response object forwarded; the order of checks matches
	 * ClientNodeEnter.
	 */
	@IntrospectionCall
	public static long SynapseClientWorkerRunEnter(long sensors, Object traceTag, int serialNo, Object response) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"SynapseClientWorkerRunEnter", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				// Begin failed; the sensor's flag is removed from the mask returned to the caller.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			canReset = true;

			//perform monitoring with Introspection
			IntrospectionResult retVal = originalIntrospection.SynapseClientWorkerRunEnter(sensors, tag, serialNo,
					response);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.SynapseClientWorkerRunEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Swallowed exception marks the mask with FLAG_ABORTED after removing the sensor's
			// flag.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Requires a started sub path in addition to the sensor flag, tag and link insertion area
	 * before the HTTP method object is handed to the delegate.
	 */
	@IntrospectionCall
	public static void ClientInsertLink(long sensors, Object traceTag, Object httpMethod) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"ClientInsertLink", tag);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			// Checked after the null tag check so the tag is known to be present.
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.ClientInsertLink(sensors, tag, httpMethod);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.ClientInsertLink", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Flag-returning entry with no extra object argument; only the mask, tag and serial number
	 * reach the delegate.
	 */
	@IntrospectionCall
	public static long ReceiverEnter(long sensors, Object traceTag, int serialNo) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"ReceiverEnter", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				// Begin failed; the sensor's flag is removed from the returned mask.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			canReset = true;

			//perform monitoring with Introspection
			IntrospectionResult retVal = originalIntrospection.ReceiverEnter(sensors, tag, serialNo);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.ReceiverEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Swallowed exception: the sensor's flag is removed and FLAG_ABORTED is set.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Counterpart to ReceiverEnter, but void, so no mask reports success or failure back to the
	 * caller.
	 */
	@IntrospectionCall
	public static void ReceiverExit(long sensors, Object traceTag, int serialNo) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"ReceiverExit", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.ReceiverExit(sensors, tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.ReceiverExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Passes retVal0 and the message context through unchanged, and only after the sub path check
	 * passes.
	 */
	@IntrospectionCall
	public static void ServerCaptureInfo(long sensors, Object traceTag, int serialNo, Object retVal0,
			Object messageContext) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"ServerCaptureInfo", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			// Placed after the null check since the tag is dereferenced through utils.
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.ServerCaptureInfo(sensors, tag, serialNo, retVal0, messageContext);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.ServerCaptureInfo", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Void despite the Enter name, so no flag mask is returned; failures simply return.
	 */
	@IntrospectionCall
	public static void EndpointDispatcherInvokeEnter(long sensors, Object traceTag, Object messageContext) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"EndpointDispatcherInvokeEnter", tag);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.EndpointDispatcherInvokeEnter(sensors, tag, messageContext);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.EndpointDispatcherInvokeEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Takes only the mask and tag; the same four checks guard the delegate call.
	 */
	@IntrospectionCall
	public static void EndpointDispatcherInvokeExit(long sensors, Object traceTag) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"EndpointDispatcherInvokeExit", tag);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.EndpointDispatcherInvokeExit(sensors, tag);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.EndpointDispatcherInvokeExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Returns a flag mask like the other long-returning entry points; the reflected Method is
	 * forwarded to the delegate as received.
	 */
	@IntrospectionCall
	public static long JavaDispatcherInvokeTargetOperationEnter(long sensors, Object traceTag, int serialNo,
			Method method) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"JavaDispatcherInvokeTargetOperationEnter", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}
			if (tag == null) {
				return sensors;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				// Begin failed; the sensor's flag is removed from the returned mask.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			canReset = true;

			//perform monitoring with Introspection
			IntrospectionResult retVal = originalIntrospection.JavaDispatcherInvokeTargetOperationEnter(sensors, tag,
					serialNo, method);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.JavaDispatcherInvokeTargetOperationEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Swallowed exception: the sensor's flag is removed and FLAG_ABORTED is added.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Void counterpart of the Enter method above, guarded by the sensor flag, tag and link
	 * insertion area checks.
	 */
	@IntrospectionCall
	public static void JavaDispatcherInvokeTargetOperationExit(long sensors, Object traceTag, int serialNo) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"JavaDispatcherInvokeTargetOperationExit", tag, serialNo);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.JavaDispatcherInvokeTargetOperationExit(sensors, tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.JavaDispatcherInvokeTargetOperationExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Forwards the worker object as received; void, so failed checks return silently.
	 */
	@IntrospectionCall
	public static void JavaDispatcherAsyncInvocationWorkerCallEnter(long sensors, Object traceTag,
			Object asyncInvocationWorkerThis) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"JavaDispatcherAsyncInvocationWorkerCallEnter", tag);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.JavaDispatcherAsyncInvocationWorkerCallEnter(sensors, tag,
					asyncInvocationWorkerThis);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.JavaDispatcherAsyncInvocationWorkerCallEnter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Like ClientNodeExit, this skips the sensor flag check and runs with only a present tag in
	 * the link insertion area.
	 */
	@IntrospectionCall
	public static void JavaDispatcherAsyncInvocationWorkerCallExit(long sensors, Object traceTag) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"JavaDispatcherAsyncInvocationWorkerCallExit", tag);
			}

			//check global preconditions
			if (tag == null) {
				// A null tag must return before checkLinkInsertionArea, which receives it.
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.JavaDispatcherAsyncInvocationWorkerCallExit(sensors, tag);
		} catch (Throwable ex) {
			utils.logException("AxisWebserviceIntrospection.JavaDispatcherAsyncInvocationWorkerCallExit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Unlike ClientInsertLink, this variant has no sub path check; it proceeds once the sensor
	 * flag, tag and link insertion area checks pass.
	 */
	@IntrospectionCall
	public static void ClientInsertLinkAxis1(long sensors, Object traceTag, Object msgContext) {
		boolean canReset = false;
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				// log entry
				Logger.traceMethodCall(sensor, AxisWebserviceIntrospection.class,
						"ClientInsertLinkAxis1", tag);
			}

			//check global preconditions
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}
			if (tag == null) {
				return;
			}
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			//initialization of Introspection class
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			canReset = true;

			//perform monitoring with Introspection
			originalIntrospection.ClientInsertLinkAxis1(sensors, tag, msgContext);
		} catch (Throwable ex) {
			// Logged under this method's own qualified name so it is not confused with
			// ClientInsertLink.
			utils.logException("AxisWebserviceIntrospection.ClientInsertLinkAxis1", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (canReset) {
				//reset Introspection
				tag.endIntrospection();
			}
		}
	}

}
