/*
 * Static entry points forward calls from instrumented MongoDB code to one shared
 * MongoDBIntrospection instance and keep failures in it away from the caller. Most methods that
 * take a trace tag cast the raw object to TraceTag and run it through guards in this order: sensor
 * flag, null tag, sub path, link insertion area, then beginIntrospection. They then call the
 * matching MongoDBIntrospection method and end the introspection in a finally block.
 * entryPrologue, entryEpilogue, exitEpilogue and doLogThrowable leave out the sub path check. The
 * dbColl_* methods, exitPrologue, logThrowable, constructDbCursorState and the string conversions
 * skip these guards and forward raw values. Every entry point catches Throwable, logs it through
 * the shared IntrospectionUtils, and lets rethrowIfNecessary decide whether it propagates;
 * otherwise a fallback value or a plain return follows.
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

/* This file is generated */
public final class MongoDBIntrospectionWrapper {

	/**
	 * The static fields are set in declaration order. LOGGING_PREFIX and utils both read sensor,
	 * so the sensor field has to be declared first.
	 */
	private static final Sensor sensor = MongoDbSensor.get();

	/**
	 * If any of these static initializers throws, class initialization fails. Every later call to
	 * any entry point then fails with NoClassDefFoundError before its try block is reached.
	 */
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	/**
	 * One IntrospectionUtils serves every entry point. All flag checks, begin calls, exception
	 * logging and rethrow decisions go through it, bound to this sensor and its logging prefix.
	 */
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * A single MongoDBIntrospection instance receives the forwarded calls from every wrapper and
	 * every thread, so whatever state it keeps is shared across all of them.
	 */
	private static final MongoDBIntrospection originalIntrospection = new MongoDBIntrospection();

	/**
	 * This class only holds static entry points, so constructing it throws.
	 */
	private MongoDBIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * The wrappers below that call checkSubPathStarted repeat this guard order exactly. Each
	 * failed check returns silently, with nothing forwarded and nothing logged.
	 */
	@IntrospectionCall
	public static void db_all_enter(final long sensors, final Object traceTag, final int serialNo,
			final String methodName, final String dbName, final String userName, final Object command) {
		// Declared outside the try so the catch and finally blocks can see it. It stays null when
		// the cast fails, and logException then receives that null.
		TraceTag tag = null;
		// Each call has its own local, so concurrent calls on different threads track their own
		// begin and end pairing independently.
		boolean beganIntrospection = false;

		try {
			// The cast sits inside the try, so an argument that is not a TraceTag gives a
			// ClassCastException that the catch logs, with tag still null.
			tag = (TraceTag) traceTag;

			// The debug trace comes before the sensor flag check. With debug on, every call is
			// traced, including calls the guards then drop.
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "db_all_enter", tag, serialNo);
			}

			// checkSensorFlag receives the whole sensors bit set. A false result ends the call
			// before any tag-based guard runs.
			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			// The null check follows the sensor flag check, so a call with the flag off returns
			// before the tag is looked at. A null tag is not an error and leaves without logging.
			if (tag == null) {
				return;
			}

			// Each remaining guard takes the tag and returns false to stop. The first false ends
			// the call, so later guards and beginIntrospection are never reached.
			if (!utils.checkSubPathStarted(tag)) {
				return;
			}

			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			// If beginIntrospection itself throws, beganIntrospection is still false. The catch
			// logs the exception and the finally block ends nothing.
			if (!utils.beginIntrospection(tag)) {
				return;
			}
			// This is set only after a successful begin, and the finally block depends on it. If
			// it were set earlier, a refused begin would still call endIntrospection.
			beganIntrospection = true;

