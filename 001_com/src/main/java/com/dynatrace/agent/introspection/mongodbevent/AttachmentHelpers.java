package com.dynatrace.agent.introspection.mongodbevent;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.SubPathReference;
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
		if ("insert".equals(operationName)) {
			return 35;
		}
		if ("update".equals(operationName)) {
			return 38;
		}
		if ("delete".equals(operationName)) {
			return 36;
		}
		if ("findAndModify".equals(operationName)) {
			return 32;
		}
		// note the double spelling here
		if ("findandmodify".equals(operationName)) {
			return 32;
		}
		if ("count".equals(operationName)) {
			return 34;
		}
		if ("find".equals(operationName)) {
			return 31;
		}
		if ("getMore".equals(operationName)) {
			return 31;
		}
		if ("distinct".equals(operationName)) {
			return 30;
		}
		if ("aggregate".equals(operationName)) {
			return 39;
		}
		if ("mapreduce".equals(operationName)) {
			return 41;
		}
		if ("drop".equals(operationName)) {
			return 36;
		}
		if ("dropDatabase".equals(operationName)) {
			return 36;
		}
		return 51;
	}

	/**
	 * Fills the statement attachment when a command finishes. Fast access is turned off in
	 * finally, so it ends even if a write throws.
	 */
	static void fillSqlAtt(AttachmentBuilder sqlAttachment, CommandInfo command, Map<?, ?> response) {
		sqlAttachment.enableFastAccess();
		try {
			final String sqlString = command.commandString;
			// statement (limited to 4096 characters), method type and number of rows
			sqlAttachment.setCachedString((short) 0, sqlString, 4096);
			sqlAttachment.setInt((short) 3, getMethodType(command.commandName));
			// The row count is -1 when the response is not a BsonDocument or has no int32 "n", as
			// with the empty map passed on failure.
			sqlAttachment.setInt((short) 2, BsonUtils.getRows(response));
		} finally {
			sqlAttachment.disableFastAccess();
		}
	}

	/**
	 * Creates and fills the connection pool attachment when a command starts. The URL, hostname
	 * and port are written only when the connection reports a server address.
	 */
	static void fillCpAtt(SubPathReference subPathReference, int serialNo, CommandInfo command, ConnectionDescription connectionDescription) {
		final AttachmentBuilder attachment = subPathReference.createNodeAttachment(serialNo, (byte) 28,
				ProtobufEnums.CONNECTION_POOL_ATTACHMENT_SDS_VERSION.V2);

		ServerAddress serverAddress = connectionDescription.getServerAddress();
		final String dbName = command.dbName;

		attachment.enableFastAccess();
		try {
			attachment.setInt((short) 17, 4);
			attachment.setCachedString((short) 3, dbName);

			if (serverAddress != null) {
				final String dbHost = serverAddress.getHost();
				final int dbPort = serverAddress.getPort();

				attachment.setCachedString((short) 4, "mongodb://" + dbHost + ":" + dbPort + "/" + dbName);
				attachment.setHostname((short) 5, dbHost);
				attachment.setInt((short) 13, dbPort);
			}

			attachment.setCachedString((short) 6, "MongoDB");

			attachment.setInt((short) 15, 0);

			attachment.setInt((short) 9, 17);

			attachment.setUnavailableString((short) 14);

			// collection name, if known
			if (command.collectionName != null && command.collectionName.length() > 0) {
				attachment.setCachedString((short) 18, command.collectionName);
			} else {
				attachment.setUnavailableString((short) 18);
			}
		} finally {
			attachment.disableFastAccess();
		}
	}

}
