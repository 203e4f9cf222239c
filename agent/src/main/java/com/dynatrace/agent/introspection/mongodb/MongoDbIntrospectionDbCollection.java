/*
 * Records MongoDB collection calls into a per-trace MongoDBState. dbColl_all_enter stores the
 * collection, method, user and database names and adds the connection-pool and SQL entry
 * attachments. Each dbColl_*_exit method then fills in operation-specific fields such as query,
 * read preference, write concern, row count and exception flag, and adds the matching exit
 * attachments. Every method gets its state through MongoDbSensor.getState(tag) and changes it only
 * when state.entryPointTracker.wasEnteredBy(serialNo) is true, so enter and exit calls with the
 * same serial number work on one state. Every exit ends in the same order: connection-pool exit
 * attachment, aggregation method type, then SQL exit attachment.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.util.Reflection;

/**
 * Declares no fields, so a single instance can serve every caller; all per-call data lives in the
 * MongoDBState fetched from the tag.
 */
public final class MongoDbIntrospectionDbCollection {
	
	/**
	 * Shared entry hook for all collection methods. Debug output is written before the
	 * wasEnteredBy check, so calls that fail the check still appear in the log. The state is
	 * changed only after the check passes.
	 */
	public void dbColl_all_enter(final TraceTag tag, final int serialNo,
		final String mongoDbMethodName, final String collectionName, final String userName, final String dbName) {
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("dbcoll enter: method: " + mongoDbMethodName + "  db: " + dbName + "  coll: " + collectionName + "  user: " + userName);
			logMongoDb("state: method: " + state.methodName + ",  db: " + state.dbName + ",  user: " + state.userName);
		}
		
		// The fields written below are read again by the exit methods, for example state.dbName in
		// dbColl_find_exit. Returning here leaves the values already stored in the state
		// untouched.
		if (!isOutermost)
			return;
		
		// The names are stored before either entry attachment is added, so they are already in the
		// state at that point.
		state.collectionName = collectionName;
		state.methodName = mongoDbMethodName;
		state.userName = userName;
		state.dbName = dbName;
		
