/*
 * Per-thread state for CQL requests that reads connection, user and query data from driver objects
 * by reflection and writes them into the connection pool and SQL attachments. Callers set
 * currentStatement before fillAttachments; it drives batch detection and EXECUTE query lookup.
 * clear resets it so the next request starts without a stale statement. batchAdd creates a
 * separate SQL attachment for each statement added to a batch.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.util.classvalue.gettersetter.GetterSetterAccess;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.List;

final class CqlState extends AbstractCqlState {

	final EntryPointTracker sessionEntryPointTracker = new EntryPointTracker();
	final EntryPointTracker connectionEntryPointTracker = new EntryPointTracker();

	Object currentStatement;
	boolean insideExecute;

	void fillAttachments(Object targetChannel, Object queryInterceptorPointer) {
		// Used as the db name unless the channel's keyspace() returns a value.
		String dbName = "Cassandra";
		String dbHost;
		int dbPort;
		String userName;
		String query = null;
		int consistencyLevel = 0;

		ReflectiveInvoker reflectiveInvoker = CqlSensor.get().getReflectiveInvoker();

		// An InetSocketAddress gives host name and port, a plain InetAddress gives the host with
		// port -1, and anything else gives null and -1.
		Object address = CqlReflection.readAddressOfConnection(reflectiveInvoker, targetChannel);
		dbHost = DatastaxUtils.getHost(address);
		dbPort = DatastaxUtils.getPort(address);

		String keyspace = reflectiveInvoker.getMethod(String.class, targetChannel, "keyspace").invoke();
		if (keyspace != null) {
			dbName = keyspace;
		}

		// Only a plain InetAddress yields a user name, so a socket address leaves it null.
		userName = CqlReflection.getUserName(reflectiveInvoker, targetChannel, address);

		Object requestMessage = reflectiveInvoker.getMethod(Object.class, queryInterceptorPointer, "request").invoke();

		if (requestMessage != null) {
			FieldAccessorInterface<List> queryOrIdList = reflectiveInvoker.getField(List.class, requestMessage,
					"queryOrIdList");

			// A batch is assumed only when the request has a queryOrIdList field and a statement
			// is known. Otherwise the request is treated as a single query.
			if (queryOrIdList.exists() && currentStatement != null) {
				// Try to detect a BATCH query
				// currentStatement may be a batch statement with a field firstStatement.

				Object firstStatement = GetterSetterAccess.getFieldValue(
						ClassValues.BatchStatement.FIRST_STATEMENT, currentStatement);

				if (firstStatement != null) {
					List<Object> queryOrIdListValue = queryOrIdList.get(); // this is a list, but we don't know the
																			// actual class

					int n = CqlUtils.countEqualToFirst(queryOrIdListValue);
					int size = queryOrIdListValue.size();

					if (n == size) {
						query = "BATCH of " + n + " : " + firstStatement;
					} else {
						query = "BATCH of " + n + " (with " + (size - n) + " others) : " + firstStatement;
					}
				}
			} else {
				// non-BATCH request
				query = reflectiveInvoker.getField(String.class, requestMessage, "query").get();
				// Without a query field, the request's upper-cased simple class name is used; a
				// class named Startup gives STARTUP.
				if (query == null) {
					query = CqlUtils.requestMessageToString(requestMessage);
				}
			}

			Object type = reflectiveInvoker.getField(Object.class, requestMessage, "type").get();
			if (type != null) {

				String typeString = type.toString();
				// A prepare keeps the query text with a "PREPARE : " prefix. An execute replaces
				// it with the statement's query string when one can be found, and otherwise keeps
				// it.
				if ("PREPARE".equals(typeString)) {
					query = type.toString() + " : " + query;
				} else if ("EXECUTE".equals(typeString)) {
					query = CqlReflection.getQueryFromStatement(reflectiveInvoker, currentStatement,
							queryInterceptorPointer, query);
				}
			}

			// Read from a consistency field or from options.consistency, then its code; here it
			// only appears in the debug output.
			consistencyLevel = CqlReflection.getConsistencyLevel(reflectiveInvoker, requestMessage);
		} else {
			// Without a request message, the query comes only from the current statement or the
			// callback's query or statement field. If neither gives anything, it stays null.
			query = CqlReflection.getQueryFromStatement(reflectiveInvoker, currentStatement, queryInterceptorPointer,
					query);
		}

		if (DebugFlags.debugCqlIntrospectionJava) {
			Logger.logDebug("cql       ", " db name (keyspace): " + dbName);
			Logger.logDebug("cql       ", " db host           : " + dbHost);
			Logger.logDebug("cql       ", " db port           : " + dbPort);
			Logger.logDebug("cql       ", " user name         : " + userName);
			Logger.logDebug("cql       ", " query             : " + query);
			Logger.logDebug("cql       ", " current stmt      : " + currentStatement);
			Logger.logDebug("cql       ", " consistency       : " + consistencyLevel);
		}
		
		fillConnectionPoolAttachment(dbName, dbHost, dbPort, userName);
		
		fillSqlAttachment(getSqlAttachment(), query);

	}



	/**
	 * this method is called for every statement added to a batch
	 * 
	 * @param traceTag
	 * @param serialNo
	 * @param batchStatement
	 * @param statement
	 * @return
	 */
	AttachmentBuilder batchAdd(TraceTag traceTag, int serialNo, Object batchStatement, Object statement) {

		AttachmentBuilder sqlAttachment = traceTag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_SQL_ID);
		String traceValue;

		ReflectiveInvoker reflectiveInvoker = CqlSensor.get().getReflectiveInvoker();

		traceValue = CqlReflection.getQueryOfStatement(reflectiveInvoker, statement);

		// Uses the fixed default length limit with normalization, not the sensor config's
		// maxStringCaptureLength.
		int maxSqlLength = AttachmentConstants.SQL_STATEMENT_LIMIT_DEFAULT;
		boolean enableNormalization = true;

		sqlAttachment.setInt(AttachmentConstants.SQL_METHOD_TYPE, AggregationConstants.DB_METHOD_TYPE_EXECUTE);

		// When no query string is found, the statement's simple class name is recorded instead, or
		// "null" for a null statement.
		if (traceValue == null) {
			sqlAttachment.setSqlString(AttachmentConstants.SQL_STATEMENT, statement == null ? "null" : statement.getClass().getSimpleName(), maxSqlLength, enableNormalization);
		} else {
			sqlAttachment.setSqlString(AttachmentConstants.SQL_STATEMENT, traceValue, maxSqlLength, enableNormalization);
		}

		return sqlAttachment;
	}

	@Override
	protected void clear() {
		// Dropping the statement keeps a later request on this thread from reusing it for batch or
		// EXECUTE handling.
		currentStatement = null;
		super.clear();
	}

}
