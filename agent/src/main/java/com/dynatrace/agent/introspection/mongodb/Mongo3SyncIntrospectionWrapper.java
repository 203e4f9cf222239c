/*
 * Routes hooks placed in database driver code to one shared delegate introspection object, running
 * the delegate's matching method only when a call passes a fixed set of guards. Each hook except
 * logThrowable casts its untyped trace tag and then checks four things: the sensor flag in the
 * passed mask, that the tag is non-null, that a sub-path has started, and that the call is in the
 * link insertion area. It then begins introspection on the tag, delegates, and ends introspection
 * in a finally block. Enter hooks return a long flag mask derived from the one passed in, while
 * exit and exception hooks return nothing. Throwables raised inside a hook are logged through the
 * shared utility object and escape only when that object rethrows them.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * This class is called from within instrumented bytecode,
 * <b>it delegates to the corresponding method of the original
 * Introspection class</b>, guarding each call with the sensor flag
 * and trace tag checks.
 */
public final class Mongo3SyncIntrospectionWrapper {

	/**
	 * The one sensor shared by all hooks. Its debug switch gates the trace logging, and its sensor
	 * flag is the bit that enter hooks strip from the mask when they decline or fail.
	 */
	private static final Sensor sensor = MongoDbSensor.get();

	/**
	 * Fixed label handed to IntrospectionUtils together with the sensor when the utility object
	 * below is built.
	 */
	private static final String LOGGING_PREFIX = "mongo3Sync";

	/**
	 * Shared helper holding the guard checks, exception logging and the rethrow decision. Static
	 * initializers run in textual order, so the sensor field above must stay declared before this
	 * line; if the two were swapped, this constructor would receive null.
	 */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * One delegate instance, created when the class is initialized and used by every hook. The
	 * wrapper keeps no per-call state of its own: everything that varies per call travels in the
	 * tag, the mask and the arguments.
	 */
	private static final Mongo3SyncIntrospection originalIntrospection = new Mongo3SyncIntrospection();

	/**
	 * Throwing here makes any instantiation through this constructor fail, even by reflection.
	 * Every member is static, so no instance is ever needed.
	 */
	private Mongo3SyncIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * Unlike every other hook here, this one forwards the raw arguments, including the uncast tag
	 * object and the mask, straight to the delegate without any guards and without a debug trace.
	 * Flag and tag checks for this path are therefore left to the delegate. A failure is logged
	 * with a null tag because no TraceTag is cast in this method.
	 */
	@IntrospectionCall
	public static void logThrowable(final long sensors, final Object tagO, final int serialNo, final Throwable mongoDbThrowable,
			final String contextText, final Object involvedObj) {
	
		try {
			originalIntrospection.logThrowable(sensors, tagO, serialNo, mongoDbThrowable, contextText, involvedObj);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.logThrowable", null, ex);
			// If rethrowIfNecessary returns normally, the throwable is swallowed and the hook
			// returns as if the delegate had finished.
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Same guarded path as the annotated hooks below, but without the debug trace and without the
	 * IntrospectionCall annotation. The delegate receives the cast tag rather than the mask. Each
	 * failed guard returns silently, and the delegate is reached only when all five pass.
	 */
	public static void doLogThrowable(final long sensors, final Object traceTag, final int serialNo, final Throwable mongoDbThrowable,
			final String contextText, final Object involvedObj) {
	
		// Declared outside the try so that the catch and finally blocks can see the tag. It stays
		// null if the cast throws.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// The cast sits inside the try, so a tag object of the wrong type becomes a
			// ClassCastException. That exception is logged with a null tag instead of escaping
			// unlogged.
			tag = (TraceTag) traceTag;
	
			// The cheapest check comes first, and the null check on the tag comes before any guard
			// that receives the tag, so the later utility calls always get a non-null tag.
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
	
			// This is the last guard and the only one whose success creates an obligation: a begun
			// introspection must later be ended on the same tag.
			if (!utils.beginIntrospection(tag)) {
				return;
			}
	
			// Set only after beginIntrospection succeeded. An exception from the cast or an
			// earlier guard therefore never triggers endIntrospection on a tag that was not begun,
			// and the tag is non-null whenever this flag is true.
			beganIntrospection = true;
	
			originalIntrospection.doLogThrowable(tag, serialNo, mongoDbThrowable, contextText, involvedObj);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.doLogThrowable", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			// Runs on normal completion, on early returns after this point and on thrown
			// throwables alike, which keeps begin and end balanced on the tag. With the flag
			// false, nothing is ended.
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook pattern, repeated by every enter hook below. The returned mask depends on how far
	 * the call got. If any of the first four guards fails, the mask comes back unchanged. If
	 * beginIntrospection refuses, this sensor's flag is removed. On success, the mask is derived
	 * from the delegate's result. If a failure is swallowed, the sensor's flag is removed and
	 * FLAG_ABORTED is added.
	 */
	@IntrospectionCall
	public static long InsertProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final String dbName, final String collName, final Object writeConcernObj, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			// The trace runs before any guard. In debug mode, therefore, even calls that are
			// skipped a moment later get logged, with whatever tag (possibly null) and serial
			// number were passed.
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "InsertProtocol_execute_enter", tag, serialNo);
			}
			
			if (!utils.checkSensorFlag(sensors)) {
				// Nothing was started, so the mask is handed back as received and none of its
				// other bits are touched.
				return sensors;
			}
	
			if (tag == null) {
				// A null tag means there is no trace context to record into. The mask is still
				// returned intact, because this hook did not fail.
				return sensors;
			}
	
			if (!utils.checkSubPathStarted(tag)) {
				return sensors;
			}
	
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}
	
