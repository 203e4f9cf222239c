/*
 * Instruments MongoDB async driver calls by swapping the application's callback for a
 * WrappedSingleResultCallback that carries a WireOp describing the request: protocol, database,
 * collection, server, parameters and row count. Collection calls build their WireOp straight from
 * the intercepted arguments. Iterable calls start from a template WireOp, copy it on the outermost
 * entry per serial and keep it in the tag's MongoDBState until the matching exit clears it. The
 * WireOp can also be moved between that state and a reflectively accessed field on driver objects.
 * When an AsyncApiCall prepares, attachments are created and the call started; onResult_enter
 * later consumes the pending async link to start a linked subpath.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AsyncApiCallNoLink;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.Field;
import java.util.List;

public final class Mongo3AsyncIntrospection {

	/**
	 * Tag passed to Logger.logDebug by the three log helpers at the end of the class.
	 */
	protected static final String MONGO3_ASYN_LOG_PREFIX = "mongo3Asyn";

	/**
	 * Field name used reflectively to store a WireOp on driver objects and read it back, in
	 * storeThreadLocalWopInObject, loadWopFromObjectToThreadLocal and
	 * MongoIterable_wrapCallback_enter.
	 */
	private static final String RUXIT_WIRE_OP_FIELD_NAME = "ruxitWireOp";

	/**
	 * One shared instance whose get() supplies the method hash for every AsyncApiCallNoLink
	 * created in this class.
	 */
	private static final LazyMethodHash MONGO_ASYNC_METHODHASH = new LazyMethodHash("MongoDB", "Database request");

	public Object MongoCollectionImpl_insertLink(TraceTag tag, Object thisMongoCollection/* BSonProvide */
			, String method, String dbName, String collName, String serverAddress, Object writeConcernObj, Object requestObj, Object update, Object requestOptions, Object callback) {
		// Default answer: unless the async call prepares, the driver keeps the application's own
		// callback, even when a wrapper was built.
		Object result = callback;
		WireOp wop = new WireOp();
		// The protocol must be set first because buildParameter and buildRowCount both switch on
		// it.
		wop.setWopProtocolByMethodName(method);
		wop.dbName = dbName;
		wop.collName = collName;
		wop.serverAddress = serverAddress;
		wop.writeConcern = SmallUtils.asString(writeConcernObj);
		wop.parameters = buildParameter(wop.wopProtocol, thisMongoCollection, method, requestObj, update, requestOptions);
		// Example: inserting a list of 3 documents gives rowCount 3, a single non-list document
		// gives 1, and every other protocol gives 0.
		wop.rowCount = buildRowCount(wop.wopProtocol, requestObj);
		
		if(DebugFlags.debugMongoDbIntrospectionJava){
			logMongoDb("parameters: "+wop.parameters + ", rowCount: "+wop.rowCount);
		}
		
		AsyncApiCall asyncCall = new AsyncApiCallNoLink(MongoDbSensor.get(), MONGO_ASYNC_METHODHASH.get());
		WrappedSingleResultCallback wrapped = SingleResultCallbackWrapperFactory.createWrapper(callback, asyncCall, wop);

		// A null wrapper means the factory did not wrap this callback, so nothing is prepared or
		// started.
		if (wrapped == null) {
			return callback;
		}

		// Attachments are created only after prepare succeeds and before start; on failure the
		// wrapper is discarded and result stays the original callback.
		if (asyncCall.prepare(tag)) {
			wrapped.createAttachments();
			asyncCall.start();
			result = wrapped;
		} else {
			if(DebugFlags.debugMongoDbIntrospectionJava){
				logNegative("failed to insert async call.");
			}
		}

		if(DebugFlags.debugMongoDbIntrospectionJava){
			logPositive("inserted async link for " + dbName + "." + collName + "." + method);
		}
		return result;
	}

	/**
	 * Renders the request as text according to protocol; returns null for protocols not handled
	 * here and for inserts that are not a non-empty List.
	 */
	private static String buildParameter(WireOpProtocol wopProtocol, Object thisMongoCollection, String method, Object requestObj, Object update, Object requestOptions) {
		boolean isUpsert=false;
		switch (wopProtocol) {
		case WOP_DELETE_COMMAND:
			// Delete logs only its filter, converted through the collection's toBsonDocument.
			return toJson(thisMongoCollection, requestObj);
		case WOP_COUNT:
			return SmallUtils.asString(requestObj);
		case WOP_INSERT_COMMAND: {
			// Only the first document of a non-empty list is shown; an empty list or a single
			// document falls through to break and yields null.
			if (requestObj instanceof List<?>) {
				List<?> requestObjectList = (List<?>) requestObj;
				int rowCount = requestObjectList.size();
				if (rowCount > 0) {
					return String.valueOf(requestObjectList.get(0));
				}
			}
		}
			break;
		case WOP_UPDATE_COMMAND:
		case WOP_FIND_AND_MODIFY: {
			// The upsert flag is read reflectively, and only when the options class name is one of
			// these two; any other options type leaves isUpsert false.
			if(requestOptions.getClass().getName().equals("com.mongodb.client.model.FindOneAndReplaceOptions") 
					|| requestOptions.getClass().getName().equals("com.mongodb.client.model.FindOneAndUpdateOptions")) {
					isUpsert = (Boolean)Reflection.invokeMethod(requestOptions, "isUpsert");
			}
			
			
			String filterAsJsonString = toJson(thisMongoCollection, requestObj);
			String updateAsJsonString = toJson(thisMongoCollection, update);
			String updateType;
			//{filter={ "_id" : 2 }, update={ "$set" : { "_id" : 2 , "id_String" : "..."}}, isMulti=false, isUpsert=false, updateType=UPDATE]
			if ("replaceOne".equals(method) || "findOneAndReplace".equals(method)) {
				updateType = "REPLACE";
			} else if ("updateOne".equals(method) || "updateMany".equals(method) || "findOneAndUpdate".equals(method)) {
				updateType = "UPDATE";
			} else if ("findOneAndDelete".equals(method)){
				updateType = "REMOVE";
			} else {
				updateType = "UNSUPPORTED";
			}
			// Example output: [filter={ "_id" : 2 }, update={ "$set" : ... }, isMulti=false,
			// isUpsert=false, updateType=UPDATE].
			return "[filter=" + filterAsJsonString + ", update="+updateAsJsonString+", isMulti=" + "updateMany".equals(method) +", isUpsert=" + isUpsert + ", updateType=" + updateType + "]";
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * Counts documents only for inserts; every other protocol reports 0.
	 */
	private static int buildRowCount(WireOpProtocol wopProtocol, Object requestObj) {
		if (wopProtocol == WireOpProtocol.WOP_INSERT_COMMAND) {
			if (requestObj instanceof List<?>) {
				List<?> requestObjectList = (List<?>) requestObj;
				return requestObjectList.size();
			} else {
				return 1;
			}
		}
		return 0;
	}
	

    /**
     * Converts a Bson value to JSON text using the codecs of the driver object that owns it,
     * chosen by that object's class name. It returns "" for a null value or, on distinct
     * iterables, a missing field, and null when a driver class can't be loaded.
     */
    private static String toJson(Object toBsonProvider, Object bson) {
        if (bson == null) {
            return "";
        }
        try {
        	// Distinct iterables are tried under two field spellings, "documentclass" then
        	// "documentClass", before giving up with "".
        	if(toBsonProvider.getClass().getName().equals("com.mongodb.async.client.DistinctIterableImpl")) {
				Object docClass = Reflection.getFieldValue(toBsonProvider, "documentclass");
				if(docClass==null){
					docClass = Reflection.getFieldValue(toBsonProvider, "documentClass");
				}
				if(docClass==null){
					if(DebugFlags.debugMongoDbIntrospectionJava){
						logNegative("documentClass not found on "+toBsonProvider.getClass().getName());	
					}
					return "";
				}
				Object codecRegistry = Reflection.getFieldValue(toBsonProvider, "codecRegistry");
				if (codecRegistry == null) {
					if (DebugFlags.debugMongoDbIntrospectionJava) {
						logNegative("codecRegistry not found on " + toBsonProvider.getClass().getName());
					}
					return "";
				}
				// The interface is loaded from the registry's own class loader without
				// initializing it, so the reflective lookup matches the driver's types.
				Class<?> codecRegistryIf = Class.forName("org.bson.codecs.configuration.CodecRegistry", false, codecRegistry.getClass().getClassLoader());
				if(codecRegistryIf==null && DebugFlags.debugMongoDbIntrospectionJava){
					logNegative("codecRegistryIf not found on "+toBsonProvider.getClass().getName());	
				}
	            // The first parameter type is the runtime class of the documentClass value, not a
	            // fixed Class.class as in the find path.
	            final Object bsonDocument = Reflection.invokeMethod(bson, "toBsonDocument", new Class[]{docClass.getClass(), codecRegistryIf}, new Object[]{docClass, codecRegistry});
	            return SmallUtils.asString(Reflection.invokeMethod(bsonDocument, "toJson"));
        	} else if (toBsonProvider.getClass().getName().equals("com.mongodb.async.client.FindIterableImpl")) {
				// Find iterables read only the "documentclass" spelling and pass Class.class as
				// the first parameter type.
				Object docClass = Reflection.getFieldValue(toBsonProvider, "documentclass");
				Object codecRegistry = Reflection.getFieldValue(toBsonProvider, "codecRegistry");
				Class<?> codecRegistryIf = Class.forName("org.bson.codecs.configuration.CodecRegistry", false, codecRegistry.getClass().getClassLoader());

	            final Object bsonDocument = Reflection.invokeMethod(bson, "toBsonDocument", new Class[]{Class.class, codecRegistryIf}, new Object[]{docClass, codecRegistry});
	            return SmallUtils.asString(Reflection.invokeMethod(bsonDocument, "toJson"));
        	}
            // Any other owner, such as a collection, is asked for toBsonDocument(Bson), with the
            // Bson interface loaded from the owner's loader.
            final ClassLoader classLoader = toBsonProvider.getClass().getClassLoader(); // expecting classloader to contain mong3Impl
            final Object filterAsBsonDoc = Reflection.invokeMethod(toBsonProvider, "toBsonDocument", new Class[]{classLoader.loadClass("org.bson.conversions.Bson")}, new Object[]{bson});
            return SmallUtils.asString(Reflection.invokeMethod(filterAsBsonDoc, "toJson"));
        } catch (ClassNotFoundException e) {
        	if(DebugFlags.debugMongoDbIntrospectionJava){
        		logNegative("can't convert to json: "+e.getMessage());
        	}
            return null;
        }
    }

	/**
	 * The three helpers differ only in Padding: INFO for plain data, ABORT for failures and
	 * SUCCESS for completed steps.
	 */
	protected static void logMongoDb(String msg) {
		Logger.logDebug(MONGO3_ASYN_LOG_PREFIX, Logger.Padding.INFO, msg);
	}

	protected static void logNegative(String msg) {
		Logger.logDebug(MONGO3_ASYN_LOG_PREFIX, Logger.Padding.ABORT, msg);
	}

	protected static void logPositive(String msg) {
		Logger.logDebug(MONGO3_ASYN_LOG_PREFIX, Logger.Padding.SUCCESS, msg);
	}

	/**
	 * Builds a template holding only server, database and collection; protocol and parameters are
	 * filled later on a copy in MongoIterable_wrapCallback_enter.
	 */
	public WireOp MongoCollectionImpl_createWireOp(String dbName, String collName, String serverAddress) {
		WireOp wireOpForThisIterable = new WireOp();
		wireOpForThisIterable.serverAddress = serverAddress;
		wireOpForThisIterable.dbName = dbName;
		wireOpForThisIterable.collName = collName;
		return wireOpForThisIterable;
	}


	/**
	 * Returns the wrapper the driver should call instead of callback, or callback itself when no
	 * WireOp can be found or the factory declines. Entry is paired with
	 * MongoIterable_wrapCallback_exit through the same serial.
	 */
	public Object MongoIterable_wrapCallback_enter(TraceTag tag, int serial, Object thisMongoIterable, String methodName, WireOp wireop, Object callback, boolean createAsyncLink) {

		WireOp resolvedWireOp = wireop;
		if(resolvedWireOp==null){
			// Without a template argument, find iterables fall back to the WireOp stored earlier
			// in their reflective field.
			if(thisMongoIterable.getClass().getName().equals("com.mongodb.async.client.FindIterableImpl")){
				Field wireOpField = Reflection.findField(thisMongoIterable.getClass(), RUXIT_WIRE_OP_FIELD_NAME);
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logNegative("found: " + wireOpField.getDeclaringClass().getName());
				}
				resolvedWireOp = (WireOp) Reflection.getField(wireOpField, thisMongoIterable);
			}
			if(resolvedWireOp==null){
				if(DebugFlags.debugMongoDbIntrospectionJava){
					logNegative("can't wrap callback: wireOp == null on "+thisMongoIterable.getClass().getName());	
					Thread.dumpStack();
				}
				return callback;
			}
		}
		
		MongoDBState state = MongoDbSensor.getState(tag);

		WireOp clonedWireOp;

		// Only the outermost entry builds a WireOp. It works on a copy so setting protocol and
		// parameters leaves the iterable's template unchanged, and publishes the copy on the state
		// for nested calls.
		if (state.entryPointTracker.tryToEnter(serial)) {
			clonedWireOp = resolvedWireOp.createCopy();
			state.setWop(clonedWireOp);
			clonedWireOp.setWopProtocolByMethodName(methodName);
			
			Object filterBson = Reflection.getFieldValue(thisMongoIterable, "filter");
			if(filterBson==null){
				if(DebugFlags.debugMongoDbIntrospectionJava){
					logNegative("filter not found on "+thisMongoIterable.getClass().getName());	
				}
			}
			
			// A missing filter reaches toJson as null and so becomes empty parameters.
			clonedWireOp.parameters = toJson(thisMongoIterable, filterBson);
			
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logPositive("most outer call. create WireOp: " + clonedWireOp.toString());
			}
		} else {
			// Nested calls reuse the outer call's WireOp so they report the same request.
			clonedWireOp = state.getWop();
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logPositive("inner call. using existing WireOp: " + clonedWireOp.toString());
			}
		}

		WrappedSingleResultCallback  wrapped;
		// Only with createAsyncLink is an AsyncApiCall prepared; otherwise the wrapper just
		// carries the WireOp.
		if(createAsyncLink) {
			AsyncApiCall asyncCall = new AsyncApiCallNoLink(MongoDbSensor.get(), MONGO_ASYNC_METHODHASH.get());
			wrapped = SingleResultCallbackWrapperFactory.createWrapper(callback, asyncCall, clonedWireOp);
	
			if (wrapped == null) {
				return callback;
			}
	
			// Unlike MongoCollectionImpl_insertLink, the wrapper is returned even when prepare
			// fails.
			if (asyncCall.prepare(tag)) {
				wrapped.createAttachments();
				asyncCall.start();
			} else {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logNegative("failed to insert async call.");
				}
			}
		} else {
			wrapped = SingleResultCallbackWrapperFactory.createWrapper(callback, clonedWireOp);
			if (wrapped == null) {
				return callback;
			}
		}

		return wrapped;

	}

	
	/**
	 * Returns ON when no outer iterable call is active, or when the active one is a forEach or
	 * into operation; otherwise OFF.
	 */
	public IntrospectionResult OperationsIterable_shouldWrapCallback(TraceTag tag) {
		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.getWop() == null) {
			if(DebugFlags.debugMongoDbIntrospectionJava){
				logPositive("wrap OK - in OperationIterable - most outer call.");
			}
			return IntrospectionResult.ON;
		} else {
			boolean ret = state.getWop().wopProtocol == WireOpProtocol.WOP_FOR_EACH || state.getWop().wopProtocol == WireOpProtocol.WOP_INTO;
			if(DebugFlags.debugMongoDbIntrospectionJava){
				logPositive("wrap of OperationIterable: "+ret);
			}
			return ret ? IntrospectionResult.ON : IntrospectionResult.OFF;
		}
	}
	

	public void MongoIterable_wrapCallback_exit(TraceTag tag, int serial, String methodName) {
		try {
			MongoDBState state = MongoDbSensor.getState(tag);

			// tryToLeave succeeds only for the serial that entered first, so nested exits leave
			// the shared WireOp in place.
			if (state.entryPointTracker.tryToLeave(serial)) {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					logPositive("exit most outer call. clean WireOp on MongoDBSensorState.");
				}
				state.setWop(null);
			}
		} catch (Throwable t) {
			// Any failure is passed to the common handler instead of being thrown into the
			// driver's code.
			IntrospectionBase.handleException(MongoDbSensor.get(), MONGO3_ASYN_LOG_PREFIX, t, tag);
		}
	}

	/**
	 * Prefers the WireOp of the active outer call and falls back to the argument when none is set.
	 */
	public WireOp FindIterable_execute(TraceTag tag, WireOp wireop) {
		MongoDBState state = MongoDbSensor.getState(tag);
		if (state.getWop() == null) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logNegative("execute called without MongoDBState.WireOp set!");
			}
			return wireop;
		}
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logPositive("found WireOp on MongoDBSensorState: " + state.getWop().toString());
		}
		return state.getWop();
	}

	public void storeThreadLocalWopInObject(TraceTag tag, Object destination) {
		MongoDBState state = MongoDbSensor.getState(tag);
		
		if(state.getWop() == null){
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logNegative("MongoDBState.WireOp not set");
			}
			return;
		}
		
		// Stores the very WireOp held in the state, not a copy, on the destination.
		Reflection.setFieldValue(RUXIT_WIRE_OP_FIELD_NAME, destination, state.getWop());
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			logPositive("MongoDBState.WireOp set on " + destination.getClass().getName());
		}
	}

	public void loadWopFromObjectToThreadLocal(TraceTag tag, Object source) {
		MongoDBState state = MongoDbSensor.getState(tag);

		if (state.getWop() != null) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logNegative("MongoDBState.WireOp already set - overwrite it");
			}
		}

		// An existing WireOp is overwritten only when the field actually holds a WireOp; otherwise
		// the state stays as it was.
		Object fieldValue = Reflection.getFieldValue(source, RUXIT_WIRE_OP_FIELD_NAME);

		if (fieldValue instanceof WireOp) {
			state.setWop((WireOp) fieldValue);
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				logPositive("MongoDBState.WireOp set from " + source.getClass().getName());
			}
		}
	}
	
	
	// ****************************************
    // AsyncQueryBatchCursor
    // ****************************************

	public void AsyncQueryBatchCursor_getMore(TraceTag tag, Object callback) {
		
		// Only callbacks already wrapped here are extended; each call gives the existing wrapper a
		// fresh AsyncApiCall and new attachments.
		if(!(callback instanceof WrappedSingleResultCallback)){
			if(DebugFlags.debugMongoDbIntrospectionJava){
		        logNegative("callback ! instanceof WrappedSingleResultCallback");	
			}
			return;
		}
		
		AsyncApiCall asyncCall = new AsyncApiCallNoLink(MongoDbSensor.get(), MONGO_ASYNC_METHODHASH.get());
		
		if (asyncCall.prepare(tag)) {

			WrappedSingleResultCallback castedCallback = (WrappedSingleResultCallback) callback;
			castedCallback.extendWithAsyncApiCall(asyncCall);

			castedCallback.createAttachments();

			asyncCall.start();

		} else {
			if(DebugFlags.debugMongoDbIntrospectionJava){
				logNegative("failed to insert async call.");
			}
		}
	}
	

	// ****************************************
    // SingleResultCallback
    // ****************************************

	public IntrospectionResult SingleResultCallback_onResult_enter(TraceTag tag, int serial) {
		// Returns OFF unless a link is pending on the state. With the sentinel
		// CALLBACK_WITHOUT_ASYNC_LINK it returns ON without starting a subpath; otherwise it
		// starts a subpath with uplink when none is running yet.
		MongoDBState state = MongoDbSensor.getState(tag);

		if (state.asyncLinkToCallback == null) {
			return IntrospectionResult.OFF;
		}

		if(DebugFlags.debugMongoDbIntrospectionJava) {
			logPositive("SingleResultCallback_onResult_enter called by our wrapper > create node.");
		}
		
		try {
			
			if(state.asyncLinkToCallback == MongoDBState.CALLBACK_WITHOUT_ASYNC_LINK) {
				if(DebugFlags.debugMongoDbIntrospectionJava) {
					logPositive("CALLBACK_WITHOUT_ASYNC_LINK found - returning. onThread: " + tag.isSubPathStarted());
				}
				
				return IntrospectionResult.ON;

			} else if (!tag.isSubPathStarted()) {
				boolean ok = tag.startSubPathWithUplink(MongoDbSensor.get(), serial, state.asyncLinkToCallback);
				if (!ok) {
					if (DebugFlags.debugMongoDbIntrospectionJava) {
						logNegative("failed to start subpath for applications onResult()");
					}
				}
			}
		} finally {
			// The pending link is cleared on every path after the null check, including the
			// sentinel return, so a later onResult on this tag returns OFF until a new link is
			// set.
			state.asyncLinkToCallback = null;
		}

		return IntrospectionResult.ON;
	}

}
