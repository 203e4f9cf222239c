/*
 * Fills the two node attachments that describe a MongoDB command on a synthetic sub path.
 * SensorCommandListener calls fillCpAtt when a command starts, to record the connection-pool data:
 * database, host, port, URL, type and collection. It calls fillSqlAtt when the command finishes,
 * to record the statement string, the method type and the row count taken from the response. Both
 * methods put their setters inside an enableFastAccess/disableFastAccess pair.
 */
package com.dynatrace.agent.introspection.mongodbevent;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.constants.AggregationConstants;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ConnectionDescription;

import java.util.Map;

import javax.annotation.Nullable;

public class AttachmentHelpers {

	/**
	 * Derives the SQL method type from the mongodb command name.
	 * <p>
	 * Unknown command names are mapped to the default type 51.
	 */
	private static int getMethodType(@Nullable String operationName) {
		// Matching is exact and case-sensitive, so only the listed spellings are recognised. A
		// null name fails every equals check and falls through to the command default at the end.
		if ("insert".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_INSERT;
		}
		if ("update".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_UPDATE;
		}
		if ("delete".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_REMOVE;
		}
		if ("findAndModify".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND_AND_MODIFY;
		}
		// note the double spelling here
		if ("findandmodify".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND_AND_MODIFY;
		}
		if ("count".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_GET_COUNT;
		}
		if ("find".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND;
		}
		// A getMore continues reading a cursor, so it is counted as a find.
		if ("getMore".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_FIND;
		}
		if ("distinct".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_DISTINCT;
		}
		if ("aggregate".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_AGGREGATE;
		}
		if ("mapreduce".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_MAP_REDUCE;
		}
		// Dropping a collection or a whole database is grouped with delete under the remove type.
		if ("drop".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_REMOVE;
		}
		if ("dropDatabase".equals(operationName)) {
			return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_REMOVE;
		}
		return AggregationConstants.DB_METHOD_TYPE_MONGO_DB_COMMAND;
	}

	/**
	 * Called once per command, when it finishes, with the SQL attachment created at start. The
	 * finally block turns fast access off again even if a setter throws.
	 */
	static void fillSqlAtt(AttachmentBuilder sqlAttachment, CommandInfo command, Map<?, ?> response) {
		sqlAttachment.enableFastAccess();
		try {
			final String sqlString = command.commandString;
			// statement (limited to 4096 characters), method type and number of rows
			sqlAttachment.setCachedString(AttachmentConstants.SQL_STATEMENT, sqlString, AttachmentConstants.SQL_STATEMENT_LIMIT_DEFAULT);
			sqlAttachment.setInt(AttachmentConstants.SQL_METHOD_TYPE, getMethodType(command.commandName));
			// BsonUtils.getRows returns -1 when the response is not a BsonDocument or has no int32
			// "n". The failure path passes an empty map, so a failed command records -1 rows.
			sqlAttachment.setInt(AttachmentConstants.SQL_NUM_ROWS_RETURNED, BsonUtils.getRows(response));
		} finally {
			sqlAttachment.disableFastAccess();
		}
	}

	/**
	 * Creates a new connection-pool node attachment on the sub path for the call's serial number
	 * and fills it directly. Unlike the SQL attachment, it is not kept on the async call.
	 */
	static void fillCpAtt(SubPathReference subPathReference, int serialNo, CommandInfo command, ConnectionDescription connectionDescription) {
		final AttachmentBuilder attachment = subPathReference.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_CONNECTION_POOL_ID,
				ProtobufEnums.CONNECTION_POOL_ATTACHMENT_SDS_VERSION.V2);

		ServerAddress serverAddress = connectionDescription.getServerAddress();
		final String dbName = command.dbName;

		attachment.enableFastAccess();
		try {
			attachment.setInt(AttachmentConstants.CONNECTION_POOL_AGGREGATION_MECHANISM, AggregationConstants.DB_AGGREGATION_MECHANISM_MONGO3_DB);
			attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DB, dbName);

			// Without a server address, the URL, host and port fields stay unset. The type,
			// topology, pool type, instance name and collection fields are still written.
			if (serverAddress != null) {
				final String dbHost = serverAddress.getHost();
				final int dbPort = serverAddress.getPort();

				attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_URL, "mongodb://" + dbHost + ":" + dbPort + "/" + dbName);
				attachment.setHostname(AttachmentConstants.CONNECTION_POOL_DBHOST, dbHost);
				attachment.setInt(AttachmentConstants.CONNECTION_POOL_DBPORTNO, dbPort);
			}

			attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_DBTYPE, "MongoDB");

			attachment.setInt(AttachmentConstants.CONNECTION_POOL_TOPOLOGY, 0);

			attachment.setInt(AttachmentConstants.CONNECTION_POOL_TYPE, Constants.CONNECTION_POOL_TYPE_MONGODB);

			attachment.setUnavailableString(AttachmentConstants.CONNECTION_POOL_INSTANCENAME);

			// collection name, if known
			if (command.collectionName != null && command.collectionName.length() > 0) {
				attachment.setCachedString(AttachmentConstants.CONNECTION_POOL_COLLECTION_NAME, command.collectionName);
			} else {
				attachment.setUnavailableString(AttachmentConstants.CONNECTION_POOL_COLLECTION_NAME);
			}
		} finally {
			attachment.disableFastAccess();
		}
	}

}
