/*
 * Every driver hook here gates the call and then hands it to one shared Mongo3AsyncIntrospection
 * instance; on any failed gate, or on a swallowed exception, the driver's own argument (callback
 * or WireOp) comes back unchanged. The gate order is: the sensor flag in the sensors bitmask, a
 * non-null TraceTag, a started sub-path (most hooks), the link insertion area, and finally
 * beginIntrospection. A successful beginIntrospection must be paired with tag.endIntrospection,
 * which the finally blocks do only when that call succeeded. The two flag-returning hooks hand a
 * modified sensors bitmask back to the instrumented code instead of an object.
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
 * Instrumentation Wrapper class for the Async MongoDB 3 driver package.
 */
public final class Mongo3AsyncIntrospectionWrapper {

	/** The MongoDB sensor. */
	private static final Sensor sensor = MongoDbSensor.get();

	/** The prefix to add to all logging messages. */
	private static final String LOGGING_PREFIX = "mongo3Asyn";
	
	/** The introspection utils to use. */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/** The original introspection class. */
	private static final Mongo3AsyncIntrospection originalIntrospection = new Mongo3AsyncIntrospection();

	/**
	 * Forbid creating instances of this class.
	 */
	private Mongo3AsyncIntrospectionWrapper() {
		// this class should never be instantiated
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * MongoCollectionImpl_insertLink
	 *
	 * @param thisMongoCollection the 'this' parameter
	 * @param method the method of this database operation
	 * @param dbName the database
	 * @param collName the collection
	 * @param serverAddress the server address
	 * @param writeConcernObj the write concern
	 * @param requestObj the write requests
	 * @param update the operations
	 * @param requestOptions the request options
	 * @param callback the {@code SingleResultCallback}
	 * @return the return value
	 */
	@IntrospectionCall
	public static Object MongoCollectionImpl_insertLink(long sensors, Object traceTag, Object thisMongoCollection, String method,
			String dbName, String collName, String serverAddress, Object writeConcernObj, Object requestObj,
			Object update, Object requestOptions, Object callback) {
		// Declared outside the try so the catch block can still log it; it stays null if the cast
		// itself throws.
		TraceTag tag = null;
		// Records that beginIntrospection succeeded, so an early return or exception before that
		// point never ends an introspection this call did not start.
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "MongoCollectionImpl_insertLink", tag);
			}

			if (!utils.checkSensorFlag(sensors)) {
				// Returning the driver's own callback lets the operation proceed exactly as if
				// uninstrumented.
				return callback;
			}

			// The null check must come before the utils checks below, which all take the tag.
			if (tag == null) {
				return callback;
			}

			/* regular introspection */
			if (!utils.checkSubPathStarted(tag)) {
				return callback;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return callback;
			}
			

			// beganIntrospection is set only after this succeeds, so a refusal here leaves nothing
			// for the finally block to end.
			if (!utils.beginIntrospection(tag)) {
				return callback;
			}

			beganIntrospection = true;

			// The returned object goes back to the driver in place of its callback.
			Object retVal = originalIntrospection.MongoCollectionImpl_insertLink(tag, thisMongoCollection, method,
					dbName, collName, serverAddress, writeConcernObj, requestObj, update, requestOptions, callback);

