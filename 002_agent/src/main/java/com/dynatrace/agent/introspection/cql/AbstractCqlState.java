package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.states.SensorState;

/**
 * Per-invocation sensor state for CQL calls, holding the query and connection pool attachments
 * plus the async call of the current execute. All three are reset to null by clear().
 */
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
	 * Must run before either fill method, otherwise the attachments stay null and the fills only
	 * log and return. Both attachments share the same serial number.
	 */
	public final void createAttachmentsAtMethodEntry(SubPathReference subPath, int serialNo) {
		this.sqlAttachment = subPath.createNodeAttachment(serialNo, (byte) 27);
		this.cpAttachment = subPath.createNodeAttachment(serialNo, (byte) 28);
	}

	protected void clear() {
		this.sqlAttachment = null;
		this.cpAttachment = null;
		this.asyncExecuteCall = null;
	}

	/**
	 * Static so callers can fill an attachment they obtained elsewhere. A null builder is
	 * tolerated and only logged when debugging is enabled.
	 */
	public static void fillSqlAttachment(AttachmentBuilder sqlAttachment, String query) {
		if (sqlAttachment == null) {
			if (DebugFlags.debugCqlIntrospectionJava) {
				Logger.logDebug("cql       ", "cannot fill attachment since builder is null");
			}
			return;
		}

		// Fast access is always disabled again in the finally block, even when a setter throws.
		sqlAttachment.enableFastAccess();
		try {
			sqlAttachment.setInt((short) 3, 3);
			// A null query is recorded as unavailable rather than skipped, so the query slot is
			// always written.
			if (query == null) {
				sqlAttachment.setUnavailableString((short) 0);
			} else {
				// Queries are capped at 4096 characters and normalized before they are stored.
				int maxSqlLength = 4096;
				boolean enableNormalization = true;
				sqlAttachment.setSqlString((short) 0, query, maxSqlLength, enableNormalization);
			}
		} finally {
			sqlAttachment.disableFastAccess();
		}
	}

	/**
	 * A dbPort of -1 means the port is unknown and the port slot is left unset. A null host or
	 * database name is recorded as unavailable. The user name is passed through as is, even when
	 * null.
	 */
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
			if (dbHost != null) {
				cpAttachment.setHostname((short) 5, dbHost);
			} else {
				cpAttachment.setUnavailableString((short) 5);
			}
			if (dbPort != -1) {
				cpAttachment.setInt((short) 13, dbPort);
			}
			cpAttachment.setCachedString((short) 11, userName);
			if (dbName != null) {
				cpAttachment.setCachedString((short) 3, dbName);
			} else {
				cpAttachment.setUnavailableString((short) 3);
			}
			// The database type is always reported as the fixed "Cassandra" string, whatever the
			// connection details are.
			cpAttachment.setCachedString((short) 6, CASSANDRA);
			cpAttachment.setInt((short) 9, 8);
			cpAttachment.setInt((short) 15, 6);
			cpAttachment.setInt((short) 17, 6);
		} finally {
			cpAttachment.disableFastAccess();
		}
	}

	public final AttachmentBuilder getSqlAttachment() {
		return sqlAttachment;
	}
}