			if (!utils.beginIntrospection(tag)) {
				// The sensor passed its own flag check but could not begin introspection. The
				// returned mask no longer carries this sensor's flag, while all other bits pass
				// through untouched.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			final IntrospectionResult retVal = originalIntrospection.InsertProtocol_execute_enter(tag, serialNo, dbName, collName, writeConcernObj, serverAddressObj);
			// handleIntrospectionResult merges the delegate's IntrospectionResult into the
			// incoming mask. The extra arguments 0L and false are the same in every enter hook in
			// this class.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.InsertProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			// Reached only when rethrowIfNecessary returned normally. The result differs from the
			// refused-begin case only by FLAG_ABORTED, which marks a hook that failed rather than
			// one that declined.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook pattern, repeated by every exit hook below. It uses the same five guards as the
	 * enter hooks but returns nothing, so a failed guard simply ends the call. Here only the tag
	 * and serial number reach the delegate.
	 */
	@IntrospectionCall
	public static void InsertProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "InsertProtocol_execute_exit", tag, serialNo);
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
	
			// Reached only when all five guards passed; from here on, the finally block owes an
			// endIntrospection call.
			beganIntrospection = true;
	
			originalIntrospection.InsertProtocol_execute_exit(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.InsertProtocol_execute_exit", tag, ex);
			// No return value is involved: a swallowed failure just ends the hook, and the finally
			// block still closes the introspection if it was begun.
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook pattern, shared by every exception hook below: identical guards to the exit
	 * hook, with only the tag and serial number forwarded. Its body differs from the exit hook
	 * only in which delegate method it calls, so changes to one usually need mirroring in the
	 * other.
	 */
	@IntrospectionCall
	public static void InsertProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "InsertProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.InsertProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.InsertProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook whose parameters start with the update request object, placed before the database
	 * and collection names. The mask rules are the same as for InsertProtocol_execute_enter.
	 */
	@IntrospectionCall
	public static long UpdateProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final Object updateRequests, final String dbName, final String collName, final Object writeConcernObj, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "UpdateProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				// Same refused-begin handling as every enter hook: this sensor's flag is removed
				// from the mask and the rest passes through.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// Arguments reach the delegate in the same order as this hook's parameters. Several of
			// them are typed Object, so a swap between Object parameters would still compile and
			// go unnoticed.
			final IntrospectionResult retVal = originalIntrospection.UpdateProtocol_execute_enter(tag, serialNo, updateRequests, dbName, collName, writeConcernObj, serverAddressObj);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.UpdateProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook with no result data: only the tag and serial number are forwarded.
	 */
	@IntrospectionCall
	public static void UpdateProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "UpdateProtocol_execute_exit", tag, serialNo);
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
	
