package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class Mongo3SyncIntrospection {
	
	/**
	 * used to throttle logging
	 */
	private static int loggedThowableCounter = -MongoDbIntrospectionConstants.NUM_INITIAL_LOGGED_THROWABLES;
	
	protected static final String MONGO3_SYNC_LOG_PREFIX = "mongo3Sync";

	/**
	 * this structure holds some reflected methods for {@code UpdateRequest}
	 * classes
	 */
	private static class UpdateRequest_ReflectionMethods {
		public Method UpdateRequest_getFilter = null;
		public Method UpdateRequest_getUpdate = null;
		public Method UpdateRequest_isMulti = null;
		public Method UpdateRequest_isUpsert = null;
		public Method UpdateRequest_getType = null;

	}

	/**
	 * Java reflection makes things slow when you always search for the same
	 * methods in the same classes over and over again. We need a temporary
	 * place to store these methods that handles caching efficiently.
	 */
	private static final ConcurrentHashMap<Class<?>, UpdateRequest_ReflectionMethods> UpdateRequest_reflectionCache = new ConcurrentHashMap<Class<?>, UpdateRequest_ReflectionMethods>();

	/**
	 * this structure holds some reflected methods for DeleteRequest classes
	 */
	private static class DeleteRequest_ReflectionMethods {
		public Method DeleteRequest_getFilter = null;

	}

	/**
	 * Java reflection makes things slow when you always search for the same
	 * methods in the same classes over and over again. We need a temporary
	 * place to store these methods that handles caching efficiently.
	 */
	private static final ConcurrentHashMap<Class<?>, DeleteRequest_ReflectionMethods> DeleteRequest_reflectionCache = new ConcurrentHashMap<Class<?>, DeleteRequest_ReflectionMethods>();

	/**
	 * This QUERY WOP contains the connection to the cursor it returns. The key
	 * is the cursor id.
	 * 
	 */
	private static final WireOpByCursorTracker wopByCursorTracker = new WireOpByCursorTracker();

	// =============================

	private static void createExitAttachments(final TraceTag tag,
			final int serialNo, final MongoDBState state, final WireOp wop) {
		state.addConnectionPoolExitAttachmentM3(serialNo, wop);

		if (wop.shouldSuppressAttachment) { // TODO shouldSuppressAttachment
			// needed?
			return;
		}

		state.addSqlExitAttachmentM3(tag, serialNo, wop);
	}

	/**
	 * local helper method to help to reduce code size at caller sides
	 * 
	 * @param msg
	 *            text
	 */
	private static void logMongoDb(String msg) {

		Logger.logDebug(MONGO3_SYNC_LOG_PREFIX, Logger.Padding.INFO, msg);
	}

	/**
	 * local helper method to help to reduce code size at caller sides
	 * 
	 * @param msg
	 *            text info
	 */
	private static void logFail(String msg) {

		Logger.logDebug(MONGO3_SYNC_LOG_PREFIX, Logger.Padding.ABORT, msg);
	}

	public void logThrowable(long sensors, Object tagO, int serialNo,
			Throwable mongoDbThrowable, String contextText,
			Object involvedObj) {
		// are we over the threshold to log one item, but not to many items
		loggedThowableCounter++;
		if (loggedThowableCounter >= MongoDbIntrospectionConstants.NUM_THROWABLES_PER_LOG) {
			loggedThowableCounter = 0;
		} else if (loggedThowableCounter > 0) {
			return; // skip logging
		}
		Mongo3SyncIntrospectionWrapper.doLogThrowable(sensors, tagO, serialNo,
				mongoDbThrowable, contextText, involvedObj);
	}

	public void doLogThrowable(final TraceTag tag, final int serialNo,
			final Throwable mongoDbThrowable, final String contextText,
			final Object involvedObj) {

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("logThrowable: " + contextText + ": caught "
					+ mongoDbThrowable.getClass().getName() + ", message: '"
					+ mongoDbThrowable.getMessage() + "'");
			logMongoDb("  serial " + serialNo + "  involved: "
					+ (involvedObj == null ? null : involvedObj.getClass()
							.getName()));
		}
	}

	// ========================================
	// InsertProtocol
	// ========================================

	@SuppressWarnings("unused")
	public IntrospectionResult InsertProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final String dbName,
			final String collName, final Object writeConcernObj,
			final Object serverAddressObj) {

		return writeProtocol_execute_enter(tag, serialNo, null, dbName,
				collName, writeConcernObj, serverAddressObj,
				WireOpProtocol.WOP_INSERT_COMMAND, 35);

	}

	@SuppressWarnings("unused")
	public void InsertProtocol_execute_exit(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exit(tag, serialNo, -1);

	}

	@SuppressWarnings("unused")
	public void InsertProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);
	}

	// =================================================
	// update protocol
	// =================================================

	// some implementations may supply a single update as parameter
	@SuppressWarnings("unused")
	public IntrospectionResult UpdateProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final Object updateRequests,
			final String dbName, final String collName,
			final Object writeConcernObj, final Object serverAddressObj) {

		List<?> updateList;

		if (updateRequests instanceof List<?>) {
			updateList = (List<?>) updateRequests;
		} else {
			updateList = Arrays.asList(updateRequests);
		}

		return writeProtocol_execute_enter(tag, serialNo,
				updatesAsString(updateList), dbName, collName, writeConcernObj,
				serverAddressObj, WireOpProtocol.WOP_UPDATE_COMMAND,
				38);
	}

	@SuppressWarnings("unused")
	public void UpdateProtocol_execute_exit(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exit(tag, serialNo, -1);
	}

	@SuppressWarnings("unused")
	public void UpdateProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);

	}

	// =================================================
	// delete protocol
	// =================================================

	@SuppressWarnings("unused")
	public IntrospectionResult DeleteProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final Object deletesObject,
			final String dbName, final String collName,
			final Object writeConcernObj, final Object serverAddressObj) {

		List<?> deletes;

		if (deletesObject instanceof List<?>) {
			deletes = (List<?>) deletesObject;
		} else {
			deletes = Arrays.asList(deletesObject);
		}

		return writeProtocol_execute_enter(tag, serialNo,
				deletesAsString(deletes), dbName, collName, writeConcernObj,
				serverAddressObj, WireOpProtocol.WOP_DELETE_COMMAND,
				36);

	}

	@SuppressWarnings("unused")
	public void DeleteProtocol_execute_exit(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exit(tag, serialNo, -1);
	}

	@SuppressWarnings("unused")
	public void DeleteProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);

	}

	// private implementation

	private static IntrospectionResult writeProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final String parameters,
			final String dbName, final String collName,
			final Object writeConcernObj, final Object serverAddressObj,
			final WireOpProtocol wopProtocol, final int aggregationMethodType) {
		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.isInsideLegacyCall()) {
			return IntrospectionResult.OFF;
		}

		state.addConnectionPoolEntryAttachment(tag, serialNo);

		// create entry attachment for captured sql statements
		state.addSqlEntryAttachment(tag, serialNo);

		WireOp wop = new WireOp();
		state.setWop(wop);
		wop.wopProtocol = wopProtocol;
		wop.aggregationMethodType = aggregationMethodType;

		wop.dbName = dbName;
		wop.collName = collName;

		wop.serverAddress = SmallUtils.asString(serverAddressObj);
		wop.writeConcern = SmallUtils.asString(writeConcernObj);

		wop.parameters = parameters;

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb(dbName + "." + collName + " numInsertRequests: "
					+ wop.rowCount + "  writeConcern: "
					+ SmallUtils.asString(writeConcernObj) + " params: "
					+ parameters/* PII */);
		}

		return IntrospectionResult.ON;
	}

	private static void writeProtocol_execute_exit(final TraceTag tag,
			final int serialNo, final int rowCount) {
		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.isInsideLegacyCall()) {
			return;
		}
		WireOp wop = state.getWop();

		if (rowCount != -1) {
			wop.rowCount = rowCount; // not provided for legacy protocol
		}

		createExitAttachments(tag, serialNo, state, wop);
		state.setWop(null);
	}

	private static void writeProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {
		writeProtocol_execute_exit(tag, serialNo, -1);
	}

	// ========================================
	// Command-Protocol - INSERTS, see MongoDB Documentation WriteCommand
	// ========================================

	@SuppressWarnings("unused")
	public IntrospectionResult InsertCommandProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final String dbName,
			final String collName, final Object writeConcernObj,
			final Object serverAddressObj) {

		return writeProtocol_execute_enter(tag, serialNo, null, dbName,
				collName, writeConcernObj, serverAddressObj,
				WireOpProtocol.WOP_INSERT_COMMAND, 35);
	}

	@SuppressWarnings("unused")
	public void InsertCommandProtocol_execute_exit(final TraceTag tag,
			final int serialNo, final int insertedCount) {

		writeProtocol_execute_exit(tag, serialNo, insertedCount);
	}

	@SuppressWarnings("unused")
	public void InsertCommandProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);
	}

	// ========================================
	// Command-Protocol - UPDATES, see MongoDB Documentation WriteCommand
	// ========================================

	@SuppressWarnings("unused")
	public IntrospectionResult UpdateCommandProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final String dbName,
			final String collName, final Object writeConcernObj,
			final Object updateListObj, final Object serverAddressObj) {

		String parameters = null;

		if (updateListObj instanceof List<?>) {
			// SENSITIVE, PII
			String updateString = updatesAsString((List<?>) updateListObj);

			parameters = updateString;
		}

		return writeProtocol_execute_enter(tag, serialNo, parameters, dbName,
				collName, writeConcernObj, serverAddressObj,
				WireOpProtocol.WOP_UPDATE_COMMAND, 38);
	}

	@SuppressWarnings("unused")
	public void UpdateCommandProtocol_execute_exit(final TraceTag tag,
			final int serialNo, final int matchedCount) {

		writeProtocol_execute_exit(tag, serialNo, matchedCount);
	}

	@SuppressWarnings("unused")
	public void UpdateCommandProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);
	}

	private static UpdateRequest_ReflectionMethods getReflectionForUpdateRequest(
			final Object updateRequestObj) {
		Class<?> cls = updateRequestObj.getClass();
		UpdateRequest_ReflectionMethods updateRequestMethods = UpdateRequest_reflectionCache
				.get(cls);
		if (updateRequestMethods != null) {
			return updateRequestMethods;
		}

		try {
			updateRequestMethods = new UpdateRequest_ReflectionMethods();
			// field filter
			updateRequestMethods.UpdateRequest_getFilter = ReflectionFacade
					.getDeclaredMethod(cls, "getFilter");
			// field update
			updateRequestMethods.UpdateRequest_getUpdate = ReflectionFacade
					.getDeclaredMethod(cls, "getUpdate");
			// field multi
			updateRequestMethods.UpdateRequest_isMulti = ReflectionFacade
					.getDeclaredMethod(cls, "isMulti");
			// field upsert
			updateRequestMethods.UpdateRequest_isUpsert = ReflectionFacade
					.getDeclaredMethod(cls, "isUpsert");
			// field type
			updateRequestMethods.UpdateRequest_getType = ReflectionFacade
					.getDeclaredMethod(cls, "getType");

			UpdateRequest_reflectionCache.put(cls, updateRequestMethods);

			return updateRequestMethods;
		} catch (Exception ex) {
			// something went wrong
			// we return null since we check for null anyway to handle the
			// fallback
			return null;
		}

	}

	/**
	 * Provide info for unknown classes or for errors trying to obtain update
	 * info
	 * 
	 * @param updateList
	 * @return update info as plain String
	 */
	private static String updatesAsStringFallback(List<?> updateList) {
		return "[number of updateRequests: " + updateList.size() + "]";
	}

	/**
	 * try to offer more info for all classes implementing
	 * com.mongodb.bulk.UpdateRequest
	 * 
	 * @return info always as String
	 */
	private static String updatesAsString(List<?> updateList) {

		if (updateList == null) {
			return "";
		}

		if (updateList.isEmpty()) {
			return updatesAsStringFallback(updateList);
		}

		UpdateRequest_ReflectionMethods updateRequestMethods = getReflectionForUpdateRequest(updateList
				.get(0));
		if (updateRequestMethods == null) {
			return updatesAsStringFallback(updateList);
		}

		try {

			StringBuilder sb = new StringBuilder();
			for (Object updateRequestObj : updateList) {
				// for each update: add the fields of UpdateRequest

				// filter object may be null !
				Object filter = updateRequestMethods.UpdateRequest_getFilter
						.invoke(updateRequestObj);
				// may be null ?
				Object update = updateRequestMethods.UpdateRequest_getUpdate
						.invoke(updateRequestObj);

				Object isMulti = updateRequestMethods.UpdateRequest_isMulti
						.invoke(updateRequestObj);

				Object isUpsert = updateRequestMethods.UpdateRequest_isUpsert
						.invoke(updateRequestObj);

				Object type = updateRequestMethods.UpdateRequest_getType
						.invoke(updateRequestObj);

				sb.append("[filter=").append(SmallUtils.asString(filter)/* PII */)
				.append(", update=").append(SmallUtils.asString(update)/* PII */)
				.append(", isMulti=").append(isMulti).append(", isUpsert=")
						.append(isUpsert).append(", updateType=").append(type)
						.append("], ");
			}

			// remove superfluous ", "
			int sbLen = sb.length();
			if (sbLen > 2) {
				sb.delete(sbLen - 2, sbLen);
			}

			return sb.toString();

		} catch (Exception ex) {
			// something went wrong
			// fallback
			return updatesAsStringFallback(updateList);
		}

	}

	// ========================================
	// Command-Protocol - DELETES, see MongoDB Documentation WriteCommand
	// ========================================

	@SuppressWarnings("unused")
	public IntrospectionResult DeleteCommandProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final String dbName,
			final String collName, final Object writeConcernObj,
			final Object deleteListObj, final Object serverAddressObj) {

		String parameters = null;

		if (deleteListObj instanceof List<?>) {
			List<?> deleteList = (List<?>) deleteListObj;
			// SENSITIVE, PII
			String deleteString = deletesAsString(deleteList);
			parameters = deleteString;

		}

		return writeProtocol_execute_enter(tag, serialNo, parameters, dbName,
				collName, writeConcernObj, serverAddressObj,
				WireOpProtocol.WOP_DELETE_COMMAND, 36);
	}

	@SuppressWarnings("unused")
	public void DeleteCommandProtocol_execute_exit(final TraceTag tag,
			final int serialNo, final int deletedCount) {

		writeProtocol_execute_exit(tag, serialNo, deletedCount);
	}

	@SuppressWarnings("unused")
	public void DeleteCommandProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);
	}

	// ========================================
	// QueryProtocol
	// ========================================

	@SuppressWarnings("unused")
	public IntrospectionResult QueryProtocol_execute_enter(final TraceTag tag,
			final int serialNo, final String dbName, final String collName,
			final String queryString, final Object serverAddressObj) {

		return writeProtocol_execute_enter(tag, serialNo, queryString, dbName,
				collName, null, serverAddressObj,
				WireOpProtocol.WOP_QUERY, 31);

	}

	@SuppressWarnings("unused")
	public void QueryProtocol_execute_exit(final TraceTag tag,
			final int serialNo, final Object queryResultsObj,
			final long resultCursorId) {

		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.isInsideLegacyCall()) {
			return;
		}

		// the WOP can vanish from the tag threadlocal state
		WireOp wop = state.getWop();

		List<?> queryResults = (List<?>) queryResultsObj;
		// server cursor is not used for Entry/Exit attachments

		wop.rowCount = queryResults.size();

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("##qprot execute exit   results: " + queryResults.size()
					+ "  cursor: " + resultCursorId);
		}

		// QUERY returned a full set?
		if (resultCursorId == 0) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("##t query was completed in one batch. wop: " + wop);
			}

		} else {
			// QUERY will be submitted from GET_MORE packets
			wop.cursorId = resultCursorId;
			wopByCursorTracker.startTracking(wop);
		}

		createExitAttachments(tag, serialNo, state, wop);
		state.setWop(null);

	}

	@SuppressWarnings("unused")
	public void QueryProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);

	}

	// ======================================
	// GetMoreProtocolImpl
	// ======================================

	@SuppressWarnings("unused")
	public IntrospectionResult GetMoreProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final String dbName,
			final String collName, final long entryCursorId,
			final Object serverAddressObj) {

		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.isInsideLegacyCall()) { // TODO needed here?
			return IntrospectionResult.OFF;
		}

		state.addConnectionPoolEntryAttachment(tag, serialNo);

		// handle the parent's WOP
		WireOp wop = wopByCursorTracker.findOp(entryCursorId);

		if (wop == null) {
			// tricky stuff for possibly orphaned GETMOREs
			wop = createOrphanedGetMoreWop();
			wop.serverAddress = SmallUtils.asString(serverAddressObj);
			// currently dbName and collName are correct but shall not be used
			// in DT
			wop.dbName = dbName;
			wop.collName = collName;
		} else {

			wop.aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT;

			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("gmprot GET_MORE, this is a continuation of cursor "
						+ wop.cursorId);
			}

			// create a sql entry for the join point to the cached/serialized
			// sql payload
			state.addSqlEntryAttachment(tag, serialNo);
		}

		state.setWop(wop);

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("##gmprot wop: " + wop);
		}
		return IntrospectionResult.ON;
	}

	@SuppressWarnings("unused")
	public void GetMoreProtocol_execute_exit(
			final TraceTag tag,
			final int serialNo,
			final Object queryResultsObj, // this object can be changed in the real code by Mongo driver or others!
			final long entryCursorId, final long resultCursorId) {

		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.isInsideLegacyCall()) {
			return;
		}

		// the WOP can vanish from the tag threadlocal state
		// (= cleanupRequest, setting NULL instead of wop)
		WireOp wop = state.getWop();

		List<?> queryResults = (List<?>) queryResultsObj;
		int numResults = queryResults.size();
		// server cursor ids are not used for Entry/Exit attachments

		wop.rowCount = numResults;

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("gmprot numResults: " + numResults + "  cursor: "
					+ entryCursorId + " / " + resultCursorId);
		}

		// GETMORE returned the last results of the QUERY?
		if (resultCursorId == 0) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("gmprot query has finished");
			}

			wopByCursorTracker.stopTracking(wop);

		} else {
			// QUERY will be submitted from GET_MORE packets
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("gmprot query has more results.");
			}
		}

		// create sql exit and possible connectionpool exit
		// for all GETMORE operations, since they represent a SQL request on
		// their own
		createExitAttachments(tag, serialNo, state, wop);

		// do not keep wop reference, otherwise it will be set in the next
		// exit/exception
		state.setWop(null);

	}

	@SuppressWarnings("unused")
	public void GetMoreProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);

	}

	// ==================================
	// CommandProtocolImpl COMM
	// ==================================

	@SuppressWarnings("unused")
	public IntrospectionResult CommandProtocol_execute_enter(
			final TraceTag tag, final int serialNo, final Object thisValue,
			final Object commandDoc, final String dbName,
			final String commandString, final Object serverAddressObj,
			final Object writeConcern) {

		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.isInsideLegacyCall()) {
			return IntrospectionResult.OFF;
		}

		String commandName = getCommandName(thisValue, commandDoc);
		WireOp wop;
		state.addConnectionPoolEntryAttachment(tag, serialNo);

		if ("getMore".equals(commandName)) {
			// {getMore: <cursor id>, collection: "<collection name>",
			// firstBatchSize: firstBatchSize, maxTimeMS: maxTimeMS}

			Object bsonCursorId = Reflection.invokeMethod(commandDoc,
					"getInt64",
					new Class[] { Object.class }, new Object[] { "getMore" });
			long cursorId = (Long) Reflection.invokePublicMethod(bsonCursorId,
					"longValue");

			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("+ detected getMore with cursor " + cursorId);
			}

			wop = wopByCursorTracker.findOp(cursorId);
			if (wop == null) {
				wop = createOrphanedGetMoreWop();
			} else {

				wop.aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT;

				// create a sql entry for the join point to the cached/serialized
				// sql wop
				state.addSqlEntryAttachment(tag, serialNo);
			}

		} else if ("killCursors".equals(commandName)) {

			// {killCursors: "<collection name>", cursors: [ <cursor1>,
			// <cursor2>, ...

			List<?> bsonCursorIds = (List<?>) Reflection.invokeMethod(
					commandDoc, "get",
					new Class[] { Object.class }, new Object[] { "cursors" });

			if (DebugFlags.debugMongoDbIntrospectionJava
					&& bsonCursorIds.size() > 1) {
				logFail("killCursors command with more than one cursor; use first one.");
			}

			long cursorId = ((Number) Reflection.invokePublicMethod(
					bsonCursorIds.get(0), "getValue")).longValue();

			// now kill the matching WOP
			wop = wopByCursorTracker.findOp(cursorId);
			if (wop == null) {

				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logFail("killCursor matching QUERY wop not found. should not happen. ");
				}

				state.setWop(wop);
				wop = createOrphanedGetMoreWop();
				wop.dbName = "dbName";
				wop.collName = "collName";
				wop.serverAddress = SmallUtils.asString(serverAddressObj);

			} else {
				wop.aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT;
				wopByCursorTracker.stopTracking(wop);

				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logMongoDb("killCursor this is the end of cursor "
							+ wop.cursorId);
				}

				state.setWop(wop);
				// create a sql entry for the join point to the cached/serialized
				// sql statement

				state.addSqlEntryAttachment(tag, serialNo);

			}

			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("killCursor wop: " + wop);
			}

		} else if (thisValue.getClass().getName()
				.equals("com.mongodb.connection.CommandProtocolImpl")) {

			wop = new WireOp();

			Object commandNameValue = Reflection.invokePublicMethod(commandDoc,
					"get", new Class[] { Object.class },
					new Object[] { commandName });

			// the value of the command name is usually the collection name as
			// org.bson.BsonString, but may also be an int32 value
			if (commandNameValue.getClass().getName()
					.equals("org.bson.BsonInt32")) {

				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logFail("value for command name '" + commandName
							+ "' is bsonInt32 "
							+ Reflection.invokePublicMethod(commandNameValue,
									"getValue"));
				}
			} else if (commandNameValue.getClass().getName()
					.equals("org.bson.BsonString")) {
				wop.collName = Reflection.invokePublicMethod(commandNameValue,
						"getValue").toString();
			}

			wop.writeConcern = SmallUtils.asString(writeConcern);

			wop.wopProtocol = WireOpProtocol.getFromCommandName(commandName);
			if (wop.wopProtocol == null) {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logFail("failed to derive WOP from command name "
							+ commandName);
				}
				wop.wopProtocol = WireOpProtocol.WOP_COMMAND;
			}

			wop.aggregationMethodType = wop.wopProtocol
					.getConnectionPoolMethodType();
			wop.dbName = dbName;
			wop.serverAddress = SmallUtils.asString(serverAddressObj);

			if ("insert".equals(commandName)) {
				// command = {"insert": "<collection>", documents:[ { <document>
				// } ... ], writeConcern: {<write concern>}}
				// *payload - SplittablePayload{...
				// Type=INSERT, batchSize=2, payload=BsonDocumentWrapper{document=BsonDocument{

				Object splittedPayload = Reflection.getFieldValue(thisValue,
						"payload");

				List<?> payloadList = (List<?>) Reflection.invokePublicMethod(
						splittedPayload, "getPayload");

				if (payloadList != null) {
					wop.rowCount = payloadList.size();
					if (wop.rowCount > 0) {
						wop.parameters = payloadList.get(0).toString();
					}
				}

			} else if ("update".equals(commandName)) {
				// > command =
				// {"update": "<collection>", updates: [ { q: <query>, u:
				// <update>, multi: <boolean>, upsert: <boolean> } { ... }, ...
				// ],
				// ordered: <boolean>, writeConcern: { <write concern> } }
				Object splittedPayload = Reflection.getFieldValue(thisValue,
						"payload");

				List<?> payloadList = (List<?>) Reflection.invokePublicMethod(
						splittedPayload, "getPayload");
				if (payloadList != null && payloadList.size() > 0) {
					wop.parameters = payloadList.get(0).toString();
				}
			} else if ("drop".equals(commandName)) {
				// > command = { drop: "newcoll" }
				wop.command = wop.collName + "." + commandName;
			} else if ("dropDatabase".equals(commandName)
					|| "count".equals(commandName)) {
				wop.parameters = commandDoc.toString();
			} else if ("find".equals(commandName)) {
				// {find: <collection>, filter: <document>, ... }
				// SENSITIVE, PII

				wop.parameters = Reflection.invokePublicMethod(commandDoc,
						"get", new Class[] { Object.class },
						new Object[] { "filter" }).toString();

			} else if ("findandmodify".equals(commandName)) {
				wop.parameters = commandDoc.toString();
			} else if ("aggregate".equals(commandName)
					|| "distinct".equals(commandName)
					|| "mapreduce".equals(commandName)
					|| "delete".equals(commandName)) {
				wop.parameters = commandDoc.toString();
			} else if ("killCursors".equals(commandName)
					|| "endSessions".equals(commandName)
					|| "killAllSessions".equals(commandName)
					|| "killAllSessionsByPattern".equals(commandName)
					|| "killSessions".equals(commandName)
					|| "refreshSessions".equals(commandName)
					|| "startSession".equals(commandName)) {
				// session related
				// {killSessions: [ ... ], Type=COMMAND{command=BsonDocument{...
				wop.command = commandName;
			} else {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logFail("params for unknown command '" + commandName + "': "
							+ commandDoc.toString());

					/* DEBUG */
					Object splittedPayload = Reflection.getFieldValue(
							thisValue, "payload");
					if (splittedPayload != null) {
						List<?> payloadList = (List<?>) Reflection
								.invokePublicMethod(splittedPayload,
										"getPayload");
						if (payloadList != null && !payloadList.isEmpty()) {
							logFail("payload: " + payloadList.toString());
						}
					}
				}
			}

			state.addSqlEntryAttachment(tag, serialNo);

		} else {
			wop = new WireOp();
			wop.wopProtocol = WireOpProtocol.WOP_COMMAND;
			wop.aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_COMMAND;
			wop.dbName = dbName;
			wop.serverAddress = SmallUtils.asString(serverAddressObj);
			wop.parameters = commandString;

			state.addSqlEntryAttachment(tag, serialNo);
		}

		wop.commandName = commandName;

		state.setWop(wop);

		return IntrospectionResult.ON;
	}

	@SuppressWarnings("unused")
	public void CommandProtocol_execute_exit(final TraceTag tag,
			final int serialNo, final Object thisValue, final Object commandDoc,
			final Object retObj) {

		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.isInsideLegacyCall()) {
			return;
		}

		// the WOP can vanish from the tag threadlocal state
		// (= cleanupRequest, setting NULL instead of wop)
		WireOp wop = state.getWop();

		// Identify commandname

		if (wop.commandName == null) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("- no command provided");
			}
		} else if (wop.commandName.equals("find")
				|| wop.commandName.equals("aggregate")
				|| wop.commandName.equals("getMore")) {
			// find: {cursor: {firstBatch: [ { ... }, ... ], id: <cursor id>,
			// ns: <database>.<collection>}, ok: 1}

			// getMore: {cursor: {nextBatch: [ ... ], id: <cursor id>},
			// ok: 1}

			String field = wop.commandName.equals("getMore") ? "nextBatch"
					: "firstBatch";
			try {

				Object document = Reflection.invokePublicMethod(retObj, "get",
						new Class[] { Object.class },
						new Object[] { "cursor" });
				if (document != null) {
					Object batch = Reflection.invokePublicMethod(document,
							"get", new Class[] { Object.class },
							new Object[] { field });

					setSizeFromBatch(batch, wop);

					Object cursorId = Reflection.invokePublicMethod(document,
							"getInt64",
							new Class[] { Object.class },
							new Object[] { "id" });

					long resultCursorId = (Long) Reflection
							.invokePublicMethod(cursorId, "longValue");

					// finished in one execution?
					if (wop.commandName.equals("find")
							|| wop.commandName.equals("aggregate")) {
						if (resultCursorId != 0) {
							wop.cursorId = resultCursorId;
							wopByCursorTracker.startTracking(wop);
						}
					} else {
						if (resultCursorId == 0) {
							// might be equal to last getMore, stop tracking in
							// any case
							wopByCursorTracker.stopTracking(wop);
						}
					}
				} else {
					if (DebugFlags.debugMongoDbIntrospectionJava) {
						logMongoDb("- no cursor document available: "
								+ retObj.toString()/* PII: do not use!! */);
					}
				}
			} catch (Exception e) {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logMongoDb("- failed to get resultdocument for command "
							+ wop.commandName + " (" + e.getClass().getName()
							+ ": " + e.getMessage() + ")");
					try {
						logMongoDb("- document: "
								+ String.valueOf(retObj)/* PII: do not use!! */);
					} catch (Exception e2) {
						logMongoDb("- document: toString failed: "
								+ e2.getClass().getName() + ": "
								+ e2.getMessage());
					}
				}
			}

		} else if (wop.commandName.equals("distinct")) {
			// distinct: { value: [ ... ], ok: 1 }
			Object values = Reflection.invokePublicMethod(retObj, "get",
					new Class[] { Object.class }, new Object[] { "values" });
			setSizeFromBatch(values, wop);
		} else if (wop.commandName.equals("killCursors")) {
			// killCursors: { cursorsKilled: [ <cursor1>, <cursor2> ... ],
			// cursorsNotFound: [<cursor3> ...], ok: 1 }
		} else if (wop.commandName.equals("mapreduce")) {

			Object values = Reflection.invokePublicMethod(retObj, "get",
					new Class[] { Object.class }, new Object[] { "results" });
			setSizeFromBatch(values, wop);

		} else if (wop.commandName.equals("findandmodify")) {

			Object document = Reflection.invokePublicMethod(retObj, "get",
					new Class[] { Object.class }, new Object[] { "value" });
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("+ derive row count from: "
						+ (document != null ? document.getClass().getName() : "null"));
			}

			wop.rowCount = document == null ? 0
					: document.getClass().getName().equals("org.bson.BsonNull") ? 0
							: 1;

		} else if (wop.commandName.equals("count")) {

			Object document = Reflection.invokePublicMethod(retObj, "get",
					new Class[] { Object.class }, new Object[] { "n" });
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("+ derive row count from: "
						+ (document != null ? document.getClass().getName() : "null"));
			}

			wop.rowCount = document == null ? 0
					: document.getClass().getName().equals("org.bson.BsonNull") ? 0
							: 1;

		} else if (wop.commandName.equals("drop")
				|| wop.commandName.equals("dropDatabase")) {

			wop.rowCount = 0;

		} else if (wop.commandName.equals("insert")
				|| wop.commandName.equals("delete")) {
			// insert/delete: { n: 1, opTime: {...}, electionId: ObjectId(...),
			// ok: 1 }

			if (retObj != null
					&& (Boolean) Reflection.invokePublicMethod(retObj,
							"containsKey", new Class[] { Object.class },
							new Object[] { "n" })) {
				Object bsonInt32 = Reflection.invokePublicMethod(retObj,
						"getInt32", new Class[] { Object.class },
						new Object[] { "n" });
				wop.rowCount = (Integer) Reflection.invokePublicMethod(
						bsonInt32, "getValue");
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logMongoDb("+ update rowCount: " + wop.rowCount);
				}
			}
		} else if (wop.commandName.equals("update")) {
			// update:{ n: 1, nModified: 1, opTime: {...}, electionId:
			// ObjectId(...), ok: 1 }

			if (retObj != null
					&& (Boolean) Reflection.invokePublicMethod(retObj,
							"containsKey", new Class[] { Object.class },
							new Object[] { "nModified" })) {
				Object bsonInt32 = Reflection.invokePublicMethod(retObj,
						"getInt32", new Class[] { Object.class },
						new Object[] { "nModified" });
				wop.rowCount = (Integer) Reflection.invokePublicMethod(
						bsonInt32, "getValue");
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logMongoDb("+ update rowCount: " + wop.rowCount);
				}
			}
		} else if (wop.commandName.equals("endSessions")
				|| wop.commandName.equals("killAllSessions")
				|| wop.commandName.equals("killAllSessionsByPattern")
				|| wop.commandName.equals("killSessions")
				|| wop.commandName.equals("refreshSessions")
				|| wop.commandName.equals("startSession")) {

			// session commands have no row count
		} else {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("- unknown command: " + wop.commandName
						+ "; result: " + String.valueOf(retObj)/* PII */);
			}
		}

		createExitAttachments(tag, serialNo, state, wop);
		state.setWop(null);

	}

	@SuppressWarnings("unused")
	public void CommandProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {
		writeProtocol_execute_exception(tag, serialNo);
	}

	// ======================================
	// KillCursorProtocolImpl
	// ======================================

	@SuppressWarnings("unused")
	public IntrospectionResult KillCursorProtocol_execute_enter(
			final TraceTag tag, final int serialNo,
			final Object cursorIdListObj, final Object serverAddressObj) {

		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.isInsideLegacyCall()) { // TODO needed here?
			// nested calls detected
			return IntrospectionResult.OFF;
		}

		if (!(cursorIdListObj instanceof List<?>)) {
			return IntrospectionResult.OFF;
		}

		// if the KILL_CURSORS WOP appears, is is assumed that the
		// getMore-connectionPool and jdbc calls are already closed...
		// so you won't find the entry attachments
		List<?> cursorIdList = (List<?>) cursorIdListObj;
		// only a single cursor ID is expected for KILL_CURSORS
		int numCursorIds = cursorIdList.size();
		if (numCursorIds != 1) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("##pkill unexpected numCursorIds: " + numCursorIds);
			}
			return IntrospectionResult.ON;
		}

		long cursorId = ((Long) cursorIdList.get(0)).longValue();

		state.addConnectionPoolEntryAttachment(tag, serialNo);

		// now kill the matching WOP
		WireOp wop = wopByCursorTracker.findOp(cursorId);
		if (wop == null) {

			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logFail("killCursor matching QUERY wop not found. should not happen. ");
			}

			state.addConnectionPoolEntryAttachment(tag, serialNo);
			state.setWop(wop);
			wop = createOrphanedGetMoreWop();
			wop.dbName = "dbName";
			wop.collName = "collName";

			wop.serverAddress = SmallUtils.asString(serverAddressObj);

		} else {
			wop.aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT;
			wopByCursorTracker.stopTracking(wop);

			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("##pkill this is the end (by killCursor) of cursor "
						+ wop.cursorId);
			}
			state.setWop(wop);

			// create a sql entry for the join point to the cached and
			// serialized
			// sql statement
			state.addSqlEntryAttachment(tag, serialNo);
		}

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("##pkill wop: " + wop);
		}

		return IntrospectionResult.ON;
	}

	@SuppressWarnings("unused")
	public void KillCursorProtocol_execute_exit(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exit(tag, serialNo, -1);
	}

	@SuppressWarnings("unused")
	public void KillCursorProtocol_execute_exception(final TraceTag tag,
			final int serialNo) {

		writeProtocol_execute_exception(tag, serialNo);
	}

	// =============== Connection Pool measurement, incrementing request
	// and response count

	@SuppressWarnings("unused")
	public void InternalStreamConnection_sendMessage_enter(final TraceTag tag) {
		MongoDBState state = MongoDbSensor.getState(tag);
		WireOp wop = state.getWop();

		if (wop == null) {
			// this can happen only if send and receive message code are called
			// without any previous protocol enter
			return;
		}

		wop.sendCount++;
	}

	@SuppressWarnings("unused")
	public void InternalStreamConnection_receiveMessage_enter(final TraceTag tag) {
		MongoDBState state = MongoDbSensor.getState(tag);
		WireOp wop = state.getWop();

		// protocol problem
		if (wop == null) {
			// this can happen only if send and receive message code are called
			// without any previous protocol enter
			return;
		}

		wop.receiveCount++;
	}

	// ========================================
	// static inner classes
	// ========================================

	/**
	 * This tracker allows to track the active WOP state across EXIT/ENTRY calls
	 * and multiple mongoDb network protocol calls.
	 */
	private static class WireOpByCursorTracker {

		/**
		 * maps cursor ID to WOP.
		 */
		private final ConcurrentHashMap<Long, WireOp> mapCursorIdToWop = new ConcurrentHashMap<Long, WireOp>();

		/**
		 * Start monitoring and WOP.
		 * 
		 * This allows to resume the WOP for other !GETMORE protocols, e.g.
		 * KILL_CURSOR.
		 * 
		 * For firstBatch of the command protocol this can be used independently
		 * as entry point for !getMore.
		 * 
		 * 
		 * @param wop
		 *            the WOP object which is still in progress
		 */
		public void startTracking(final WireOp wop) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("+ tracker: start tracking wop " + wop);
			}
			mapCursorIdToWop.put(Long.valueOf(wop.cursorId), wop);
		}

		/**
		 * find the WOP for specified {@code cursorId}
		 * 
		 * @param cursorId
		 *            to find (note: the {@code cursorId} used must match that of the
		 *            corresponding QUERY or getMore call)
		 * @return the WOP or {@code null} if it cannot be found (logged in
		 *         debug mode, in this case)
		 */
		public WireOp findOp(final long cursorId) {

			WireOp wop = mapCursorIdToWop.get(Long.valueOf(cursorId));
			if (wop == null && DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("- tracker: cannot find op for cursorId " + cursorId);
			}

			return wop;
		}

		/**
		 * Stop tracking a WOP
		 * 
		 * @param wop
		 *            with cursorId to stop tracking
		 */
		public void stopTracking(final WireOp wop) {

			// remove the WOP from the tracker to avoid memory leaks

			WireOp removed = mapCursorIdToWop.remove(Long.valueOf(wop.cursorId));
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				if (removed == null) {
					logMongoDb("- tracker: failed to remove wop with cursorId "
							+ wop.cursorId);
				} else {
					logMongoDb("+ tracker: removed wop with cursorId "
							+ wop.cursorId);
				}
			}
		}
	}

	// ========================================
	// helper methods
	// ========================================

	private static WireOp createOrphanedGetMoreWop() {
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("orphan GET_MORE: matching QUERY wop not found. should not happen. starting new op.");
		}

		WireOp wop = new WireOp();
		wop.wopProtocol = WireOpProtocol.WOP_GET_MORE;
		wop.aggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT;

		wop.parameters = "orphan getMore";
		wop.shouldSuppressAttachment = true;
		return wop;
	}

	private static String getCommandName(final Object thisValue, final Object commandDoc) {
		Method m = Reflection.findMethod(thisValue.getClass(),
				"getCommandName");

		String commandName;

		if (m != null) {
			commandName = (String) Reflection.invokeMethod(m, thisValue);
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("+ found command: " + commandName);
			}

		} else {

			// fallback determines the first field name from BsonDocument
			// which is the command name
			Object keySet = Reflection.invokeMethod(commandDoc, "keySet");

			Iterator<?> iterator = (Iterator<?>) Reflection.invokeMethod(keySet,
					"iterator");

			commandName = (String) iterator.next();
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("+ found command via fallback: " + commandName);
			}

		}

		return commandName;
	}

	/**
	 * Tries to obtain reflective method access for com.mongodb.bulk.DeleteRequest
	 * 
	 * @param deleteRequestObj
	 * @return if all methods are available, the reflection methods structure. If
	 *         some method is not available, returns {@code null}.
	 */
	private static DeleteRequest_ReflectionMethods getReflectionForDeleteRequest(
			final Object deleteRequestObj) {
		Class<?> cls = deleteRequestObj.getClass();
		DeleteRequest_ReflectionMethods deleteRequestMethods = DeleteRequest_reflectionCache
				.get(cls);
		if (deleteRequestMethods != null) {
			return deleteRequestMethods;
		}

		try {
			deleteRequestMethods = new DeleteRequest_ReflectionMethods();
			// field filter
			deleteRequestMethods.DeleteRequest_getFilter = ReflectionFacade
					.getDeclaredMethod(cls, "getFilter");

			DeleteRequest_reflectionCache.put(cls, deleteRequestMethods);

			return deleteRequestMethods;
		} catch (Exception ex) {
			// something went wrong
			// we return null since we check for null anyway to handle the
			// fallback
			return null;
		}

	}

	/**
	 * Fallback for unknown and erroneous delete requests
	 * 
	 * @param deleteList
	 * @return info always as String
	 */
	private static String deletesAsStringFallback(List<?> deleteList) {
		return "[number of deleteRequests: " + deleteList.size() + "]";
	}

	/**
	 * try to offer more info for all classes implementing
	 * com.mongodb.bulk.DeleteRequest
	 * 
	 * @return info always as String
	 */
	private static String deletesAsString(List<?> deleteList) {

		if (deleteList.isEmpty()) {
			return deletesAsStringFallback(deleteList);
		}

		DeleteRequest_ReflectionMethods deleteRequestMethods = getReflectionForDeleteRequest(deleteList
				.get(0));
		if (deleteRequestMethods == null) {
			return deletesAsStringFallback(deleteList);
		}

		try {
			StringBuilder sb = new StringBuilder();
			for (Object deleteRequestObj : deleteList) {
				// for each delete: add the filter of DeleteRequest

				// filter object may be null !
				Object filter = deleteRequestMethods.DeleteRequest_getFilter
						.invoke(deleteRequestObj);

				sb.append("[filter=")
						.append(SmallUtils.asString(filter)/* PII */)
						.append("], ");
			}

			// remove superfluous ", "
			int sbLen = sb.length();
			if (sbLen > 2) {
				sb.delete(sbLen - 2, sbLen);
			}

			return sb.toString();

		} catch (Exception ex) {
			// something went wrong
			// fallback
			return deletesAsStringFallback(deleteList);
		}

	}

	private static void setSizeFromBatch(Object batch, WireOp wop) {
		if (batch == null) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("- no batch item retrieved");
			}
			return;
		}

		// the row count is taken from the list wrapped by the batch array
		java.lang.reflect.Method getWrappedArrayMethod = Reflection.findMethod(
				batch.getClass(), "getWrappedArray");

		if (getWrappedArrayMethod == null) {

			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("- no row count; getWrappedArray not found on "
						+ batch.getClass().getName());
			}
			return;
		}

		Object list = Reflection
				.invokeMethod(getWrappedArrayMethod, batch);

		if (list instanceof List<?>) {
			wop.rowCount = ((List<?>) list).size();
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("+ batch size of " + wop.commandName + ": "
						+ wop.rowCount);
			}
		} else {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("- now row count; not a java.util.List: " + list);
			}
		}
	}
}
