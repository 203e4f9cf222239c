/*
 * Traces Datastax 4 driver sessions by hooking session execute, channel lookup, batch add/addAll
 * and bound-statement accessors. DefaultSessionExecuteEnter checks the declared result type to
 * decide between a sync and an async call and creates the SQL attachments in the per-tag
 * DatastaxState. DefaultSessionGetChannelExit and the exit hooks fill the connection pool
 * attachment. The exit hooks close the link insertion area: ExitBeforeDefault does so for sync
 * calls and Exit does so for async ones, after which Exit clears the state. Bind values live in a
 * static weak identity map keyed by statement object; they are carried from statement to statement
 * on builder and copy calls, and are read whenever an SQL attachment is filled.
 */
package com.dynatrace.agent.introspection.cql.datastax4;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AsyncApiCallNoLink;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.cql.AbstractCqlState;
import com.dynatrace.agent.introspection.cql.CqlBindValuesLogic;
import com.dynatrace.agent.introspection.cql.CqlSensor;
import com.dynatrace.agent.introspection.cql.DatastaxConnectionData;
import com.dynatrace.agent.introspection.cql.DatastaxState;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.WeakIdentityHashMap;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.LinkedHashMap;
import java.util.concurrent.CompletionStage;

/**
 * Class that implements logic for tracing sessions from Datastax 4 driver.
 */
public final class DatastaxIntrospection {

	/**
	 * Method identity given to the AsyncApiCallNoLink node created when an execute call returns a
	 * CompletionStage.
	 */
	private static final LazyMethodHash CQL_SESSION_EXECUTE = new LazyMethodHash("Session", "execute");

	/**
	 * Method identity for the synthetic zero-length child node recorded for each statement passed
	 * to addAll.
	 */
	private static final LazyMethodHash CQL_BATCHSTATEMENT_ADD = new LazyMethodHash("BatchStatement", "add");

	/**
	 * Query text put on the addAll node itself; each statement's real query goes on its own child
	 * node.
	 */
	private static final String BATCH_ADD_ALL_SQL_QUERY_SUBSTITUTE = "Iterable<BatchableStatement>";

	/**
	 * Keyed by session identity with weak keys, so sessions are not kept alive; every access
	 * synchronizes on the map. Entries are written only when getChannel yields connection data
	 * with a host.
	 */
	private static final WeakIdentityHashMap<Object, DatastaxConnectionData> SESSION_CONNECTION_DATA_CACHE = new WeakIdentityHashMap<>();

	/**
	 * Bind values per statement object by identity; every read and write synchronizes on the map.
	 * A statement derived from another gets an entry through transferBindValuesInternal.
	 */
	private static final WeakIdentityHashMap<Object, LinkedHashMap<String, String>> BIND_VALUES_CACHE = new WeakIdentityHashMap<>();

	// public com.datastax.oss.driver.api.core.cql.ResultSet
	// com.datastax.oss.driver.api.core.session.Session.execute(com.datastax.oss.driver.api.core.cql.Statement<?>)
	// and
	// public
	// java.util.concurrent.CompletionStage<com.datastax.oss.driver.api.core.cql.AsyncResultSet>
	// com.datastax.oss.driver.api.core.session.Session.executeAsync(com.datastax.oss.driver.api.core.cql.Statement<?>)
	public IntrospectionResult DefaultSessionExecuteEnter(TraceTag tag, int serialNo, Object request, Object resultType,
			Object thisSession) {
		// Only the first serialNo to enter is traced, so a nested execute (execute calling
		// executeAsync) returns OFF and does not add a second node.
		DatastaxState state = CqlSensor.getDatastaxState(tag);
		if (!state.sessionEntryPointTracker.tryToEnter(serialNo)) {
			return IntrospectionResult.OFF;
		}

		// Without a statement or a session there is no query or keyspace to record.
		if (request == null || thisSession == null) {
			return IntrospectionResult.OFF;
		}

		ReflectiveInvoker invoker = CqlSensor.get().getReflectiveInvoker();
		String query = DatastaxReflection.getQuery(invoker, request);
		String keyspace = DatastaxReflection.getKeyspaceOptional(invoker, thisSession);

		// in newer versions of the driver, session.execute just returns the future.
		// due to that we do not create link node and any children in this case
		boolean isAsyncCall = false;
		// When async tracing is disabled, isAsyncCall stays false and every call takes the sync
		// path: attachments go on the current node and ExitBeforeDefault ends the link area.
		if (!AgentOptions.optionDisableAsyncDatastax4TracingJava) {
			Class<?> rawResultType = DatastaxReflection.getRawType(invoker, resultType);
			// For example, executeAsync declares CompletionStage<AsyncResultSet>, whose raw type
			// is CompletionStage, so the call is async; execute declaring ResultSet is sync.
			isAsyncCall = CompletionStage.class.isAssignableFrom(rawResultType);
		}

		AsyncApiCallNoLink asyncApiCall = null;

		if (isAsyncCall) {
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebugF("cql       ", " create async api node and attachments for serialNo=%d", serialNo);
			}

			asyncApiCall = new AsyncApiCallNoLink(CqlSensor.get(), CQL_SESSION_EXECUTE.get());
			// prepare must succeed before getSyntheticPath and getSerialNo can be used below.
			boolean success = asyncApiCall.prepare(tag);
			// abort, if we could not create the asyncApiCall
			if (!success) {
				return IntrospectionResult.OFF;
			}
		}

