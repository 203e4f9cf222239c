package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionResult;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MongoDBIntrospection {

    public static final String MONGODB = "MongoDB";
	
	// signaling the side effect generator what to do at entry, after entry prologue
	/* this is the outermost method, where the side effect callback collects
	 * data, and adds data attachments. leaves the recursion and re-entrance
	 * blocker unmodified.
	 */
	protected static final int POLICY_OUTERMOST = 1;
	/* handling of first db communication inside a cursor next() call.
	 * like OUTERMOST, we have a recursion blocker, and allways return ON. but
	 * the communication-related attachments are added only for the first
	 * communication inside a cursor next() call.
	 */
	protected static final int POLICY_FIRST_INSIDE_CURSOR_NEXT = 2;
	/* setting up recursion blocker, but never returning ON at entry epilogue.
	 */
	protected static final int POLICY_NEVER = 3;

	/**
	 * Sentinel for "no row count"; it is also compared against writeResultN.
	 */
	protected static final int ROW_COUNT_UNDEFINED = -1;
	protected static final String INVALID_ADDRESS_FOR_FIND = "#find]";
	
	/*
	 * Implementation of Javassist Binary Code Wrapper Touch Sensors
	 */

	public void db_all_enter(TraceTag tag,
			int serialNo, String methodName, String dbName, String userName, Object command) {

		MongoDBState state = MongoDbSensor.getState(tag);
		
		// Only the serialNo that registered as entry point continues; nested calls return without
		// touching state.
		boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("db_enter: method: " + methodName 
					+ ",  db: " + dbName + ",  user:" + userName
					+ ", " + (isOutermost ? "outermost" : "inner"));
			logMongoDb("state: method: " + state.methodName
					+ ",  db: " + state.dbName 
					+ ",  user:" + state.userName);
		}
		
		if (!isOutermost) {
			return;
		}
		
		// set accumulated data for actual call
		state.userName = userName;
		state.dbName = dbName;
		state.methodName = methodName;
		
		// add attachments to actual call
		state.addConnectionPoolEntryAttachment(tag, serialNo);
		
		// Only the first map entry is examined, so the command name must be the first key in the
		// map's iteration order. A null, non-map or empty command adds no SQL attachment.
		Map<?, ?> map = SmallUtils.asMap(command);
		if (map != null && !map.isEmpty()) {
	        Map.Entry<?, ?> entry = map.entrySet().iterator().next();
			Object cmdKey = entry.getKey();
			int op = lookupOpCodeforOpName(cmdKey);
			// Codes 0, 1 and 2 are count, distinct and findandmodify as returned by
			// lookupOpCodeforOpName.
			if (op == MongoDbIntrospectionConstants.OP_COUNT || op == MongoDbIntrospectionConstants.OP_DISTINCT || op == MongoDbIntrospectionConstants.OP_FINDANDMODIFY) {
				// add SqlEntry attachment on db.command entry for count, distinct or findandmodify
				state.addSqlEntryAttachment(tag, serialNo);
			}
		}
	}
	
	public void db_authenticate_exit(TraceTag tag, int serialNo, String userName) {
		MongoDBState state = MongoDbSensor.getState(tag);

		boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		
		if (!isOutermost) {
			return;
		}

		// set userName
		state.userName = userName;
		
		// connection pool aggregation type for authenticate
		state.cpAggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_AUTHENTICATE;

		// exit connection pool state
		state.addConnectionPoolExitAttachment(serialNo);
	}
	
	public void db_command_exit(TraceTag tag, int serialNo, Object cmd, Object returnedCommandResultObj, Object commandResultExceptionObj, boolean isException, long methodHashId) {
		MongoDBState state = MongoDbSensor.getState(tag);
		boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		
		if (!isOutermost) {
			return;
		}

		// handle exception from execution of command
		Exception commandResultException = (Exception) commandResultExceptionObj;
		if (commandResultException != null) {
			state.hasError = true;
			MongoDBState.addExceptionAttachment(tag.subPath.getSubPathRef(), serialNo, commandResultException);
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logMongoDb("commandresult exception " + commandResultException);
			}
		}

		boolean needsSqlAttachment = false;

		Map<?, ?> map = SmallUtils.asMap(cmd);
		if (map != null && !map.isEmpty()) {
		
			/*
			 * -- handle data of diverse commands --
			 * count, distinct, findandmodify, authenticate
			 * and the rest
			 */ 
			
	        Map.Entry<?, ?> entry = map.entrySet().iterator().next();
			Object cmdKey = entry.getKey();
			Object cmdArg = entry.getValue();
			
			Object toBeCounted = null;
			
			int op = lookupOpCodeforOpName(cmdKey);
			switch (op) {

			case MongoDbIntrospectionConstants.OP_COUNT: // count
				state.operationName = "getCount";
				state.collectionName = SmallUtils.asString(cmdArg);
				state.sqlAggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_GET_COUNT;
				needsSqlAttachment = true;
				break;

			case MongoDbIntrospectionConstants.OP_DISTINCT: // distinct
				state.operationName = "distinct";
				state.collectionName = SmallUtils.asString(cmdArg);
				// The distinct values come from firstObject, which dbTcpConnector_call_exit stores
				// from the server response.
				if (state.firstObject != null) {
					toBeCounted = state.firstObject.get("values");
				}
				state.sqlAggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_DISTINCT; // _Get Distinct
				needsSqlAttachment = true;
				break;
				
			case MongoDbIntrospectionConstants.OP_FINDANDMODIFY: // findandmodify
				// The presence of a "remove" key alone decides the name, whatever its value.
				state.operationName = (map.containsKey("remove")) ? "findAndRemove" : "findAndModify";
				state.collectionName = SmallUtils.asString(cmdArg);
				
				// upsert support
				if (map.containsKey("upsert")) {
					state.isUpsert = true;
				}
				
				state.sqlAggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND_AND_MODIFY;
				needsSqlAttachment = true;
				break;

			case MongoDbIntrospectionConstants.OP_AUTHENTICATE: // authenticate
				state.operationName = "authenticate";
				state.userName = SmallUtils.asString(map.get("user"));
				state.cpAggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_AUTHENTICATE;
				break;
						
			default: // all other operations are collection level operations
				state.operationName = SmallUtils.asString(cmdKey);
				state.collectionName = SmallUtils.asString(cmdArg);
				break;
				
			} // end switch

			// toggle writeType for non-sql operations
			if (state.sqlAggregationMethodType == 0) {
				state.cpAggregationMethodType = AggregationConstants.DB_METHOD_TYPE_MONGO_DB_COMMAND; // _Command Write
			}
			
			// set some general state variables
			setRowCountAndError(state, toBeCounted);

			Object query = map.get("query");
			
			// query any
			if ((op == MongoDbIntrospectionConstants.OP_FINDANDMODIFY || op == MongoDbIntrospectionConstants.OP_COUNT) && SmallUtils.isNullOrEmpty(query)) {
				state.isQueryAny = true;
			}

			MongoDbSensor.get().getConfig();
		}

		// add _CP:32005 attachment
		state.addConnectionPoolExitAttachment(serialNo);
		
		// if SqlExitAttachment must be added
		if (needsSqlAttachment) {
			// _SQL:32032 attachment
			state.addSqlExitAttachment(tag, serialNo);
		}
	}
	
	// -- private helper for db_command --
	private static int lookupOpCodeforOpName(Object cmdKey) {
		// Non-String keys and unknown names map to -1, which falls into the default branch in
		// db_command_exit.
		if (cmdKey == null) { return -1; }
		if (!(cmdKey instanceof String)) { return -1; }

		String opName = (String) cmdKey;
		if (opName.equals("count")) { return MongoDbIntrospectionConstants.OP_COUNT; }
		if (opName.equals("distinct")) { return MongoDbIntrospectionConstants.OP_DISTINCT; }
		if (opName.equals("findandmodify")) { return MongoDbIntrospectionConstants.OP_FINDANDMODIFY; }
		if (opName.equals("authenticate")) { return MongoDbIntrospectionConstants.OP_AUTHENTICATE; }
        return -1;
	}
	
	public void dbColl_all_enter(long sensors, Object tagO, int serialNo, String methodName, String collectionName, String userName, String dbName) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_all_enter(sensors, tagO, serialNo, methodName, collectionName, userName, dbName);
	}

	public void dbColl_find_exit(long sensors, Object tagO, int serialNo, Object dbCursorStateObj, Object queryObj, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_find_exit(sensors, tagO, serialNo, dbCursorStateObj, queryObj, isException);
	}

	public void dbColl_findOne_exit(long sensors, Object tagO, int serialNo, Object queryObject, Object idObject, Object readPrefObj, Object returnedDBObject, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_findOne_exit(sensors, tagO, serialNo, queryObject, idObject, readPrefObj, returnedDBObject, isException);
	}

	public void dbColl_distinct_exit(long sensors, Object tagO, int serialNo, String key, Object queryObj, Object readPrefObj, Object returnedList, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_distinct_exit(sensors, tagO, serialNo, key, queryObj, readPrefObj, returnedList, isException);
	}

	public void dbColl_getCount_exit(long sensors, Object tagO, int serialNo, Object queryObj, Object readPrefObj, Object countOptionsObj, long returnedCount, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_getCount_exit(sensors, tagO, serialNo, queryObj, readPrefObj, countOptionsObj, returnedCount, isException);
	}

	public void dbColl_insert_exit(long sensors, Object tagO, int serialNo, Object insertedObjects, Object writeConcern, Object returnedWriteResult, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_insert_exit(sensors, tagO, serialNo, insertedObjects, writeConcern, returnedWriteResult, isException);
	}

	public void dbColl_update_exit(long sensors, Object tagO, int serialNo, Object queryObj, Object modifications, boolean upsert, boolean multi, Object writeConcern, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_update_exit(sensors, tagO, serialNo, queryObj, modifications, upsert, multi, writeConcern, isException);
	}

	public void dbColl_remove_exit(long sensors, Object tagO, int serialNo, Object queryObj, Object writeConcern, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_remove_exit(sensors, tagO, serialNo, queryObj, writeConcern, isException);
	}

	public void dbColl_save_exit(long sensors, Object tagO, int serialNo, Object queryObj, Object writeConcern, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_save_exit(sensors, tagO, serialNo, queryObj, writeConcern, isException);
	}
	
	public void dbColl_findAndModify_exit(long sensors, Object tagO, int serialNo, Object queryObj, Object update, boolean upsert, Object returnedDBObject, boolean isException) {
		MongoDbIntrospectionDbCollectionWrapper.dbColl_findAndModify_exit(sensors, tagO, serialNo, queryObj, update, upsert, returnedDBObject, isException);
	}

	public void dbCursor_next_enter(TraceTag tag, int serialNo, Object dbCursorStateObj) {
		MongoDBState state = MongoDbSensor.getState(tag);
		
		if (!state.entryPointTracker.wasEnteredBy(serialNo)) {
			return;
		}

		// set DbCursorState if available
		if (dbCursorStateObj != null) {
			DbCursorState cursorState = (DbCursorState) dbCursorStateObj;
			state.dbCursorState = cursorState;
		}
	}
	
	public Object constructDbCursorState() {
		return new DbCursorState();
	}

	public void dbTcpConnector_call_enter(TraceTag tag, int serialNo) {
		MongoDBState state = MongoDbSensor.getState(tag);

		// add sensor attachments only for the first communication with the
		// database server inside a next() call.
		if (state.currentCallIsFirstInsideDbCursorNext()) {
			// add _CP:32000 attachment
			state.addConnectionPoolEntryAttachment(tag, serialNo);
			// add _SQL:32030 attachment
			state.addSqlEntryAttachment(tag, serialNo);
		}
	}
	
	public void dbTcpConnector_call_exit(TraceTag tag, int serialNo, Object readPreference, boolean isException, int returnedResponseSize, Object returnedFirstObject) {
		MongoDBState state = MongoDbSensor.getState(tag);

		// Evaluated once, so the entry-related data and the exit attachments below use the same
		// decision.
		boolean isFirstInsideNext = state.currentCallIsFirstInsideDbCursorNext();

		// only handle callback and returnedResponseSize data if call originated from a next() ...
		if (isFirstInsideNext) {
			// increase roundtrips counter
			state.roundTrips++;
			state.hasRoundtrips = true;
			// The response size overwrites any earlier row count.
			state.rowCount = returnedResponseSize;
		}

		// set readPreference name (e.g. from "com.mongodb.ReadPreference$PrimaryReadPreference@617daf9d" 
		// or  from "com.mongodb.ReadPreference$TaggableReadPreference" this should just get back
		// "Primary" or "Taggable"
		
		state.readPreference = getNameOfReadPreference(readPreference);
			
	
		// handle error of first object
		if (returnedFirstObject != null) {
			Map<?, ?> firstObject = SmallUtils.asMap(returnedFirstObject);
			state.firstObject = firstObject;
			// lastError becomes null when the first object is not a map.
			state.lastError = (firstObject == null) ? null : SmallUtils.asMap(firstObject.get("lastErrorObject"));
		}

		setException(state, isException);

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("tcp call exit: inside cursor next: " + isFirstInsideNext
				+ "; response size: " + returnedResponseSize + "; first: " + returnedFirstObject);
		}

		// add SQL-related attachments only for first inside cursor next()
		if (isFirstInsideNext) {
			// add _CP:32005 attachment
			state.addConnectionPoolExitAttachment(serialNo);
			// aggregation method type 49 _SQL Execute
			// add _SQL:32032 attachment
			state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT);
			state.addSqlExitAttachment(tag, serialNo);
		}
	}



	public void batchCursorNext_enter(TraceTag tag, int serialNo) {
		MongoDBState state = MongoDbSensor.getState(tag);

		boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		boolean isFirstInsideNext = state.currentCallIsFirstInsideDbCursorNext();

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("batch cursor enter: inside cursor: " + isFirstInsideNext
					+ "  outermost " + isOutermost
					+ "  thread " + Thread.currentThread());
		}
		
		// Only the first communication inside next() adds entry attachments and counts a
		// roundtrip; batchCursorNext_exit applies the same test.
		if (!isFirstInsideNext) {
			return;
		}
		
		// add _CP:32000 attachment
		state.addConnectionPoolEntryAttachment(tag, serialNo);
		// add _SQL:32030 attachment
		state.addSqlEntryAttachment(tag, serialNo);

		// increase roundtrips counter
		state.roundTrips++;
		state.hasRoundtrips = true;
	}

	
	
	public void batchCursorNext_exit(TraceTag tag, int serialNo, Object returnedListObj) {
		MongoDBState state = MongoDbSensor.getState(tag);

		boolean isOutermost = state.entryPointTracker.wasEnteredBy(serialNo);
		boolean isFirstInsideNext = state.currentCallIsFirstInsideDbCursorNext();
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("batch cursor exit: inside cursor: " + isFirstInsideNext
					+ "  outermost " + isOutermost);
		}

		if (!isFirstInsideNext) {
			return;
		}

		// row count from the size of the returned batch
		if (returnedListObj instanceof List<?>) {
			List<?> returnedList = (List<?>) returnedListObj;
			state.rowCount = returnedList.size();
		}

		// add _CP:32005 attachment
		state.addConnectionPoolExitAttachment(serialNo);
		
		// aggregation method type 49 _SQL Execute
		// add _SQL:32032 attachment
		state.setSqlAggregationMethodType(AggregationConstants.DB_METHOD_TYPE_MONGO_DB_NEXT);
		state.addSqlExitAttachment(tag, serialNo);
	}

	/* -- Implementation of RawDbObject replacements -- */

	public void writeResult_init_enter(TraceTag tag, Object commandResult) {
		MongoDBState state = MongoDbSensor.getState(tag);
		
		// transform commandResult object to Map and set as lastError
		state.lastError = SmallUtils.asMap(commandResult);
		
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("WriteResult.init() commandResult: " + commandResult);
		}
	}

	public void baseClusterWrappedServer_init_enter(TraceTag tag, Object dbAddress) {
		MongoDBState state = MongoDbSensor.getState(tag);
		
		// set state hasAccessedDB to TRUE
		state.hasAccessedDb = true;

		state.dbAddress = SmallUtils.asString(dbAddress);
		
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("BaseCluster$WrappedServer.init: address " + dbAddress);
		}
	}

	public void dbPort_go_exit(TraceTag tag, Object serverAddress) {
		MongoDBState state = MongoDbSensor.getState(tag);
		
		// set state hasAccessedDB to TRUE
		state.hasAccessedDb = true;
		
		state.dbAddress = SmallUtils.asString(serverAddress);
		
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("DBPort.go: serverAddress: " + serverAddress);
		}
	}


	/*
	 * Implementation of Javassist Binary Code Wrappers using Touch Sensors
	 */

	protected static void addBindValue(final MongoDBState state, final String key, final Object object) {
		// Null values are ignored.
		if (object == null) {
			return;
		}
		
		MongoDbSensor.get().getConfig();
		MongoDbSensor.get().getConfig();
	}

	/* -- Introspection helpers -- */
	
	public static final class KnownWriteConcern {
		public Object /*com.mongodb.WriteConcern */ writeConcernObj;
		public String fieldName;
	}
	
	private static ArrayList<KnownWriteConcern> knownWriteConcerns = null;

	/*
	 * Try to find a WriteConcern object's name by brute-force introspection.
	 * This method might return null, but sometimes finds the name of the
	 * "named WriteConcerns" as specified by public fields in the WriteConcern
	 * class.
	 */
	public static KnownWriteConcern getMatchingKnownWriteConcern(Object /*com.mongodb.WriteConcern*/ writeConcernObj) {
		if (writeConcernObj == null) { return null; }
		
		// lazy init
		if (knownWriteConcerns == null) {
			ArrayList<KnownWriteConcern> knownWriteConcernsTmp = new ArrayList<KnownWriteConcern>(13);
			// (1) loop over all public fields in the WriteConcern class
			// (2) seek out the static fields with the right type
			Class<?> c = writeConcernObj.getClass();
			Field[] fields = c.getFields();
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				
				// This logs every public field during the one-time scan, independent of the debug
				// flag.
				logMongoDb("c " + f.getType().getName() + "  fn " + f.getName());
				
				if (Modifier.isStatic(f.getModifiers()) && "com.mongodb.WriteConcern".equals(f.getType().getName())) {
					try {
						Object /*com.mongodb.WriteConcern*/ knownWriteConcernObj = f.get(null);
						String fieldName = f.getName();
						
						KnownWriteConcern kwc = new KnownWriteConcern();
						kwc.writeConcernObj = knownWriteConcernObj; // public static field WriteConcern.X value
						kwc.fieldName = fieldName; // string name, e.g. "SAFE"
						knownWriteConcernsTmp.add(kwc);
					} catch (Exception e) {
						Logger.log(Logger.LogLevel.WARNING, "mongodb   ", "exception while populating knownWriteConcerns");
						continue;
					}
				}
			}
			// The field is assigned only after the scan finishes, so the lookup below always
			// iterates a fully built list.
			knownWriteConcerns = knownWriteConcernsTmp;
		}
		// (3) iterate the populated list
		for (KnownWriteConcern kwc : knownWriteConcerns) {
			// Identity comparison: only the exact static instances read from the class match. An
			// equal but separately constructed WriteConcern yields null.
			if (kwc.writeConcernObj == writeConcernObj) { // pointer compare here
				return kwc;
			}
		}
		return null;
	}

	
    /**
	*  Get the name of a subclass of com.mongodb.ReadPreference. Name is something like
    *  "Primary", "PrimaryPreferred", "Secondary", "SecondaryPreferred", "Nearest",
    *  "Taggable". But if we're unlucky, it's f484 or similar
    * 
    *  @param readPreferenceObject object of subclass of com.mongodb.ReadPreference
    *  @return name of readPreferenceObject's class. null if readPreferenceObject is null
    */
    public static String getNameOfReadPreference(Object /*com.mongodb.ReadPreference*/ readPreferenceObject) {
    	if (readPreferenceObject != null) {
			String SUFFIX = "ReadPreference";
        	String name = readPreferenceObject.getClass().getName();
            // Worked example: "com.mongodb.ReadPreference$PrimaryReadPreference" gives start just
            // after '$', the text "PrimaryReadPreference", and the 14-character suffix is cut to
            // leave "Primary". With neither '$' nor '.', start becomes -1 + 1 = 0 and the whole
            // name is used.
            int start = name.lastIndexOf('$');
            if (start == -1) {
            	start = name.lastIndexOf('.');
            }
            start += 1;
            // Only a trailing "ReadPreference" is removed. A class named exactly
            // "com.mongodb.ReadPreference" therefore yields an empty string, not null.
            int end = name.endsWith(SUFFIX) ? name.length() - SUFFIX.length() : name.length();
            return name.substring(start, end);
        }
        return null;
    }
    
	
	public void entryPrologue(TraceTag tag, int serialNo, String classname, String methodName, int mongoDbCallId) {
		MongoDBState state = MongoDbSensor.getState(tag);
		// Only the first caller for this state becomes the entry point. State is cleared here at
		// the outermost entry and again at the outermost exit, so data never spans two outermost
		// calls.
		boolean isEntryPoint = state.entryPointTracker.tryToEnter(serialNo);
		if (isEntryPoint) {
			// The sensor stays inactive between prologue and epilogue. exitPrologue reads this
			// flag to decide whether to set the reactivation bit.
			state.isSensorActive = false;
			state.clear();
			state.entryMongodbCall = mongoDbCallId;
		} 
		state.currentMongoDbCall = mongoDbCallId;
		// Call id 1 is not counted. exitEpilogue decrements for the same ids, so entry and exit
		// must pass the same mongoDbCallId to keep the counter balanced.
		if (mongoDbCallId != MongoDbIntrospectionConstants.MONGODB_CALL_DB_CURSOR_NEXT) {
			state.numNonNextMongoDbCalls++;
		}
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			String entryOrInner = (isEntryPoint ? "outermost" : "inner call");
			logMongoDb(LOGTAG_EPTRAK + classname + "." + methodName + " entering, serialNo " + serialNo + ", "+ entryOrInner + "  thread " + Thread.currentThread());
		}
	
	}
		
	public IntrospectionResult entryEpilogue(TraceTag tag, int serialNo, int policy) {
		MongoDBState state = MongoDbSensor.getState(tag);
		state.isSensorActive = true;
		
		// generating side effects depends on policy
		switch (policy) {

		case POLICY_OUTERMOST:
			// Returns ON only for the serialNo that registered as entry point, so nested wrapped
			// calls produce no side effects.
			boolean isEntryPoint = state.entryPointTracker.wasEnteredBy(serialNo);
			return (isEntryPoint ? IntrospectionResult.ON : IntrospectionResult.OFF);

		case POLICY_FIRST_INSIDE_CURSOR_NEXT:
			return (state.currentCallIsFirstInsideDbCursorNext() ?
					IntrospectionResult.ON : IntrospectionResult.OFF);

		// POLICY_NEVER never returns ON. Unknown policy values fall into the default branch and
		// also return OFF.
		case POLICY_NEVER:
			return IntrospectionResult.OFF;

		default: // must never happen
			return IntrospectionResult.OFF;
		}
	}

	public long exitPrologue(long sensors, Object tagO, int serialNo) {
		long sensorsWithReactivation = sensors;
		if (tagO != null) {
			MongoDBState state = MongoDbSensor.getState((TraceTag) tagO);
			// The bit is added only while the flag set in entryEpilogue is still true; all other
			// bits of sensors are returned unchanged.
			if (state.isSensorActive) { // if mongodb sensor is active, reactivate it.
				sensorsWithReactivation |= SensorConstants.FLAG_MONGODB;
			}
		}
		return sensorsWithReactivation;
	}

	public IntrospectionResult exitEpilogue(TraceTag tag, int serialNo, String classname, String methodName, int mongoDbCallId, boolean hasNodeCreationBeenRequested) {
		MongoDBState state = MongoDbSensor.getState(tag);
		if (mongoDbCallId != MongoDbIntrospectionConstants.MONGODB_CALL_DB_CURSOR_NEXT) {
			state.numNonNextMongoDbCalls--;
		}
		// Clearing happens only when the outermost serialNo leaves; inner exits keep the
		// accumulated state.
		boolean isEntryPoint = state.entryPointTracker.tryToLeave(serialNo);
		if (isEntryPoint) {
			state.clear();
		}
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			String entryOrInner = (isEntryPoint ? "outermost" : "inner call");
			logMongoDb(LOGTAG_EPTRAK + classname + "." + methodName + " leaving, serialNo " + serialNo + ", "+ entryOrInner);
		}
		// The result depends only on whether node creation was requested, not on whether this was
		// the outermost call.
		return hasNodeCreationBeenRequested ? IntrospectionResult.ON : IntrospectionResult.OFF;
	}


	
	/*
	 * other stuff
	 */

	private final static String LOGTAG_EPTRAK = "[eptrak] ";

	protected static void logMongoDb(String msg) {
		Logger.logDebug("mongodb   ", Logger.Padding.INFO, msg);
	}


	/*
	 *  MongoDB-specific methods
	 * --------------------------------------------------------------------------------------------------------------
	 *  used outside of mongodb preinstrumentation (only inside mongodb sensor)
	 */

	protected static void setException(MongoDBState state, boolean isException) {
		// -- update exception state --
		if (isException) {
			state.hasException = true;
		}
	}

	protected static void setRowCountAndError(MongoDBState state) {
		setRowCountAndError(state, null);
	}
	
	protected static void setRowCountAndError(MongoDBState state, Object countedObjects) {
		
		// The count is reset to undefined first, so every early return below (exception, err,
		// ok=0, no "n") leaves -1 instead of a count from an earlier call.
		state.rowCount = ROW_COUNT_UNDEFINED;
		
		// -- update rowcount and error state --
		if (state.hasException || state.hasError) {
			return;
		}

		Map<?, ?> lastError = state.lastError;
		Map<?, ?> firstObject = state.firstObject;
		
		String err = (String) SmallUtils.lookupValue("err", lastError, firstObject);
		// err exists => this is an error
		if (err != null) {
			// set error state
			state.hasError = true;
			return;
		}

		// an error is indicated by (ok=0)
		Number okCode = SmallUtils.asNumber(SmallUtils.lookupValue("ok", lastError, firstObject));
		if (okCode != null && okCode.intValue() == 0) { 
			// set error state
			state.hasError = true;
			return;
		}
		
		// provided collection to count objects from
		if (countedObjects != null) {
			state.rowCount = SmallUtils.getCount(countedObjects);
			return;
		}
		
		// provided value of write result
		if (state.writeResultN != ROW_COUNT_UNDEFINED) {
			state.rowCount = state.writeResultN;
			return;
		}

		// write result value
		Number n = SmallUtils.asNumber(SmallUtils.lookupValue("n", state.lastError, state.firstObject));
		if (n == null) {
			return;
		}

		// "n" may be a long; it is clamped so it fits the int rowCount.
		state.rowCount = SmallUtils.intFromLongClampedToIntMax(n.longValue());
	}
	
	
	protected static void setWriteConcern(MongoDBState state, Object writeConcernObj) {
		KnownWriteConcern kwc = getMatchingKnownWriteConcern(writeConcernObj);
		if (kwc != null) {
			state.writeConcern = kwc.fieldName;
		} else {
			// Reset explicitly, so a concern matched on an earlier call does not carry over.
			state.writeConcern = null;
		}
	}

	protected static void setQueryAny(MongoDBState state, Object queryObj) {
		// Null or empty queries count as matching all documents. The query text is replaced only
		// for a non-null query; otherwise the previous text stays.
		if (SmallUtils.isNullOrEmpty(queryObj)) {
			state.isQueryAny = true;
		} else {
			state.isQueryAny = false;
		}
		if (queryObj != null) {
			state.query = queryObj.toString();
		}
	}
	
	private static final int NUM_INITIAL_LOGGED_THROWABLES = 100;
	private static final int NUM_THROWABLES_PER_LOG = 5987;
	/**
	 * The counter starts at -100, so the first 100 calls (counter -99 up to 0) all log. After
	 * that, values 1..5986 return early. When the counter reaches 5987 it is reset to 0 and that
	 * call logs, so from then on one call in every 5987 is logged.
	 */
	private static int loggedThowableCounter = -NUM_INITIAL_LOGGED_THROWABLES;
	

	/*
	 * Avoid continue logging the same throwable too many times to the logger.
	 */
	public void logThrowable(long sensors, Object tagO, Throwable mongoDbThrowable, String contextText, Object involvedObj) {
		loggedThowableCounter++;

		// stop if throwable was already logged too many times.
		// continue every now and then, but not too often.
		if (loggedThowableCounter >= NUM_THROWABLES_PER_LOG) {
			loggedThowableCounter = 0;
		} else if (loggedThowableCounter > 0) {
			return;
		}

		MongoDBIntrospectionWrapper.doLogThrowable(sensors, tagO, mongoDbThrowable, contextText, involvedObj);
	}
	
	public void doLogThrowable(TraceTag tag, Throwable mongoDbThrowable, String contextText, Object involvedObj) {
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("logThrowable: " + contextText +
					": caught " + mongoDbThrowable.getClass().getName() +
					"  message " + mongoDbThrowable.getMessage());
			logMongoDb("  involved: " + (involvedObj == null ? null : involvedObj.getClass().getName()));
		}
	}

	/*
	 * transform com.mongodb.ServerAddress to address string
	 */
	public String serverAddressToString(Object serverAddressObj) {
		
		String ret = SmallUtils.asString(serverAddressObj);
		
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("    server address: " + ret);
		}
		return ret;
	}

	/*
	 * transform com.mongodb.ServerAddress list object to address string, using the first ServerAddress object
	 */
	@SuppressWarnings("unchecked")
	public String listOfServerAddressToString(Object serverAddressListObj) {
		String ret;
		List<? extends Object> serverAddressList = (List<? extends Object>) serverAddressListObj;
		// A null argument throws NullPointerException. Only the first address of the list is used,
		// and an empty list yields null.
		if (serverAddressList.isEmpty()) {
			ret = null;
		} else {
			String serverAddressAsString = SmallUtils.asString(serverAddressList.get(0));
			ret = serverAddressAsString;
		}

		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("    server address: " + ret);
		}
		return ret;
	}
	
	
	/*
	 * set server address to state
	 */
	public void setMongoServerAddressString(TraceTag tag, String serverAddress) {
		MongoDBState state = MongoDbSensor.getState(tag);
		state.mongoServerAddress = serverAddress;
		
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("    server address on sensorstate: " + state.mongoServerAddress);
		}
	}
	
	public void setMongoServerAddress(TraceTag tag, Object serverAddressObj ) {
		MongoDBState state = MongoDbSensor.getState(tag);
		state.mongoServerAddress = SmallUtils.asString(serverAddressObj);
		
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logMongoDb("    server address on sensorstate: " + state.mongoServerAddress);
		}
	}

	
	public void setWriteResultN(TraceTag tag, int writeN ) {
		MongoDBState state = MongoDbSensor.getState(tag);
		state.writeResultN = writeN;
	}
}
