/*
 * Holds one started MongoDB command in final fields. It is created in commandStarted and stored by
 * requestId until commandSucceeded or commandFailed removes it. Those methods then report the
 * command through the stored async call.
 */
package com.dynatrace.agent.introspection.mongodbevent;

import com.dynatrace.agent.AsyncApiCall;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class CommandInfo {

	final int requestId;
	final String commandString;
	final String commandName;
	final String dbName;
	final String collectionName;
	final AsyncApiCall asyncCall;

	CommandInfo(@Nonnull AsyncApiCall asyncCall, int requestId, @Nonnull String commandString, @Nullable String commandName, @Nullable String collectionName, @Nullable String dbName) {
		this.asyncCall = asyncCall;
		this.requestId = requestId;
		this.commandString = commandString;
		this.commandName = commandName;
		this.dbName = dbName;
		this.collectionName = collectionName;
	}

}
