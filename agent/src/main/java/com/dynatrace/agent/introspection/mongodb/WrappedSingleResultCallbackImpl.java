/*
 * Records an asynchronous MongoDB operation as agent attachments on an AsyncApiCall.
 * createAttachments builds a connection-pool attachment from the WireOp's database name and URI
 * plus fixed MongoDB values, and creates an empty SQL attachment for the same serial number.
 * onResultCalled runs when the driver reports the outcome: it derives a row count from the result
 * into the shared WireOp, writes pseudo-SQL, row count and method type onto the SQL attachment,
 * and then ends the call or records its exception. createAttachments must run before
 * onResultCalled, or the SQL attachment is still null and is left unfilled.
 */
package com.dynatrace.agent.introspection.mongodb;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.util.Reflection;

import java.net.URI;
import java.util.List;

public final class WrappedSingleResultCallbackImpl implements WrappedSingleResultCallback {
	/**
	 * May be null; createAttachments then returns before building anything.
	 */
	private final AsyncApiCall asyncApiCall;
	private final WireOp wireOp;
	/**
	 * Both attachment fields stay null until createAttachments has run past its null check on
	 * asyncApiCall.
	 */
	private AttachmentBuilder connectionPoolAttachment;
	private AttachmentBuilder sqlAttachment;

	public WrappedSingleResultCallbackImpl(AsyncApiCall asyncApiCall,
			WireOp wireOp) {
		this.asyncApiCall = asyncApiCall;
		this.wireOp = wireOp;
	}

	public void createAttachments() {
		// connection pool atts
		if (asyncApiCall == null) {
			if (DebugFlags.debugMongoDbIntrospectionJava) {
				Mongo3AsyncIntrospection
						.logNegative("did not create ConnectionPoolAttachment or SQLAttachment, since asyncAPICall was null.");
			}
			return;
		}

		// Both attachments are created with the same serial number, which ties them to one node of
		// the call's path.
		connectionPoolAttachment = asyncApiCall.getSyntheticPath()
				.createNodeAttachment(asyncApiCall.getSerialNo(),
						AttachmentConstants.ATTACHMENT_CONNECTION_POOL_ID);
		connectionPoolAttachment.enableFastAccess();
		// The finally block turns fast access off again even if one of the setters throws.
		try {
			connectionPoolAttachment.setInt(AttachmentConstants.CONNECTION_POOL_METHOD_TYPE, 0);
			connectionPoolAttachment.setInt(AttachmentConstants.CONNECTION_POOL_AGGREGATION_MECHANISM, AggregationConstants.DB_AGGREGATION_MECHANISM_MONGO_DB_ASNYC);
			if (wireOp != null) {
				connectionPoolAttachment
						.setCachedString(AttachmentConstants.CONNECTION_POOL_DB, wireOp.dbName);
				URI dbUri = wireOp.getDatabaseUrl();
				// java.net.URI.getPort returns -1 when the URI has no port, and that value is
				// stored unchanged.
				if (dbUri != null) {
					connectionPoolAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_URL,
							dbUri.toString());
					connectionPoolAttachment.setHostname(AttachmentConstants.CONNECTION_POOL_DBHOST,
							dbUri.getHost());
					connectionPoolAttachment.setInt(AttachmentConstants.CONNECTION_POOL_DBPORTNO,
							dbUri.getPort());
				}
			} else {
				if (DebugFlags.debugMongoDbIntrospectionJava) {
					Mongo3AsyncIntrospection
							.logNegative("could not set dbName and dbUri details onto connectionPoolAttachment, since wireOp is null");
				}
			}
			connectionPoolAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DBTYPE,
					"MongoDB");
			connectionPoolAttachment
					.setInt(AttachmentConstants.CONNECTION_POOL_TOPOLOGY,
							0);
			connectionPoolAttachment.setInt(AttachmentConstants.CONNECTION_POOL_TYPE, Constants.CONNECTION_POOL_TYPE_MONGODB);
		} finally {
			connectionPoolAttachment.disableFastAccess();
		}

		// sql atts
		sqlAttachment = asyncApiCall.getSyntheticPath().createNodeAttachment(
				asyncApiCall.getSerialNo(), AttachmentConstants.ATTACHMENT_SQL_ID);
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			Mongo3AsyncIntrospection.logPositive("created sql and"
					+ " connectionPoolAttachments ("
					+ asyncApiCall.getSerialNo() + ")");
		}
	}

	public void onResultCalled(Object genericResult, Throwable error) {
		if (DebugFlags.debugMongoDbIntrospectionJava) {
			Mongo3AsyncIntrospection.logMongoDb("async call finished ("
					+ asyncApiCall.getSyntheticPath().getTagId() + ")");
		}
		// Must run before the SQL attachment is written, because it sets wireOp.rowCount, which is
		// read just below.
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
					// The statement length is bounded by the sensor's default maximum statement
					// length.
					sqlAttachment
							.setCachedString(
									AttachmentConstants.SQL_STATEMENT,
									pseudoSql,
									MongoDbSensorConfig.DEFAULT_MAX_STATEMENT_LENGTH);
					sqlAttachment.setInt(
							AttachmentConstants.SQL_NUM_ROWS_RETURNED,
							wireOp.rowCount);
					sqlAttachment
							.setInt(AttachmentConstants.SQL_METHOD_TYPE,
									wireOp.wopProtocol
											.getConnectionPoolMethodType());
					sqlAttachment
							.setInt(AttachmentConstants.SQL_RESULTSET_FETCH_SIZE,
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

		// Exactly one of exception(error) or end() is called per result, and an error takes
		// precedence over normal completion.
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

	/**
	 * Sets wireOp.rowCount by calling count getters on the driver result through reflection,
	 * chosen by protocol; a null WireOp, a null result or an unlisted protocol leaves the count
	 * unchanged.
	 */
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
			// Bulk writes add all three counts: for example 2 deleted, 3 inserted and 1 modified
			// give a row count of 6.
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
			// Matching on the class name avoids a compile-time dependency on the driver; a
			// single-batch cursor counts the results of its first batch, any other cursor supplies
			// its count field.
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
			// A list result counts its elements, so three documents give 3; any other non-null
			// result counts as one row.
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

	/**
	 * Always throws IllegalArgumentException, so the call passed to the constructor is the only
	 * one this wrapper reports on.
	 */
	@Override
	public void extendWithAsyncApiCall(AsyncApiCall asyncApiCall) {
		throw new IllegalArgumentException();
	}
}