			// The cast tag replaces the raw object, and the sensors bits are not passed on because
			// the flag has already been checked here. The remaining arguments are forwarded
			// unchanged.
			originalIntrospection.db_all_enter(tag, serialNo, methodName, dbName, userName, command);
		} catch (final Throwable ex) {
			// The tag logged is whatever the cast produced, so the log entry carries null when the
			// cast itself failed.
			utils.logException("MongoDBIntrospection.db_all_enter", tag, ex);
			// Exceptions from instrumentation are logged and kept away from the instrumented
			// MongoDB call unless rethrowIfNecessary decides to throw. When it does not throw, the
			// wrapper returns normally.
			utils.rethrowIfNecessary(ex);
			// The explicit return lets the void wrapper end normally after logging. The finally
			// block still runs before control leaves the method.
			return;
		} finally {
			// endIntrospection runs only once beginIntrospection has succeeded, so each begin is
			// matched by exactly one end. An early return or a throw before that point leaves the
			// tag untouched.
			if (beganIntrospection) {
				// tag cannot be null here, because beganIntrospection is set only after the null
				// check. This also runs when rethrowIfNecessary throws, since finally covers that
				// path too.
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Same guarded shape as db_all_enter. After the checks pass, only the serial number and user
	 * name travel with the tag.
	 */
	@IntrospectionCall
	public static void db_authenticate_exit(final long sensors, final Object traceTag, final int serialNo,
			final String userName) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "db_authenticate_exit", tag, serialNo);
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

			originalIntrospection.db_authenticate_exit(tag, serialNo, userName);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.db_authenticate_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Passes the command, the returned result, the exception object and isException together. The
	 * wrapper reads none of them, so which one matters is left to MongoDBIntrospection.
	 */
	@IntrospectionCall
	public static void db_command_exit(final long sensors, final Object traceTag, final int serialNo,
			final Object cmd, final Object returnedCommandResultObj, final Object commandResultExceptionObj,
			final boolean isException, final long methodHashId) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "db_command_exit", tag, serialNo);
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

			originalIntrospection.db_command_exit(tag, serialNo, cmd, returnedCommandResultObj,
					commandResultExceptionObj, isException, methodHashId);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.db_command_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * The dbColl_* wrappers skip the tag guards and begin and end bracket. They pass the raw
	 * sensors and tag object through, so any checks happen inside MongoDBIntrospection. That is
	 * also why null is logged in place of a tag.
	 */
	@IntrospectionCall
	public static void dbColl_all_enter(final long sensors, final Object tagO, final int serialNo,
			final String methodName, final String collectionName, final String userName, final String dbName) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_all_enter", null, serialNo);
			}

			// sensors and tagO reach MongoDBIntrospection as received. The guarded wrappers, by
			// contrast, pass only a cast TraceTag.
			originalIntrospection.dbColl_all_enter(sensors, tagO, serialNo, methodName, collectionName, userName,
					dbName);
		} catch (final Throwable ex) {
			// No cast happens in this wrapper, so null is logged as the tag even when tagO held a
			// valid TraceTag.
			utils.logException("MongoDBIntrospection.dbColl_all_enter", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * Same pass-through shape as dbColl_all_enter: trace when debugging, forward everything, and
	 * log with a null tag on failure.
	 */
	@IntrospectionCall
	public static void dbColl_find_exit(final long sensors, final Object tagO, final int serialNo,
			final Object dbCursorStateObj, final Object queryObj, final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_find_exit", null, serialNo);
			}

			originalIntrospection.dbColl_find_exit(sensors, tagO, serialNo, dbCursorStateObj, queryObj, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_find_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * The debug trace and the catch are the only behaviour added here. isException and
	 * returnedDBObject are forwarded without being read.
	 */
	@IntrospectionCall
	public static void dbColl_findOne_exit(final long sensors, final Object tagO, final int serialNo,
			final Object queryObject, final Object idObject, final Object readPrefObj,
			final Object returnedDBObject, final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_findOne_exit", null, serialNo);
			}

			originalIntrospection.dbColl_findOne_exit(sensors, tagO, serialNo, queryObject, idObject, readPrefObj,
					returnedDBObject, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_findOne_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	@IntrospectionCall
	public static void dbColl_distinct_exit(final long sensors, final Object tagO, final int serialNo,
			final String key, final Object queryObj, final Object readPrefObj, final Object returnedList,
			final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_distinct_exit", null, serialNo);
			}

			originalIntrospection.dbColl_distinct_exit(sensors, tagO, serialNo, key, queryObj, readPrefObj,
					returnedList, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_distinct_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * returnedCount is a primitive long passed by value with no range check, so zero or negative
	 * counts reach MongoDBIntrospection as given.
	 */
	@IntrospectionCall
	public static void dbColl_getCount_exit(final long sensors, final Object tagO, final int serialNo,
			final Object queryObj, final Object readPrefObj, final Object countOptionsObj,
			final long returnedCount, final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_getCount_exit", null, serialNo);
			}

			originalIntrospection.dbColl_getCount_exit(sensors, tagO, serialNo, queryObj, readPrefObj, countOptionsObj,
					returnedCount, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_getCount_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	@IntrospectionCall
	public static void dbColl_insert_exit(final long sensors, final Object tagO, final int serialNo,
			final Object insertedObjects, final Object writeConcern, final Object returnedWriteResult,
			final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_insert_exit", null, serialNo);
			}

			originalIntrospection.dbColl_insert_exit(sensors, tagO, serialNo, insertedObjects, writeConcern,
					returnedWriteResult, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_insert_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * upsert and multi are forwarded as plain booleans. Nothing in this wrapper combines or checks
	 * them.
	 */
	@IntrospectionCall
	public static void dbColl_update_exit(final long sensors, final Object tagO, final int serialNo,
			final Object queryObj, final Object modifications, final boolean upsert, final boolean multi,
			final Object writeConcern, final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_update_exit", null, serialNo);
			}

			originalIntrospection.dbColl_update_exit(sensors, tagO, serialNo, queryObj, modifications, upsert, multi,
					writeConcern, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_update_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	@IntrospectionCall
	public static void dbColl_remove_exit(final long sensors, final Object tagO, final int serialNo,
			final Object queryObj, final Object writeConcern, final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_remove_exit", null, serialNo);
			}

			originalIntrospection.dbColl_remove_exit(sensors, tagO, serialNo, queryObj, writeConcern, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_remove_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	@IntrospectionCall
	public static void dbColl_save_exit(final long sensors, final Object tagO, final int serialNo,
			final Object queryObj, final Object writeConcern, final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_save_exit", null, serialNo);
			}

			originalIntrospection.dbColl_save_exit(sensors, tagO, serialNo, queryObj, writeConcern, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_save_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * Forwards the query, the update, upsert and the returned object untouched. An exception from
	 * any of them being inspected downstream is caught and logged here.
	 */
	@IntrospectionCall
	public static void dbColl_findAndModify_exit(final long sensors, final Object tagO, final int serialNo,
			final Object queryObj, final Object update, final boolean upsert, final Object returnedDBObject,
			final boolean isException) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbColl_findAndModify_exit", null, serialNo);
			}

			originalIntrospection.dbColl_findAndModify_exit(sensors, tagO, serialNo, queryObj, update, upsert,
					returnedDBObject, isException);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbColl_findAndModify_exit", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	/**
	 * Guarded like db_all_enter. The cursor state object is forwarded as an opaque Object with no
	 * null check here.
	 */
	@IntrospectionCall
	public static void dbCursor_next_enter(final long sensors, final Object traceTag, final int serialNo,
			final Object dbCursorStateObj) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbCursor_next_enter", tag, serialNo);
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

			originalIntrospection.dbCursor_next_enter(tag, serialNo, dbCursorStateObj);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbCursor_next_enter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Takes no sensors or tag, so no guards and no debug trace run. The introspection is called
	 * directly on every invocation.
	 */
	@IntrospectionCall
	public static Object constructDbCursorState() {
		try {
			final Object retVal = originalIntrospection.constructDbCursorState();
			return retVal;
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.constructDbCursorState", null, ex);
			utils.rethrowIfNecessary(ex);
			// If construction throws and rethrowIfNecessary returns, the caller receives null in
			// place of a cursor state object.
			return null;
		}
	}

	/**
	 * Takes only the tag and serial number, so after the guards the introspection receives no call
	 * data beyond them.
	 */
	@IntrospectionCall
	public static void dbTcpConnector_call_enter(final long sensors, final Object traceTag, final int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbTcpConnector_call_enter", tag, serialNo);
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

			originalIntrospection.dbTcpConnector_call_enter(tag, serialNo);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbTcpConnector_call_enter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * returnedResponseSize is passed through unchecked, so zero or negative values reach
	 * MongoDBIntrospection as given.
	 */
	@IntrospectionCall
	public static void dbTcpConnector_call_exit(final long sensors, final Object traceTag, final int serialNo,
			final Object readPreference, final boolean isException, final int returnedResponseSize,
			final Object returnedFirstObject) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbTcpConnector_call_exit", tag, serialNo);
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

			originalIntrospection.dbTcpConnector_call_exit(tag, serialNo, readPreference, isException,
					returnedResponseSize, returnedFirstObject);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbTcpConnector_call_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Guarded wrapper with no call data beyond the tag and serial number, in the same shape as
	 * dbTcpConnector_call_enter.
	 */
	@IntrospectionCall
	public static void batchCursorNext_enter(final long sensors, final Object traceTag, final int serialNo) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "batchCursorNext_enter", tag, serialNo);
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

			originalIntrospection.batchCursorNext_enter(tag, serialNo);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.batchCursorNext_enter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * The returned list travels as an Object, so its element type and size are not examined in
	 * this wrapper.
	 */
	@IntrospectionCall
	public static void batchCursorNext_exit(final long sensors, final Object traceTag, final int serialNo,
			final Object returnedListObj) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "batchCursorNext_exit", tag, serialNo);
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

			originalIntrospection.batchCursorNext_exit(tag, serialNo, returnedListObj);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.batchCursorNext_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * There is no serialNo parameter, so the debug trace uses the traceMethodCall form without a
	 * serial number.
	 */
	@IntrospectionCall
	public static void writeResult_init_enter(final long sensors, final Object traceTag, final Object commandResult) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "writeResult_init_enter", tag);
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

			originalIntrospection.writeResult_init_enter(tag, commandResult);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.writeResult_init_enter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Guarded like the wrappers above. The address object is forwarded without a null check or
	 * conversion.
	 */
	@IntrospectionCall
	public static void baseClusterWrappedServer_init_enter(final long sensors, final Object traceTag,
			final Object dbAddress) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "baseClusterWrappedServer_init_enter", tag);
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

			originalIntrospection.baseClusterWrappedServer_init_enter(tag, dbAddress);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.baseClusterWrappedServer_init_enter", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Shaped like baseClusterWrappedServer_init_enter, forwarding a server address object with the
	 * cast tag.
	 */
	@IntrospectionCall
	public static void dbPort_go_exit(final long sensors, final Object traceTag, final Object serverAddress) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "dbPort_go_exit", tag);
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

			originalIntrospection.dbPort_go_exit(tag, serverAddress);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.dbPort_go_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Unlike most tag-based wrappers, this does not call checkSubPathStarted, so it also runs
	 * before a sub path has started.
	 */
	@IntrospectionCall
	public static void entryPrologue(final long sensors, final Object traceTag, final int serialNo,
			final String classname, final String methodName, final int mongoDbCallId) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "entryPrologue", tag, serialNo);
			}

			if (!utils.checkSensorFlag(sensors)) {
				return;
			}

			if (tag == null) {
				return;
			}

			// Because the sub path check is absent, this is the only tag guard left before
			// beginIntrospection in this method.
			if (!utils.checkLinkInsertionArea(tag)) {
				return;
			}

			if (!utils.beginIntrospection(tag)) {
				return;
			}
			beganIntrospection = true;

			originalIntrospection.entryPrologue(tag, serialNo, classname, methodName, mongoDbCallId);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.entryPrologue", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Returns a sensor bit set instead of void, so every exit must produce a value. It also skips
	 * checkSubPathStarted, like entryPrologue. The flag-off, null-tag and link-area exits return
	 * the incoming sensors unchanged.
	 */
	@IntrospectionCall
	public static long entryEpilogue(final long sensors, final Object traceTag, final int serialNo,
			final int policy) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "entryEpilogue", tag, serialNo);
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
				// Once the sensor flag checks pass and beginIntrospection refuses, this sensor's
				// flag is removed from the returned bits, while the earlier exits return the flags
				// unchanged. This is unlike the void wrappers, which just return at this point.
				return com.dynatrace.agent.util.FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.entryEpilogue(tag, serialNo, policy);
			// handleIntrospectionResult turns the result into the returned bits, given the
			// original sensors and the constants 0 and false. endIntrospection still runs in
			// finally after this value has been computed.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.entryEpilogue", tag, ex);
			utils.rethrowIfNecessary(ex);
			// The returned value keeps the incoming bits minus this sensor's flag and adds bit 62
			// (0x4000000000000000L). Example: sensors 0x5 with sensor flag 0x4 gives
			// 0x4000000000000001. The caller receives this whenever the introspection throws and
			// rethrowIfNecessary returns normally.
			return com.dynatrace.agent.util.FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Does no cast and runs no guards. The returned long comes straight from
	 * MongoDBIntrospection.exitPrologue, with the raw sensors and tag passed in.
	 */
	@IntrospectionCall
	public static long exitPrologue(final long sensors, final Object tagO, final int serialNo) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "exitPrologue", null, serialNo);
			}

			// Whatever MongoDBIntrospection returns is handed back without any adjustment by
			// handleIntrospectionResult.
			final long retVal = originalIntrospection.exitPrologue(sensors, tagO, serialNo);
			return retVal;
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.exitPrologue", null, ex);
			utils.rethrowIfNecessary(ex);
			// Returning zero here means the caller receives no sensor bits at all.
			return 0;
		}
	}

	/**
	 * Mirrors entryEpilogue: there is no sub path check, the same three exits return the sensors
	 * unchanged, and the same flag removal applies when begin is refused.
	 */
	@IntrospectionCall
	public static long exitEpilogue(final long sensors, final Object traceTag, final int serialNo,
			final String classname, final String methodName, final int mongoDbCallId,
			final boolean hasNodeCreationBeenRequested) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "exitEpilogue", tag, serialNo);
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
				// Example: sensors 0x5 with sensor flag 0x4 gives 0x1 here. No abort flag is
				// added, unlike the value returned from the catch block.
				return com.dynatrace.agent.util.FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
			}
			beganIntrospection = true;

			final IntrospectionResult retVal = originalIntrospection.exitEpilogue(tag, serialNo, classname, methodName,
					mongoDbCallId, hasNodeCreationBeenRequested);
			// Uses the same handleIntrospectionResult arguments as entryEpilogue, so both
			// epilogues turn their results into bits the same way.
			return utils.handleIntrospectionResult(retVal, sensors, 0, false);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.exitEpilogue", tag, ex);
			utils.rethrowIfNecessary(ex);
			// Same fallback value as in entryEpilogue: this sensor's flag is cleared and
			// FLAG_ABORTED is set.
			return com.dynatrace.agent.util.FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Reports a MongoDB throwable by passing the raw sensors, tag, throwable, context text and
	 * object to MongoDBIntrospection.logThrowable without checks. An exception raised while doing
	 * so is logged separately through logException.
	 */
	@IntrospectionCall
	public static void logThrowable(final long sensors, final Object tagO, final Throwable mongoDbThrowable,
			final String contextText, final Object involvedObj) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "logThrowable", null);
			}

			originalIntrospection.logThrowable(sensors, tagO, mongoDbThrowable, contextText, involvedObj);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.logThrowable", null, ex);
			utils.rethrowIfNecessary(ex);
			return;
		}
	}

	public static void doLogThrowable(final long sensors, final Object traceTag, final Throwable mongoDbThrowable,
			final String contextText, final Object involvedObj) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			// Because the sensor flag check runs first, a throwable reported while this sensor's
			// flag is off is dropped without any log entry.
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

			originalIntrospection.doLogThrowable(tag, mongoDbThrowable, contextText, involvedObj);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.doLogThrowable", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * A conversion with no sensors or tag, so it runs on every call regardless of sensor flags.
	 */
	@IntrospectionCall
	public static String serverAddressToString(final Object serverAddressObj) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "serverAddressToString", null);
			}

			// The string is returned exactly as MongoDBIntrospection produced it, including null
			// if that is what it returns.
			final String retVal = originalIntrospection.serverAddressToString(serverAddressObj);
			return retVal;
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.serverAddressToString", null, ex);
			utils.rethrowIfNecessary(ex);
			// When conversion fails without a rethrow, the caller receives null in place of a
			// string.
			return null;
		}
	}

	@IntrospectionCall
	public static String listOfServerAddressToString(final Object serverAddressListObj) {
		try {
			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "listOfServerAddressToString", null);
			}

			// A null list is logged and turned into null here, before MongoDBIntrospection is
			// reached.
			if (serverAddressListObj == null) {
				utils.logFailedNullCheck("serverAddressListObj");
				return null;
			}

			// Only non-null lists reach this call. Any other input type is left to
			// MongoDBIntrospection.
			final String retVal = originalIntrospection.listOfServerAddressToString(serverAddressListObj);
			return retVal;
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.listOfServerAddressToString", null, ex);
			utils.rethrowIfNecessary(ex);
			// A null list and a failed conversion both give null, so the return value alone does
			// not tell the two cases apart.
			return null;
		}
	}

	/**
	 * Guarded setter that forwards an already formatted address string. This class stores nothing
	 * itself.
	 */
	@IntrospectionCall
	public static void setMongoServerAddressString(final long sensors, final Object traceTag,
			final String serverAddress) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "setMongoServerAddressString", tag);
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

			originalIntrospection.setMongoServerAddressString(tag, serverAddress);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.setMongoServerAddressString", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * Takes the address as an Object rather than a string, so any conversion is left to
	 * MongoDBIntrospection.
	 */
	@IntrospectionCall
	public static void setMongoServerAddress(final long sensors, final Object traceTag, final Object serverAddressObj) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "setMongoServerAddress", tag);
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

			originalIntrospection.setMongoServerAddress(tag, serverAddressObj);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.setMongoServerAddress", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

	/**
	 * writeN is forwarded as given, and zero or negative counts are not filtered here.
	 */
	@IntrospectionCall
	public static void setWriteResultN(final long sensors, final Object traceTag, final int writeN) {
		TraceTag tag = null;
		boolean beganIntrospection = false;

		try {
			tag = (TraceTag) traceTag;

			if (sensor.isDebug()) {
				Logger.traceMethodCall(sensor, MongoDBIntrospection.class, "setWriteResultN", tag);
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

			// Like the other guarded setters, the introspection is ended in finally whether this
			// forwarding returns normally or throws.
			originalIntrospection.setWriteResultN(tag, writeN);
		} catch (final Throwable ex) {
			utils.logException("MongoDBIntrospection.setWriteResultN", tag, ex);
			utils.rethrowIfNecessary(ex);
			return;
		} finally {
			if (beganIntrospection) {
				tag.endIntrospection();
			}
		}
	}

}