		state.addConnectionPoolEntryAttachment(tag, serialNo);
		state.addSqlEntryAttachment(tag, serialNo);
	}
	
	/**
	 * cursorId starts at 1 and gets a new value from state.newCursorId() only when the call did
	 * not fail and a cursor state object was passed. That cursor object then receives the id, a
	 * pseudo-SQL string built from the current state and the database name, and it is kept on
	 * state.dbCursorState.
	 */
	public void dbColl_find_exit(final TraceTag tag, final int serialNo,
		final Object dbCursorStateObj, final Object queryObj, final boolean isException) {
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		if (DebugFlags.debugMongoDbIntrospectionJava)
			logMongoDb("find exit: query " + queryObj);
			
		if (!isOutermost)
			return;
			
		MongoDBIntrospection.setQueryAny(state, queryObj);
		MongoDBIntrospection.setException(state, isException);
		
		int cursorId = 1;
		if (!isException && dbCursorStateObj != null) {
			cursorId = state.newCursorId();
			// The cast throws ClassCastException for any other type, and the wrapper's catch block
			// receives it.
			DbCursorState dbCursorState = (DbCursorState) dbCursorStateObj;
			if (dbCursorState != null) {
				dbCursorState.cursorId = cursorId;
				// makePseudoSql runs only after setQueryAny and setException above, so the query
				// and exception flag for this call are already stored.
				dbCursorState.parentPseudoSql = state.makePseudoSql();
				dbCursorState.dbName = state.dbName;
				state.dbCursorState = dbCursorState;
			}
		}
		
		state.dbAddress = "#find]";
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * An id argument takes precedence over the query: whenever idObject is non-null, the query is
	 * recorded as the fixed text "(by id)" and queryObject is not passed to setQueryAny. The row
	 * count comes from SmallUtils.getCount on the returned document.
	 */
	public void dbColl_findOne_exit(final TraceTag tag, final int serialNo,
		final Object queryObject, final Object idObject, final Object readPrefObj, final Object returnedDBObject, final boolean isException) {
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		if (DebugFlags.debugMongoDbIntrospectionJava)
			logMongoDb("findOne exit: query " + queryObject + "  returnedDBObject " + returnedDBObject);
			
		if (!isOutermost)
			return;
			
		state.readPreference = MongoDBIntrospection.getNameOfReadPreference(readPrefObj);
		
		if (idObject != null) {
			state.query = "(by id)";
		} else {
			MongoDBIntrospection.setQueryAny(state, queryObject);
		}
		
		MongoDBIntrospection.setException(state, isException);
		state.rowCount = SmallUtils.getCount(returnedDBObject);
		
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND_ONE);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * Records the distinct key, the query and the read preference. rowCount is taken from the
	 * returned list through SmallUtils.getCount.
	 */
	public void dbColl_distinct_exit(final TraceTag tag, final int serialNo,
		final String key, final Object queryObj, final Object readPrefObj, final Object returnedList, final boolean isException) {
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		if (DebugFlags.debugMongoDbIntrospectionJava)
			logMongoDb("distinct exit: query " + queryObj);
			
		if (!isOutermost)
			return;
			
		MongoDBIntrospection.setQueryAny(state, queryObj);
		
		state.key = key;
		state.readPreference = MongoDBIntrospection.getNameOfReadPreference(readPrefObj);
		
		MongoDBIntrospection.setException(state, isException);
		state.rowCount = SmallUtils.getCount(returnedList);
		
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_DISTINCT);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * The read preference comes from readPrefObjArg. Only when that argument is null and count
	 * options were passed is it fetched by reflectively calling getReadPreference on the options
	 * object. If both are null, null is handed to getNameOfReadPreference.
	 */
	public void dbColl_getCount_exit(final TraceTag tag, final int serialNo,
		final Object queryObj, final Object readPrefObjArg, final Object countOptionsObj, final long returnedCount, final boolean isException) {
		
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		if (DebugFlags.debugMongoDbIntrospectionJava)
			logMongoDb("getCount exit: query " + queryObj + ", isOutermost: " + isOutermost);
			
		if (!isOutermost)
			return;
			
		MongoDBIntrospection.setQueryAny(state, queryObj);
		final Object readPrefObj = readPrefObjArg == null && countOptionsObj != null ?
			Reflection.invokeMethod(countOptionsObj, "getReadPreference") : readPrefObjArg;
		state.readPreference = MongoDBIntrospection.getNameOfReadPreference(readPrefObj);
		
		MongoDBIntrospection.setException(state, isException);
		// The count arrives as a long and reaches rowCount through
		// SmallUtils.intFromLongClampedToIntMax rather than a plain cast.
		state.rowCount = SmallUtils.intFromLongClampedToIntMax(returnedCount);
		
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_GET_COUNT);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * Unlike update, remove and save, the row count and error are set through the
	 * setRowCountAndError overload that receives the inserted objects.
	 */
	public void dbColl_insert_exit(final TraceTag tag, final int serialNo,
		final Object insertedObjects, final Object writeConcern, final Object returnedWriteResult, final boolean isException) {
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		
		if (!isOutermost)
			return;
			
		MongoDBIntrospection.setWriteConcern(state, writeConcern);
		MongoDBIntrospection.setException(state, isException);
		MongoDBIntrospection.setRowCountAndError(state, insertedObjects);
		
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_INSERT);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * Stores the upsert and multi flags with the write concern and exception flag. The row count
	 * and error come from the setRowCountAndError overload that takes only the state.
	 */
	public void dbColl_update_exit(final TraceTag tag, final int serialNo,
		final Object queryObj, final Object modifications, final boolean upsert, final boolean multi, final Object writeConcern, final boolean isException) {
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		
		if (!isOutermost)
			return;
			
		state.isUpsert = upsert;
		state.isMulti = multi;
		
		MongoDBIntrospection.setWriteConcern(state, writeConcern);
		MongoDBIntrospection.setException(state, isException);
		MongoDBIntrospection.setRowCountAndError(state);
			
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_UPDATE);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * Here the debug line comes after the wasEnteredBy check, so calls that fail the check are not
	 * logged. No query is stored for remove.
	 */
	public void dbColl_remove_exit(final TraceTag tag, final int serialNo,
		final Object queryObj, final Object writeConcern, final boolean isException) {
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		
		if (!isOutermost)
			return;
			
		MongoDBIntrospection.setWriteConcern(state, writeConcern);
		MongoDBIntrospection.setException(state, isException);
		MongoDBIntrospection.setRowCountAndError(state);
			
		if (DebugFlags.debugMongoDbIntrospectionJava)
			logMongoDb("remove exit: query " + queryObj);
			
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_REMOVE);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * Records the query, write concern, exception flag and row count/error. rowCount is then
	 * overwritten with 1 further down.
	 */
	public void dbColl_save_exit(final TraceTag tag, final int serialNo,
		final Object queryObj, final Object writeConcern, final boolean isException) {
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		if (DebugFlags.debugMongoDbIntrospectionJava)
			logMongoDb("save exit: query " + queryObj);
		if (!isOutermost)
			return;
			
		MongoDBIntrospection.setQueryAny(state, queryObj);
		MongoDBIntrospection.setWriteConcern(state, writeConcern);
		MongoDBIntrospection.setException(state, isException);
		MongoDBIntrospection.setRowCountAndError(state);
		
		// Forcing rowCount to 1 after setRowCountAndError replaces whatever value that helper
		// stored.
		state.rowCount = 1;
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_SAVE);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * Records the query and upsert flag. As in save, rowCount ends at 1 whatever returnedDBObject
	 * holds; that object appears only in the debug message.
	 */
	public void dbColl_findAndModify_exit(final TraceTag tag, final int serialNo,
		final Object queryObj, final Object update, final boolean upsert, final Object returnedDBObject, final boolean isException) {
		
		
		final MongoDBState state = MongoDbSensor.getState(tag);
		final boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		if (DebugFlags.debugMongoDbIntrospectionJava)
			logMongoDb("findAndModify exit: query " + queryObj + " update " + update + "  upsert " +
				upsert + "  returned " + returnedDBObject);
			
		if (!isOutermost)
			return;
			
		MongoDBIntrospection.setQueryAny(state, queryObj);
		
		state.isUpsert = upsert;
		
		MongoDBIntrospection.setException(state, isException);
		MongoDBIntrospection.setRowCountAndError(state);
		
		state.rowCount = 1;
		state.addConnectionPoolExitAttachment(serialNo);
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND_AND_MODIFY);
		state.addSqlExitAttachment(tag, serialNo);
	}
	
	/**
	 * Routes all debug output of this class through MongoDBIntrospection.logMongoDb.
	 */
	protected static void logMongoDb(String string) {
		MongoDBIntrospection.logMongoDb(string);
	}
}