		if (asyncApiCall != null) {
			// Attachments go on the async node's synthetic path and serial number, so they
			// describe the async node rather than the caller's node.
			state.createAttachmentsAtMethodEntry(asyncApiCall.getSyntheticPath(), asyncApiCall.getSerialNo(), query,
					keyspace);

			asyncApiCall.start();
			// A non-null asyncExecuteCall is what AddAsyncCallback, ExitBeforeDefault and Exit
			// check to tell the async branch from the sync one.
			state.asyncExecuteCall = asyncApiCall;

			// start updating the link tag, so it encloses the epilog of this call
			tag.startLinkInsertionArea(CqlSensor.get(), serialNo);
		} else {
			// Sync case: the attachments belong to the node of the current call, identified by
			// serialNo.
			state.createAttachmentsAtMethodEntry(tag.subPath.getSubPathRef(), serialNo, query, keyspace);
		}

		if (CqlSensor.get().getConfig().isCaptureBindValues()) {
			// Relies on createAttachmentsAtMethodEntry having just set the SQL attachment; the
			// request object is the key into BIND_VALUES_CACHE.
			getBindValuesAndFillAttachment(state.getSqlAttachment(), request);
		}

		return IntrospectionResult.ON;
	}

	/**
	 * Opens the link insertion area for serialNo on its own, the same step the async branch of
	 * DefaultSessionExecuteEnter performs.
	 */
	public void DefaultSessionExecuteInsertLink(TraceTag tag, int serialNo) {
		// start updating the link tag, so it encloses the epilog of this call
		tag.startLinkInsertionArea(CqlSensor.get(), serialNo);
	}

	// public CompletionStage<Channel>
	// com.datastax.oss.driver.internal.core.session.DefaultSession.getChannel(Node,
	// String)
	public void DefaultSessionGetChannelExit(TraceTag tag, /* This */Object session, Object node, Object returnValue) {
		DatastaxState state = CqlSensor.getDatastaxState(tag);
		// A null channel stage gives no node to read an address from.
		if (returnValue == null) {
			return;
		}

		// Channel lookups outside a traced execute are ignored, so connection data is only
		// recorded for calls that have attachments.
		if (!state.sessionEntryPointTracker.isEntered()) {
			return;
		}

		ReflectiveInvoker invoker = CqlSensor.get().getReflectiveInvoker();
		Object address = DatastaxReflection.getAddressFromNode(invoker, node);
		DatastaxConnectionData connectionData = DatastaxConnectionData.createFromAddress(address);

		// Data without a host is never cached, so it cannot replace a host cached earlier for the
		// same session; the attachment is still filled below.
		if (connectionData.hasDbHost()) {
			synchronized (SESSION_CONNECTION_DATA_CACHE) {
				SESSION_CONNECTION_DATA_CACHE.put(/*
													 * com.datastax.oss.driver.internal.core.session.
													 * DefaultSession
													 */ session, connectionData);
			}
		}

		state.fillConnectionPoolAttachment(connectionData);
	}

	// public
	// java.util.concurrent.CompletionStage<com.datastax.oss.driver.api.core.cql.AsyncResultSet>
	// com.datastax.oss.driver.api.core.session.Session.executeAsync(com.datastax.oss.driver.api.core.cql.Statement<?>)
	// NOTE: both DefaultSession.execute and DefaultSession.executeAsync end up
	// calling DefaultSession.executeAsync
	// we add a callback to the completion stage we get from DefaultSession.execute
	// (also DefaultSession.executeAsync)
	// in execute, the completion stage gets transformed later, so we get a new
	// instance with our callback, which is after
	// our callback in the callback queue.
	// this also means, that our callback is called before the link is sent
	public Object DefaultSessionExecuteAddAsyncCallback(TraceTag tag, int serialNo, Object session,
			Object rawReturnValue) {
		// With async tracing off, Enter never created asyncExecuteCall, so the stage is returned
		// untouched.
		if (AgentOptions.optionDisableAsyncDatastax4TracingJava) {
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebug("cql       ", Logger.Padding.ABORT, "skip, as async tracing is disabled");
			}
			return rawReturnValue;
		}

		DatastaxState state = CqlSensor.getDatastaxState(tag);
		AsyncApiCall asyncApiCall = state.asyncExecuteCall;
		if (asyncApiCall == null) {
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebug("cql       ", Logger.Padding.ABORT, "skip, as asyncApiCall is null");
			}
			return rawReturnValue;
		}

		// No completion callback can be attached, so the async call is ended at once with a null
		// exception.
		if (!(rawReturnValue instanceof CompletionStage<?>)) {
			asyncApiCall.exception(null);
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebug("cql       ", Logger.Padding.ABORT,
						"will end asyncApiCall with exception, as return value is not a subclass of CompletionStage: "
								+ Reflection.getObjectId(rawReturnValue));
			}
			return rawReturnValue;
		}
		CompletionStage<?> completionStage = (CompletionStage<?>) rawReturnValue;

		if (DebugFlags.debugCqlIntrospectionJava) {
			Logger.logDebugF("cql       ", Logger.Padding.SUCCESS, "attaching callback to %s for serialNo=%d",
					Reflection.getObjectId(completionStage), serialNo);
		}

		// getChannel may not have filled the attachment during this call, so the data cached for
		// this session is used; with nothing cached, EMPTY is used.
		if (!state.isCpAttachmentFilled()) {
			state.fillConnectionPoolAttachment(getCachedConnectionData(session));
		}

		// whenComplete returns a new stage that completes with the same outcome after the callback
		// runs; returning it makes the caller chain onto the traced stage.
		CompletionStage<?> modifiedCompletionStage = completionStage.whenComplete((result, exception) -> {
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebugF("cql       ", Logger.Padding.SUCCESS,
						"callback: whenComplete on %s for serialNo=%d (result: '%s', exception: '%s'), ending asyncApiCall",
						Reflection.getObjectId(completionStage), serialNo, Reflection.getObjectId(result), exception);
			}
			// A stage that completes normally with a null result also takes the exception branch,
			// with a null exception.
			if (result != null) {
				asyncApiCall.end();
			} else {
				asyncApiCall.exception(exception);
			}
		});

		return modifiedCompletionStage;
	}

	public void DefaultSessionExecuteExitBeforeDefault(TraceTag tag, int serialNo, Object session) {
		DatastaxState state = CqlSensor.getDatastaxState(tag);
		// Only the outermost execute, the one that passed tryToEnter, is handled here.
		if (!state.sessionEntryPointTracker.wasEnteredBy(serialNo)) {
			return;
		}

		// Sync only; for async calls the link area stays open until DefaultSessionExecuteExit.
		if (state.asyncExecuteCall == null) {
			// cp info attachment was not filled yet
			if (!state.isCpAttachmentFilled()) {
				state.fillConnectionPoolAttachment(getCachedConnectionData(session));
			}
			tag.endLinkInsertionArea(CqlSensor.get(), serialNo);
		}

		// if we do a sync call, we stop updating the link tag and send the link
		// here
	}

	public void DefaultSessionExecuteExit(TraceTag tag, int serialNo) {
		DatastaxState state = CqlSensor.getDatastaxState(tag);
		// Nested exits fail tryToLeave and return early, so the state is not cleared while the
		// outer call is still running.
		if (!state.sessionEntryPointTracker.tryToLeave(serialNo)) {
			return;
		}

		// in the async case, we stop updating the link tag and send the link
		// here
		if (state.asyncExecuteCall != null) {
			// asyncExecuteCall is read here before clear() below, which is why the link handling
			// comes first.
			tag.endLinkInsertionArea(CqlSensor.get(), serialNo);
		}

		state.clear();
	}

	/**
	 * Never returns null: a null session or a cache miss yields DatastaxConnectionData.EMPTY.
	 */
	private DatastaxConnectionData getCachedConnectionData(Object session) {
		if (session == null) {
			return DatastaxConnectionData.EMPTY;
		}

		DatastaxConnectionData connectionData;
		synchronized (SESSION_CONNECTION_DATA_CACHE) {
			connectionData = SESSION_CONNECTION_DATA_CACHE.get(session);
		}

		return connectionData == null ? DatastaxConnectionData.EMPTY : connectionData;
	}

	private AttachmentBuilder createAndFillSqlAttachment(SubPathReference subPathRef, int serialNo, String query) {
		// Creates the SQL attachment on the node with this serialNo and fills in the query text.
		AttachmentBuilder sqlAttachment = subPathRef.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_SQL_ID);
		AbstractCqlState.fillSqlAttachment(sqlAttachment, query);
		return sqlAttachment;
	}

	private void getBindValuesAndFillAttachment(AttachmentBuilder sqlAttachment, /* Statement<T> */ Object statement) {
		LinkedHashMap<String, String> bindValues;
		synchronized (BIND_VALUES_CACHE) {
			bindValues = BIND_VALUES_CACHE.get(statement);
		}
		// A missing or empty map means no bind values were recorded for this statement object, so
		// the attachment is left as it is.
		if (bindValues == null || bindValues.isEmpty()) {
			return;
		}

		if (DebugFlags.debugCqlIntrospectionJava) {
			Logger.logDebugF("cql       ", Logger.Padding.INFO, "filling bind values on %s: %s",
					Reflection.getObjectId(statement), bindValues);
		}
		CqlBindValuesLogic.fillBindValues(sqlAttachment, bindValues);
	}

	// public B
	// com.datastax.oss.driver.api.core.cql.BatchStatement.add(BatchableStatement<?>)
	public IntrospectionResult BatchStatementAddEnter(TraceTag tag, int serialNo, Object statement) {
		// For a single add, records the added statement's query and bind values on the add node;
		// this only happens while bind values are captured.
		if (!CqlSensor.get().getConfig().isCaptureBindValues()) {
			return IntrospectionResult.OFF;
		}

		ReflectiveInvoker invoker = CqlSensor.get().getReflectiveInvoker();
		String query = DatastaxReflection.getQuery(invoker, statement);
		AttachmentBuilder sqlAttachment = createAndFillSqlAttachment(tag.subPath.getSubPathRef(), serialNo, query);
		getBindValuesAndFillAttachment(sqlAttachment, statement);
		return IntrospectionResult.ON;
	}

	// public B
	// com.datastax.oss.driver.api.core.cql.BatchStatement.addAll(BatchStatement)
	// public B
	// com.datastax.oss.driver.api.core.cql.BatchStatement.addAll(Iterable<BatchableStatement<?>>)
	public IntrospectionResult BatchStatementAddAllEnterBeforeDefault(TraceTag tag, int serialNo) {
		if (!CqlSensor.get().getConfig().isCaptureBindValues()) {
			return IntrospectionResult.OFF;
		}

		// Only the placeholder text goes here; the children carrying the real queries are created
		// by BatchStatementAddAllEnter.
		createAndFillSqlAttachment(tag.subPath.getSubPathRef(), serialNo, BATCH_ADD_ALL_SQL_QUERY_SUBSTITUTE);
		return IntrospectionResult.ON;
	}

	public void BatchStatementAddAllEnter(TraceTag tag, Iterable<?> statements) {
		ReflectiveInvoker invoker = CqlSensor.get().getReflectiveInvoker();

		// Each statement gets a fresh serial number, an SQL attachment and an immediate
		// methodEnter/methodExit pair. For example, three statements yield three zero-length add
		// nodes, each with its own query and bind values.
		for (Object batchableStatement : statements) {
			int newSerialNo = Agent.getNextSerialNumber();
			String query = DatastaxReflection.getQuery(invoker, batchableStatement);
			AttachmentBuilder sqlAttachment = createAndFillSqlAttachment(tag.subPath.getSubPathRef(), newSerialNo,
					query);
			getBindValuesAndFillAttachment(sqlAttachment, batchableStatement);
			tag.subPath.getSubPathRef().methodEnter(CQL_BATCHSTATEMENT_ADD.get(), newSerialNo, CorrelationInterface.METHOD_CATEGORY_NONE, true, false, false,
					CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
			tag.subPath.getSubPathRef().methodExit(newSerialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
		}
	}

	public void EnterBindValuesEntryPoint(TraceTag tag, int serialNo) {
		if (!CqlSensor.get().getConfig().isCaptureBindValues()) {
			return;
		}

		// Marks the outermost call, which TransferAndGetBindValues later checks through
		// wasEnteredBy.
		CqlSensor.getDatastaxState(tag).bindValuesEntryPointTracker.tryToEnter(serialNo);
	}

	public void LeaveBindValuesEntryPoint(TraceTag tag, int serialNo) {
		// Not gated by the capture setting, so the tracker can be left even if the setting changed
		// after entry.
		CqlSensor.getDatastaxState(tag).bindValuesEntryPointTracker.tryToLeave(serialNo);
	}

	// public ByteBuffer
	// com.datastax.oss.driver.api.core.cql.BoundStatement.getBytesUnsafe(int)
	// public ByteBuffer
	// com.datastax.oss.driver.api.core.cql.BoundStatement.getByteBuffer(int)
	// public boolean
	// com.datastax.oss.driver.api.core.cql.BoundStatement.getBoolean(int)
	// public BoundStatement
	// com.datastax.oss.driver.api.core.cql.BoundStatement.setString(int, String)
	public Object GetBindValues(Object boundStatement) {
		if (!CqlSensor.get().getConfig().isCaptureBindValues()) {
			return null;
		}

		// Returns the statement's live map, creating an empty one if needed, so the caller's
		// writes land in the cache; returns null when capture is off.
		return getOrCreateBindValues(boundStatement);
	}

	// BoundStatement
	// com.datastax.oss.driver.api.core.cql.BoundStatementBuilder.unsetBytesUnsafe(int)
	// BoundStatement
	// com.datastax.oss.driver.api.core.cql.BoundStatementBuilder.unsetBytesUnsafe(String)
	// BoundStatement
	// com.datastax.oss.driver.api.core.cql.BoundStatementBuilder.setBytesUnsafe(int,
	// ByteBuffer)
	// BoundStatement
	// com.datastax.oss.driver.api.core.cql.BoundStatementBuilder.setByteBuffer(int,
	// ByteBuffer)
	// BoundStatement
	// com.datastax.oss.driver.api.core.cql.BoundStatementBuilder.setByteBuffer(String,
	// ByteBuffer)
	public void TransferBindValues(Object boundStatement1, Object boundStatement2, boolean cloneBindValues) {
		if (!CqlSensor.get().getConfig().isCaptureBindValues()) {
			return;
		}

		transferBindValuesInternal(boundStatement1, boundStatement2, cloneBindValues);
	}

	// BatchStatement
	// com.datastax.oss.driver.api.core.cql.SimpleBatchStatementBuilder.addStatement(SimpleStatement)
	public Object TransferAndGetBindValues(TraceTag tag, int serialNo, Object boundStatement1, Object boundStatement2) {
		if (!CqlSensor.get().getConfig().isCaptureBindValues()) {
			return null;
		}

		// there should be something in the hash map
		LinkedHashMap<String, String> bindValues = transferBindValuesInternal(boundStatement1, boundStatement2, true);

		// The transfer happens in every case, but the map is handed back only to the call whose
		// serialNo entered the bind-values entry point.
		return CqlSensor.getDatastaxState(tag).bindValuesEntryPointTracker.wasEnteredBy(serialNo) ? bindValues : null;
	}

	private LinkedHashMap<String, String> getOrCreateBindValues(Object boundStatement) {
		synchronized (BIND_VALUES_CACHE) {
			// computeIfAbsent runs under the lock, so concurrent callers for one statement receive
			// the same map.
			return BIND_VALUES_CACHE.computeIfAbsent(boundStatement, k -> CqlBindValuesLogic.newBindValues());
		}
	}

	private LinkedHashMap<String, String> transferBindValuesInternal(Object boundStatement1, Object boundStatement2,
			boolean cloneBindValues) {
		LinkedHashMap<String, String> bindValues = getOrCreateBindValues(boundStatement1);

		// When source and target are the same object, the existing map is returned unchanged.
		if (boundStatement1 != boundStatement2) {
			if (cloneBindValues) {
				// give the second statement its own copy of the bind values
				bindValues = (LinkedHashMap<String, String>) bindValues.clone();
			}

			synchronized (BIND_VALUES_CACHE) {
				BIND_VALUES_CACHE.put(boundStatement2, bindValues);
			}
		}

		return bindValues;
	}

}
