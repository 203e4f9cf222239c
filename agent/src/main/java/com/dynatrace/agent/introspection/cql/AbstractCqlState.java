/*
 * Holds the per-invocation state of a CQL sensor: the SQL and connection-pool attachment builders
 * for one subpath node, and the async API call of the current execute.
 * createAttachmentsAtMethodEntry must run before the fill methods, which otherwise only log a
 * debug message and return. clear drops all three references so the state can be reused. Both fill
 * methods bracket their writes with enableFastAccess and a finally that calls disableFastAccess,
 * so the builder leaves fast-access mode even if a setter throws.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.states.SensorState;

public abstract class AbstractCqlState extends SensorState {

	/**
	 * Attachment for reporting CQL queries.
	 */
	private AttachmentBuilder sqlAttachment;

	/**
	 * Attachment for reporting connection pool data.
	 */
	private AttachmentBuilder cpAttachment;

	/**
	 * Async API call belonging to the current execute invocation.
	 */
	public AsyncApiCall asyncExecuteCall;

	private static final String CASSANDRA = "Cassandra";

	/**
	 * Both builders target the same node, chosen by serialNo; a second call replaces the earlier
	 * builders.
	 */
	public final void createAttachmentsAtMethodEntry(SubPathReference subPath, int serialNo) {
		this.sqlAttachment = subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_SQL_ID);
		this.cpAttachment = subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_CONNECTION_POOL_ID);
	}

	/**
	 * After this, getSqlAttachment returns null and fillConnectionPoolAttachment does nothing
	 * until createAttachmentsAtMethodEntry runs again.
	 */
	protected void clear() {
		this.sqlAttachment = null;
		this.cpAttachment = null;
		this.asyncExecuteCall = null;
	}

	/**
	 * Static so callers can pass in any builder, for example the one returned by getSqlAttachment.
	 */
	public static void fillSqlAttachment(AttachmentBuilder sqlAttachment, String query) {
		if (sqlAttachment == null) {
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebug("cql       ", "cannot fill attachment since builder is null");
			}
			return;
		}

		sqlAttachment.enableFastAccess();
		try {
			sqlAttachment.setInt(AttachmentConstants.SQL_METHOD_TYPE, AggregationConstants.DB_METHOD_TYPE_EXECUTE);
			// A null query is marked unavailable; otherwise the text is limited to the default
			// statement length and normalized by setSqlString.
			if (query == null) {
				sqlAttachment.setUnavailableString(AttachmentConstants.SQL_STATEMENT);
			} else {
				int maxSqlLength = AttachmentConstants.SQL_STATEMENT_LIMIT_DEFAULT;
				boolean enableNormalization = true;
				sqlAttachment.setSqlString(AttachmentConstants.SQL_STATEMENT, query, maxSqlLength, enableNormalization);
			}
		} finally {
			sqlAttachment.disableFastAccess();
		}
	}

	protected void fillConnectionPoolAttachment(String dbName, String dbHost, int dbPort, String userName) {
		if (this.cpAttachment == null) {
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebug("cql       ", "cannot fill attachment since builder is null");
			}
			return;
		}

		if (DebugFlags.debugCqlIntrospectionJava) {
			Logger.logDebugF("cql       ", Logger.Padding.INFO, "connection pool attachment: dbName=%s, dbHost=%s, dbPort=%d, username=%s", dbName, dbHost, dbPort, userName);
		}

		cpAttachment.enableFastAccess();
		try {
			// A null host or database name is marked unavailable, and a port of -1 leaves the port
			// field unwritten.
			if (dbHost != null) {
				cpAttachment.setHostname(AttachmentConstants.CONNECTION_POOL_DBHOST, dbHost);
			} else {
				cpAttachment.setUnavailableString(AttachmentConstants.CONNECTION_POOL_DBHOST);
			}
			if (dbPort != -1) {
				cpAttachment.setInt(AttachmentConstants.CONNECTION_POOL_DBPORTNO, dbPort);
			}
			// Username, type, topology and aggregation mechanism are written on every fill that
			// gets this far.
			cpAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_USERNAME, userName);
			if (dbName != null) {
				cpAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DB, dbName);
			} else {
				cpAttachment.setUnavailableString(AttachmentConstants.CONNECTION_POOL_DB);
			}
			cpAttachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DBTYPE, CASSANDRA);
			cpAttachment.setInt(AttachmentConstants.CONNECTION_POOL_TYPE, Constants.CONNECTION_POOL_TYPE_CASSANDRA);
			cpAttachment.setInt(AttachmentConstants.CONNECTION_POOL_TOPOLOGY, 6);
			cpAttachment.setInt(AttachmentConstants.CONNECTION_POOL_AGGREGATION_MECHANISM, AggregationConstants.DB_AGGREGATION_MECHANISM_CQL);
		} finally {
			cpAttachment.disableFastAccess();
		}
	}

	public final AttachmentBuilder getSqlAttachment() {
		return sqlAttachment;
	}
}
