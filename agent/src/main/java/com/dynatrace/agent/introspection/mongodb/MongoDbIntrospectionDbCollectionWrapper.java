/*
 * Static entry points that receive the raw hook arguments (sensor bits, trace tag as Object,
 * serial number and call data), decide whether to record the call, and forward to one shared
 * MongoDbIntrospectionDbCollection with the tag cast to TraceTag. Every method runs the same
 * sequence: cast the tag, check the sensor flag, reject a null tag, check that a sub path has
 * started, check the link insertion area, then begin introspection. Any failing step returns
 * without recording. A beganIntrospection flag lets finally call endIntrospection only after
 * beginIntrospection succeeded. Any Throwable is logged under the method's name and then passed to
 * rethrowIfNecessary.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class MongoDbIntrospectionDbCollectionWrapper {
	/**
	 * The sensor must be initialised first, because the logging prefix and the IntrospectionUtils
	 * below are both built from it during class loading.
	 */
	private static final Sensor sensor = MongoDbSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
	/**
	 * A single instance serves every wrapper method; it declares no fields of its own.
	 */
	private static final MongoDbIntrospectionDbCollection originalIntrospection = new MongoDbIntrospectionDbCollection();
	
	/**
	 * Throws so that the class is used only through its static methods.
	 */
	private MongoDbIntrospectionDbCollectionWrapper() {
		throw new RuntimeException(
			"The constructor of generated Introspection Wrapper classes should never be called.");
	}
	
	
	/**
	 * Forwards the enter hook's method, collection, user and database names unchanged.
	 */
	public static void dbColl_all_enter(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final String mongoDbMethodName,
		final String collectionName,
		final String userName,
		final String dbName) {
		// Starts as null so the catch block can still log if the cast below fails.
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			// The cast runs inside try, so an argument of the wrong type ends in the catch block.
			tag = (TraceTag)traceTag;
			// The sensor flag is checked before the tag's null check.
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			// beganIntrospection is set right after beginIntrospection succeeds, so finally
			// reaches endIntrospection even if the forwarded call throws.
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_all_enter(tag, serialNo, mongoDbMethodName, collectionName, userName, dbName);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_all_enter", tag, ex);
			// rethrowIfNecessary decides whether ex propagates to the instrumented code; if it
			// does not, the hook returns normally.
			utils.rethrowIfNecessary(ex);
		} finally {
			// Because of the flag, endIntrospection is skipped when an early check returned or the
			// cast failed, so tag is never dereferenced while still null.
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Passes the cursor state object through as Object; it is cast to DbCursorState only in the
	 * forwarded method.
	 */
	public static void dbColl_find_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final Object dbCursorStateObj,
		final Object queryObj,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_find_exit(tag, serialNo, dbCursorStateObj, queryObj, isException);
 
		} catch(Throwable ex) {
			// The label given to logException names the forwarded method and has to be kept in
			// step if that method is renamed.
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_find_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Forwards the query, id, read preference and returned document; the id decides what query
	 * text is recorded.
	 */
	public static void dbColl_findOne_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final Object queryObject,
		final Object idObject,
		final Object readPrefObj,
		final Object returnedDBObject,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_findOne_exit(tag, serialNo, queryObject, idObject, readPrefObj, returnedDBObject, isException);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_findOne_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Forwards the distinct key together with the query, read preference and returned list.
	 */
	public static void dbColl_distinct_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final String key,
		final Object queryObj,
		final Object readPrefObj,
		final Object returnedList,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_distinct_exit(tag, serialNo, key, queryObj, readPrefObj, returnedList, isException);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_distinct_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Forwards both the read preference argument and the count options, because the read
	 * preference may be taken from the options instead. The count stays a primitive long until it
	 * reaches the state.
	 */
	public static void dbColl_getCount_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final Object queryObj,
		final Object readPrefObjArg,
		final Object countOptionsObj,
		final long returnedCount,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_getCount_exit(tag, serialNo, queryObj, readPrefObjArg, countOptionsObj, returnedCount, isException);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_getCount_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Forwards the inserted objects, write concern and write result in the order of the target
	 * method's signature.
	 */
	public static void dbColl_insert_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final Object insertedObjects,
		final Object writeConcern,
		final Object returnedWriteResult,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_insert_exit(tag, serialNo, insertedObjects, writeConcern, returnedWriteResult, isException);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_insert_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Forwards the upsert and multi flags as primitives alongside the query, modifications and
	 * write concern.
	 */
	public static void dbColl_update_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final Object queryObj,
		final Object modifications,
		final boolean upsert,
		final boolean multi,
		final Object writeConcern,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_update_exit(tag, serialNo, queryObj, modifications, upsert, multi, writeConcern, isException);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_update_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Forwards the remove call's query, write concern and exception flag.
	 */
	public static void dbColl_remove_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final Object queryObj,
		final Object writeConcern,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_remove_exit(tag, serialNo, queryObj, writeConcern, isException);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_remove_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Forwards the save call's query, write concern and exception flag.
	 */
	public static void dbColl_save_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final Object queryObj,
		final Object writeConcern,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_save_exit(tag, serialNo, queryObj, writeConcern, isException);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_save_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

	/**
	 * Forwards the query, update, upsert flag and returned document for findAndModify.
	 */
	public static void dbColl_findAndModify_exit(
		final long sensors,
		final Object traceTag,
		final int serialNo, 
		final Object queryObj,
		final Object update,
		final boolean upsert,
		final Object returnedDBObject,
		final boolean isException) {
		TraceTag tag = null;
		boolean beganIntrospection = false;
		try {
			tag = (TraceTag)traceTag;
			if(!utils.checkSensorFlag(sensors)) return;
			if(tag==null) return;
			if(!utils.checkSubPathStarted(tag)) return;
			if(!utils.checkLinkInsertionArea(tag)) return;
			if(!utils.beginIntrospection(tag)) return;
			beganIntrospection = true;
			originalIntrospection.dbColl_findAndModify_exit(tag, serialNo, queryObj, update, upsert, returnedDBObject, isException);
 
		} catch(Throwable ex) {
			utils.logException("MongoDbIntrospectionDbCollection.dbColl_findAndModify_exit", tag, ex);
			utils.rethrowIfNecessary(ex);
		} finally {
			if(beganIntrospection)
				tag.endIntrospection();
		}
	}

}
