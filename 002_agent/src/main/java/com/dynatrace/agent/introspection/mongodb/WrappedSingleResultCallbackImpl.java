package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.util.Reflection;

import java.net.URI;
import java.util.List;

/**
 * Fills a connection-pool and an SQL node attachment for one asynchronous MongoDB call and closes
 * that call when the driver reports its result.
 */
public final class WrappedSingleResultCallbackImpl implements WrappedSingleResultCallback {
	private final AsyncApiCall asyncApiCall;
	private final WireOp wireOp;
	private AttachmentBuilder connectionPoolAttachment;
	private AttachmentBuilder sqlAttachment;

	public WrappedSingleResultCallbackImpl(AsyncApiCall asyncApiCall,
			WireOp wireOp) {
		this.asyncApiCall = asyncApiCall;
		this.wireOp = wireOp;
	}

	/**
	 * Must run before onResultCalled, or the SQL attachment stays null and is never filled; with a
	 * null asyncApiCall neither attachment is created.
	 */
	public void createAttachments() {
		// connection pool atts
		if (asyncApiCall == null) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				Mongo3AsyncIntrospection
						.logNegative("did not create ConnectionPoolAttachment or SQLAttachment, since asyncAPICall was null.");
			}
			return;
		}

		connectionPoolAttachment = asyncApiCall.getSyntheticPath()
				.createNodeAttachment(asyncApiCall.getSerialNo(),
						(byte) 28);
		// Fast access is paired with disableFastAccess in the finally block, so an exception while
		// setting fields still leaves it disabled.
		connectionPoolAttachment.enableFastAccess();
		try {
			connectionPoolAttachment.setInt((short) 12, 0);
			connectionPoolAttachment.setInt((short) 17, 5);
			// Without a wireOp the database name, URI, host and port stay unset, but the remaining
			// fields are still written.
			if (wireOp != null) {
				connectionPoolAttachment
						.setCachedString((short) 3, wireOp.dbName);
				URI dbUri = wireOp.getDatabaseUrl();
				if (dbUri != null) {
					connectionPoolAttachment.setCachedString((short) 4,
							dbUri.toString());
					connectionPoolAttachment.setHostname((short) 5,
							dbUri.getHost());
					connectionPoolAttachment.setInt((short) 13,
							dbUri.getPort());
				}
			} else {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					Mongo3AsyncIntrospection
							.logNegative("could not set dbName and dbUri details onto connectionPoolAttachment, since wireOp is null");
				}
			}
			connectionPoolAttachment.setCachedString((short) 6,
					"MongoDB");
			connectionPoolAttachment
					.setInt((short) 15,
							0);
			connectionPoolAttachment.setInt((short) 9, 17);
		} finally {
			connectionPoolAttachment.disableFastAccess();
		}

		// sql atts
		sqlAttachment = asyncApiCall.getSyntheticPath().createNodeAttachment(
				asyncApiCall.getSerialNo(), (byte) 27);
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			Mongo3AsyncIntrospection.logPositive("created sql and"
					+ " connectionPoolAttachments ("
					+ asyncApiCall.getSerialNo() + ")");
		}
	}

	public void onResultCalled(Object genericResult, Throwable error) {
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			// This dereferences asyncApiCall before the null check further down, so a null call
			// reaches that check only with debug logging off.
			Mongo3AsyncIntrospection.logMongoDb("async call finished ("
					+ asyncApiCall.getSyntheticPath().getTagId() + ")");
		}
		processResult(genericResult);

		if (wireOp == null) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				Mongo3AsyncIntrospection
						.logNegative("wireOp is null. SQLAttachment might therefore be incomplete");
			}
		} else {
			String pseudoSql = wireOp.getPseudoSql();
			if (this.sqlAttachment != null) {
				sqlAttachment.enableFastAccess();
				try {
					// The pseudo SQL string is capped at 4096 characters.
					sqlAttachment
							.setCachedString(
									(short) 0,
									pseudoSql,
									4096);
					sqlAttachment.setInt(
							(short) 2,
							wireOp.rowCount);
					sqlAttachment
							.setInt((short) 3,
									wireOp.wopProtocol
											.getConnectionPoolMethodType());
					sqlAttachment
							.setInt((short) 5,
									-1);
				} finally {
					sqlAttachment.disableFastAccess();
				}

				if (DebugFlags.debugMongoDbIntrospectionJava) {
					final String prefix = "[sqlatt]   ";
					Mongo3AsyncIntrospection.logMongoDb(prefix
							+ "sql att for serialNo  "
							+ asyncApiCall.getSerialNo());
					Mongo3AsyncIntrospection.logMongoDb(prefix
							+ "aggmethod             "
							+ wireOp.wopProtocol.getConnectionPoolMethodType());
					Mongo3AsyncIntrospection.logMongoDb(prefix
							+ "parameters            " + wireOp.parameters);
					Mongo3AsyncIntrospection.logMongoDb(prefix
							+ "sql                   " + pseudoSql);
					Mongo3AsyncIntrospection.logMongoDb(prefix
							+ "rows                  " + wireOp.rowCount);
				}

			} else {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					Mongo3AsyncIntrospection
							.logNegative("did not fill SQLAttachment, since reference was null");
				}
			}
		}

		// Exactly one of exception or end closes the call, chosen by whether the driver passed an
		// error.
		if (asyncApiCall != null) {
			if (error != null) {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					Mongo3AsyncIntrospection
							.logMongoDb("found execution error. adding exception attachment: "
									+ error.getClass().getName()
									+ "/"
									+ error.getMessage());
				}
				asyncApiCall.exception(error);
			} else {
				asyncApiCall.end();
			}
		} else {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				Mongo3AsyncIntrospection
						.logNegative("unable to terminate asyncApiCall, since reference was not found.");
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processResult(Object genericResult) {
		if (wireOp == null) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				Mongo3AsyncIntrospection
						.logNegative("did not process protocol, since wireOp was null");
			}
			return;
		}
		if (genericResult == null) {
			return;
		}
		switch (wireOp.wopProtocol) {
		case WOP_DELETE_COMMAND:
			wireOp.rowCount = ((Number) Reflection.invokeMethod(genericResult,
					"getDeletedCount")).intValue();
			break;
		case WOP_COUNT:
			wireOp.rowCount = ((Number) genericResult).intValue();
			break;
		case WOP_FIND_AND_MODIFY:
			wireOp.rowCount = 1;
			break;
		case WOP_BULK_WRITE:
			// Row count is deleted plus inserted plus modified, e.g. 2 + 3 + 1 gives 6.
			wireOp.rowCount = ((Number) Reflection.invokeMethod(genericResult,
					"getDeletedCount")).intValue()
					+ ((Number) Reflection.invokeMethod(genericResult,
							"getInsertedCount")).intValue()
					+ ((Number) Reflection.invokeMethod(genericResult,
							"getModifiedCount")).intValue();
			break;
		case WOP_UPDATE_COMMAND:
			wireOp.rowCount = ((Number) Reflection.invokeMethod(genericResult,
					"getModifiedCount")).intValue();
			break;
		case WOP_FIND_FIRST:
			wireOp.rowCount = 1;
			break;
		case WOP_QUERY:
		case WOP_FOR_EACH:
		case WOP_INTO:
			Object firstBatch;
			List results;
			// A single-batch cursor is matched by class name and counted by the size of its first
			// batch; any other cursor must expose a numeric count field.
			if ("com.mongodb.operation.AsyncSingleBatchQueryCursor".equals(genericResult
					.getClass().getName())) {
				firstBatch = Reflection
						.getFieldValue(genericResult, "firstBatch");
				results = (List) Reflection.invokePublicMethod(firstBatch,
						"getResults");
				wireOp.rowCount = results.size();
			} else {
				wireOp.rowCount = ((Number) Reflection.getFieldValue(
						genericResult, "count")).intValue();
			}
			break;
		case WOP_GET_MORE:
			// A list result is counted by its size and any other result counts as one row.
			if (genericResult instanceof java.util.List) {
				wireOp.rowCount = ((List) genericResult).size();
			} else {
				wireOp.rowCount = 1;
			}
			break;
		default:
			// do nothing.
		}
	}

	public WireOp getWireOp() {
		return wireOp;
	}

	public AsyncApiCall getAsyncApiCall() {
		return asyncApiCall;
	}

	@Override
	public void extendWithAsyncApiCall(AsyncApiCall asyncApiCall) {
		throw new IllegalArgumentException();
	}
}