			originalIntrospection.UpdateProtocol_execute_exit(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.UpdateProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook mirroring UpdateProtocol_execute_exit apart from the delegate method it
	 * calls.
	 */
	@IntrospectionCall
	public static void UpdateProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "UpdateProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.UpdateProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.UpdateProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook taking the delete object first, then the database and collection names, write
	 * concern and server address, all forwarded in that order.
	 */
	@IntrospectionCall
	public static long DeleteProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final Object deletesObject, final String dbName, final String collName, final Object writeConcernObj, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "DeleteProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// The delegate's result, not the flag checks, decides the mask on the success path
			// through handleIntrospectionResult.
			final IntrospectionResult retVal = originalIntrospection.DeleteProtocol_execute_enter(tag, serialNo, deletesObject, dbName, collName, writeConcernObj, serverAddressObj);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.DeleteProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			// The abort mask is built from the incoming mask, so any bits the caller set that are
			// not this sensor's flag survive the failure.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook that forwards only the tag and serial number; no result data from the delete
	 * reaches the delegate here.
	 */
	@IntrospectionCall
	public static void DeleteProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "DeleteProtocol_execute_exit", tag, serialNo);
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
	
			originalIntrospection.DeleteProtocol_execute_exit(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.DeleteProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook mirroring DeleteProtocol_execute_exit.
	 */
	@IntrospectionCall
	public static void DeleteProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "DeleteProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.DeleteProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.DeleteProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook with the same parameter list as InsertProtocol_execute_enter, but it delegates to
	 * the command variant of the delegate method.
	 */
	@IntrospectionCall
	public static long InsertCommandProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final String dbName, final String collName, final Object writeConcernObj, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "InsertCommandProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// A distinct delegate method is called even though the arguments match the
			// InsertProtocol hook, so each hook's calls stay separate in the delegate.
			final IntrospectionResult retVal = originalIntrospection.InsertCommandProtocol_execute_enter(tag, serialNo, dbName, collName, writeConcernObj, serverAddressObj);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.InsertCommandProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Unlike the plain insert exit hook, this one also forwards the inserted count as an int,
	 * passed through unchanged, with zero and negative values included.
	 */
	@IntrospectionCall
	public static void InsertCommandProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo, final int insertedCount) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "InsertCommandProtocol_execute_exit", tag, serialNo);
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
	
			// The count is forwarded only when all guards pass; on any early return it is dropped.
			originalIntrospection.InsertCommandProtocol_execute_exit(tag, serialNo, insertedCount);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.InsertCommandProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook for the insert command path; it carries no count, just the tag and serial
	 * number.
	 */
	@IntrospectionCall
	public static void InsertCommandProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "InsertCommandProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.InsertCommandProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.InsertCommandProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook whose update list comes after the write concern and before the server address.
	 * That order differs from UpdateProtocol_execute_enter, where the requests come first, so the
	 * two cannot share an argument layout.
	 */
	@IntrospectionCall
	public static long UpdateCommandProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final String dbName, final String collName, final Object writeConcernObj, final Object updateListObj, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "UpdateCommandProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// The argument order follows this hook's own parameter list, with the update list in
			// sixth position of the delegate call.
			final IntrospectionResult retVal = originalIntrospection.UpdateCommandProtocol_execute_enter(tag, serialNo, dbName, collName, writeConcernObj, updateListObj, serverAddressObj);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.UpdateCommandProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook forwarding the matched count as an int alongside the tag and serial number.
	 */
	@IntrospectionCall
	public static void UpdateCommandProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo, final int matchedCount) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "UpdateCommandProtocol_execute_exit", tag, serialNo);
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
	
			// The count goes to the delegate as received, with no range check applied here.
			originalIntrospection.UpdateCommandProtocol_execute_exit(tag, serialNo, matchedCount);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.UpdateCommandProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook for the update command path, forwarding only the tag and serial number.
	 */
	@IntrospectionCall
	public static void UpdateCommandProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "UpdateCommandProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.UpdateCommandProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.UpdateCommandProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook whose delete list sits between the write concern and the server address, matching
	 * the layout of UpdateCommandProtocol_execute_enter rather than DeleteProtocol_execute_enter.
	 */
	@IntrospectionCall
	public static long DeleteCommandProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final String dbName, final String collName, final Object writeConcernObj, final Object deleteListObj, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "DeleteCommandProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// Object-typed arguments are forwarded positionally: the delete list is the sixth
			// delegate argument and the server address the seventh.
			final IntrospectionResult retVal = originalIntrospection.DeleteCommandProtocol_execute_enter(tag, serialNo, dbName, collName, writeConcernObj, deleteListObj, serverAddressObj);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.DeleteCommandProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			// Both changes to the mask happen in one expression, so the caller never sees the
			// sensor's flag removed without FLAG_ABORTED also set.
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook forwarding the deleted count as an int with the tag and serial number.
	 */
	@IntrospectionCall
	public static void DeleteCommandProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo, final int deletedCount) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "DeleteCommandProtocol_execute_exit", tag, serialNo);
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
	
			originalIntrospection.DeleteCommandProtocol_execute_exit(tag, serialNo, deletedCount);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.DeleteCommandProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook for the delete command path, with the same body as the other exception hooks
	 * apart from the delegate method.
	 */
	@IntrospectionCall
	public static void DeleteCommandProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "DeleteCommandProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.DeleteCommandProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.DeleteCommandProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook whose query arrives already as a String, next to the database and collection
	 * names and the server address object.
	 */
	@IntrospectionCall
	public static long QueryProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final String dbName, final String collName, final String queryString, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "QueryProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// No conversion happens here: the query string is forwarded as received, null
			// included.
			final IntrospectionResult retVal = originalIntrospection.QueryProtocol_execute_enter(tag, serialNo, dbName, collName, queryString, serverAddressObj);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.QueryProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook forwarding the query results object and the result cursor id as a long.
	 */
	@IntrospectionCall
	public static void QueryProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo, final Object queryResultsObj, final long resultCursorId) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "QueryProtocol_execute_exit", tag, serialNo);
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
	
			// The results object and cursor id are forwarded only after all guards pass, so a
			// skipped call never exposes them to the delegate.
			originalIntrospection.QueryProtocol_execute_exit(tag, serialNo, queryResultsObj, resultCursorId);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.QueryProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook for the query path, forwarding only the tag and serial number.
	 */
	@IntrospectionCall
	public static void QueryProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "QueryProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.QueryProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.QueryProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook that takes the cursor id being continued as a long, between the collection name
	 * and the server address.
	 */
	@IntrospectionCall
	public static long GetMoreProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final String dbName, final String collName, final long entryCursorId, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "GetMoreProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// The entry cursor id is passed as a primitive long, so no null case exists for it.
			final IntrospectionResult retVal = originalIntrospection.GetMoreProtocol_execute_enter(tag, serialNo, dbName, collName, entryCursorId, serverAddressObj);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.GetMoreProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook forwarding the results object, then the entry cursor id, then the result cursor
	 * id. Both ids are longs, so swapping them would compile; their order must match the
	 * delegate's.
	 */
	@IntrospectionCall
	public static void GetMoreProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo, final Object queryResultsObj, final long entryCursorId, final long resultCursorId) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "GetMoreProtocol_execute_exit", tag, serialNo);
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
	
			// The entry id comes before the result id in both this hook's parameters and the
			// delegate call.
			originalIntrospection.GetMoreProtocol_execute_exit(tag, serialNo, queryResultsObj, entryCursorId, resultCursorId);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.GetMoreProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook for the get-more path, forwarding only the tag and serial number.
	 */
	@IntrospectionCall
	public static void GetMoreProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "GetMoreProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.GetMoreProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.GetMoreProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook with the widest argument list in the class: the instrumented object, the command
	 * document, the database name, the command string, the server address and the write concern,
	 * forwarded in that order.
	 */
	@IntrospectionCall
	public static long CommandProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final Object thisValue, final Object commandDoc, final String dbName, final String commandString, final Object serverAddressObj, final Object writeConcern) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "CommandProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// The instrumented object passed as thisValue is forwarded untouched. Only the
			// delegate reads it.
			final IntrospectionResult retVal = originalIntrospection.CommandProtocol_execute_enter(tag, serialNo, thisValue, commandDoc, dbName, commandString, serverAddressObj, writeConcern);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.CommandProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook forwarding the instrumented object, the command document and the returned object.
	 * The enter and exit hooks thus both hand the delegate the same kind of object pair.
	 */
	@IntrospectionCall
	public static void CommandProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo, final Object thisValue, final Object commandDoc, final Object retObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "CommandProtocol_execute_exit", tag, serialNo);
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
	
			// retObj is passed as received, so a null return from the instrumented call reaches
			// the delegate as null.
			originalIntrospection.CommandProtocol_execute_exit(tag, serialNo, thisValue, commandDoc, retObj);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.CommandProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook for the command path, forwarding only the tag and serial number.
	 */
	@IntrospectionCall
	public static void CommandProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "CommandProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.CommandProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.CommandProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Enter hook taking a cursor id list object and the server address, with no database or
	 * collection names.
	 */
	@IntrospectionCall
	public static long KillCursorProtocol_execute_enter(final long sensors, final Object traceTag, final int serialNo, final Object cursorIdListObj, final Object serverAddressObj) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "KillCursorProtocol_execute_enter", tag, serialNo);
			}
			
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
	
			if (!utils.beginIntrospection(tag)) {
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
	
			beganIntrospection = true;
	
			// Only two data arguments follow the tag and serial number in this delegate call.
			final IntrospectionResult retVal = originalIntrospection.KillCursorProtocol_execute_enter(tag, serialNo, cursorIdListObj, serverAddressObj);
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.KillCursorProtocol_execute_enter", tag, ex);
	
			utils.rethrowIfNecessary(ex);
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exit hook for the kill-cursor path, forwarding only the tag and serial number.
	 */
	@IntrospectionCall
	public static void KillCursorProtocol_execute_exit(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "KillCursorProtocol_execute_exit", tag, serialNo);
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
	
			originalIntrospection.KillCursorProtocol_execute_exit(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.KillCursorProtocol_execute_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Exception hook for the kill-cursor path, with the same guard sequence as every other
	 * exception hook.
	 */
	@IntrospectionCall
	public static void KillCursorProtocol_execute_exception(final long sensors, final Object traceTag, final int serialNo) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "KillCursorProtocol_execute_exception", tag, serialNo);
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
	
			originalIntrospection.KillCursorProtocol_execute_exception(tag, serialNo);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.KillCursorProtocol_execute_exception", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Send hook without a serial number. It returns void, so unlike the enter hooks above it
	 * cannot change the mask. It still runs the full guard sequence before calling the delegate
	 * with only the tag.
	 */
	@IntrospectionCall
	public static void InternalStreamConnection_sendMessage_enter(final long sensors, final Object traceTag) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				// Uses the trace overload without a serial number, since this hook receives none.
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "InternalStreamConnection_sendMessage_enter", tag);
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
	
			// The tag is the only argument the delegate receives on this path.
			originalIntrospection.InternalStreamConnection_sendMessage_enter(tag);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.InternalStreamConnection_sendMessage_enter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Receive hook with the same shape as the send hook: no serial number, no return value and
	 * only the tag forwarded.
	 */
	@IntrospectionCall
	public static void InternalStreamConnection_receiveMessage_enter(final long sensors, final Object traceTag) {
	
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;
	
			if (sensor.isDebug()) {
				// Also uses the trace overload without a serial number, and runs before any guard,
				// as in the other hooks.
				Logger.traceMethodCall(sensor, Mongo3SyncIntrospection.class, "InternalStreamConnection_receiveMessage_enter", tag);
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
	
			// Reached only after beginIntrospection succeeded, so the finally block below ends the
			// introspection even if the delegate throws.
			originalIntrospection.InternalStreamConnection_receiveMessage_enter(tag);
		} catch (Throwable ex) {
			utils.logException("Mongo3SyncIntrospection.InternalStreamConnection_receiveMessage_enter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