			return retVal;
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.MongoCollectionImpl_insertLink", tag, ex);
			// If rethrowIfNecessary does not throw, control leaves the catch and falls through to
			// the final return of the original callback.
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
		return callback;
	}

	/**
	 * MongoCollectionImpl_createWireOp
	 *
	 * @param dbName the database
	 * @param collName the collection
	 * @param serverAddress the server address
	 * @return the return value
	 */
	@IntrospectionCall
	public static WireOp MongoCollectionImpl_createWireOp(String dbName, String collName, String serverAddress) {
		// Unlike the other hooks, this one has no sensor-flag, tag or introspection gates, so it
		// delegates whenever the hook fires.
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "MongoCollectionImpl_createWireOp", null);
			}

			WireOp retVal = originalIntrospection.MongoCollectionImpl_createWireOp(dbName, collName, serverAddress);

			return retVal;
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.MongoCollectionImpl_createWireOp", null, ex);
			utils.rethrowIfNecessary(ex);
		}
		// Reached only when an exception was logged and not rethrown; the driver then gets no
		// WireOp.
		return null;
	}

	/**
	 * MongoIterable_wrapCallback_enter
	 *
	 * @param serial the serial number
	 * @param thisMongoIterable the 'this' parameter
	 * @param methodName the name of the method
	 * @param wireop the WireOp
	 * @param callback the SingleResultCallback
	 * @return the return value
	 */
	@IntrospectionCall
	public static Object MongoIterable_wrapCallback_enter(long sensors, Object traceTag, int serial, Object thisMongoIterable,
			String methodName, WireOp wireop, Object callback, boolean createAsyncLink) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		// Same gate chain as MongoCollectionImpl_insertLink, with the callback as the fallback for
		// every exit.
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "MongoIterable_wrapCallback_enter", tag);
			}

			if (!utils.checkSensorFlag(sensors)) {
				return callback;
			}

			if (tag == null) {
				return callback;
			}
			
			/* regular introspection */
			if (!utils.checkSubPathStarted(tag)) {
				return callback;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return callback;
			}

			if (!utils.beginIntrospection(tag)) {
				return callback;
			}

			beganIntrospection = true;

			// serial, methodName, wireop and createAsyncLink are forwarded untouched.
			Object retVal = originalIntrospection.MongoIterable_wrapCallback_enter(tag, serial, thisMongoIterable, methodName,
					wireop, callback, createAsyncLink);

			return retVal;
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.MongoIterable_wrapCallback_enter", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
		return callback;
	}

	/**
	 * OperationsIterable_shouldWrapCallback
	 *
	 * @return the return value
	 */
	@IntrospectionCall
	public static long OperationsIterable_shouldWrapCallback(long sensors, Object traceTag) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "OperationsIterable_shouldWrapCallback", tag);
			}

			if (!utils.checkSensorFlag(sensors)) {
				// Early gates return the incoming mask unchanged, so the driver's flags stay as
				// they were.
				return sensors;
			}

			if (tag == null) {
				return sensors;
			}
			
			/* regular introspection */
			if (!utils.checkSubPathStarted(tag)) {
				return sensors;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			if (!utils.beginIntrospection(tag)) {
				// Unlike the earlier gates, a refused beginIntrospection strips this sensor's flag
				// from the mask rather than returning it as-is.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.OperationsIterable_shouldWrapCallback(tag);

			// The IntrospectionResult is folded into the incoming sensors mask by
			// handleIntrospectionResult, with 0L and false passed as fixed arguments.
			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.OperationsIterable_shouldWrapCallback", tag, ex);
			utils.rethrowIfNecessary(ex);

			// disable sensor by default
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
					| SensorConstants.FLAG_ABORTED;
		} finally {
			// Runs after the return value above has been computed, so ending the introspection
			// cannot alter it.
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * MongoIterable_wrapCallback_exit
	 *
	 * @param serial the serial number
	 * @param methodName the name of the method
	 */
	@IntrospectionCall
	public static void MongoIterable_wrapCallback_exit(Object traceTag, int serial, String methodName) {
		TraceTag tag = null;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "MongoIterable_wrapCallback_exit", tag);
			}

			// No sensors argument and no begin/end pairing: only a null tag stops the delegation.
			if (tag == null) {
				return;
			}

			/*
			 * needed for instrumentation but not part of regular introspection
			 */
			originalIntrospection.MongoIterable_wrapCallback_exit(tag, serial, methodName);
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.MongoIterable_wrapCallback_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * FindIterable_execute
	 *
	 * @param wireop the current {@code WireOp}
	 * @return the return {@code WireOp}
	 */
	@IntrospectionCall
	public static WireOp FindIterable_execute(long sensors, Object traceTag, WireOp wireop) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "FindIterable_execute", tag);
			}

			if (!utils.checkSensorFlag(sensors)) {
				// Every gate returns the incoming WireOp, so a skipped call leaves the driver's
				// operation untouched.
				return wireop;
			}

			if (tag == null) {
				return wireop;
			}
			
			if (!utils.checkSubPathStarted(tag)) {
				return wireop;
			}
			
			if (!utils.checkLinkInsertionArea(tag)) {
				return wireop;
			}

			if (!utils.beginIntrospection(tag)) {
				return wireop;
			}

			beganIntrospection = true;

			// The WireOp from the introspection replaces the one passed in.
			WireOp retVal = originalIntrospection.FindIterable_execute(tag, wireop);

			return retVal;
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.FindIterable_execute", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
		return wireop;
	}

	/**
	 * storeThreadLocalWopInObject
	 *
	 * @param destination the destination object
	 */
	@IntrospectionCall
	public static void storeThreadLocalWopInObject(long sensors, Object traceTag, Object destination) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "storeThreadLocalWopInObject", tag);
			}

			// Checked before the sensor flag, so a null destination is logged even when this
			// sensor is switched off.
			if (destination == null) {
				utils.logFailedNullCheck("destination");
				return;
			}

			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}
			
			// There is no sub-path check here; only the link insertion area and beginIntrospection
			// gate the store.
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			if (!utils.beginIntrospection(tag)) {
				return;
			}

			beganIntrospection = true;

			originalIntrospection.storeThreadLocalWopInObject(tag, destination);

			return;
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.storeThreadLocalWopInObject", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * loadWopFromObjectToThreadLocal
	 *
	 * @param source the source object
	 */
	@IntrospectionCall
	public static void loadWopFromObjectToThreadLocal(long sensors, Object traceTag, Object source) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "loadWopFromObjectToThreadLocal", tag);
			}

			// Checked first, as in storeThreadLocalWopInObject, so a null source is reported
			// regardless of the sensor flag.
			if (source == null) {
				utils.logFailedNullCheck("source");
				return;
			}
			
			if (!utils.checkSensorFlag(sensors)) {
				return;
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

			// Mirrors storeThreadLocalWopInObject with the object as the source instead of the
			// destination.
			originalIntrospection.loadWopFromObjectToThreadLocal(tag, source);

			return;
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.loadWopFromObjectToThreadLocal", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * AsyncQueryBatchCursor_getMore
	 *
	 * @param callback the callback
	 */
	@IntrospectionCall
	public static void AsyncQueryBatchCursor_getMore(long sensors, Object traceTag, Object callback) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "AsyncQueryBatchCursor_getMore", tag);
			}

			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}

			/* regular introspection */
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

			// The callback is passed through and nothing is returned, so a skipped or failed call
			// leaves the driver's cursor call unaffected.
			originalIntrospection.AsyncQueryBatchCursor_getMore(tag, callback);
			
			return;
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.AsyncQueryBatchCursor_getMore", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * SingleResultCallback_onResult_enter
	 *
	 * @param serial the serial number
	 * @return the return value
	 */
	@IntrospectionCall
	public static long SingleResultCallback_onResult_enter(long sensors, Object traceTag, int serial) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, Mongo3AsyncIntrospection.class, "SingleResultCallback_onResult_enter", tag);
			}

			if (!utils.checkSensorFlag(sensors)) {
				return sensors;
			}

			if (tag == null) {
				return sensors;
			}

			// Like the store and load hooks, this skips the sub-path check, so it can proceed on a
			// tag whose sub-path has not started.
			if (!utils.checkLinkInsertionArea(tag)) {
				return sensors;
			}

			if (!utils.beginIntrospection(tag)) {
				// Same handling as OperationsIterable_shouldWrapCallback: a refused
				// beginIntrospection clears this sensor's flag from the returned mask.
				return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}

			beganIntrospection = true;

			IntrospectionResult retVal = originalIntrospection.SingleResultCallback_onResult_enter(tag, serial);

			return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
		} catch (Throwable ex) {
			utils.logException("Mongo3AsyncIntrospection.SingleResultCallback_onResult_enter", tag, ex);
			utils.rethrowIfNecessary(ex);

			// disable sensor by default
			return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
					| SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
