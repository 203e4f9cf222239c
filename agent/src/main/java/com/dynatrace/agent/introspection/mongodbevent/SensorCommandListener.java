/*
 * Reports each MongoDB command as an async API call. commandStarted checks the sensor flags and
 * requires an active sub path. It then builds the command string and collection name, prepares a
 * call under the method id for the command name, and stores a CommandInfo keyed by requestId. It
 * also fills the connection-pool attachment and starts the call. commandSucceeded or commandFailed
 * removes that entry, fills the SQL attachment and either ends the call or records the exception.
 * Commands skipped at start leave no entry, so their finishing events only log and return.
 */
package com.dynatrace.agent.introspection.mongodbevent;

import com.dynatrace.agent.AsyncApiCall;
import com.dynatrace.agent.AsyncApiCallNoLink;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.Introspection;
import com.dynatrace.agent.introspection.mongodb.MongoDbSensor;
import com.dynatrace.agent.util.FlagUtil;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bson.BsonDocument;

/**
 * Command listener registered at MongoDB client builders.
 * <p>
 * Reports each command as an async API call, started on command start and ended on success or failure.
 */
class SensorCommandListener implements CommandListener {

	/**
	 * One configuration per listener instance, and MongoDbEventIntrospection creates a new
	 * listener for each builder.
	 */
	private final MongoDbCaptureConfig captureConfig = new MongoDbCaptureConfig();

	// key is: requestId
	private final ConcurrentMap<Integer, CommandInfo> commandMap = new ConcurrentHashMap<Integer, CommandInfo>();

	@Override
	public void commandStarted(CommandStartedEvent event) {
		Logger.traceMethodCall(MongoDbSensor.get(), SensorCommandListener.class, "commandStarted");
		// sensors disabled, skip this event
		long sensorsPresent = MongoDbSensor.get().getSensorFlag();
		long sensorsEnabled = Introspection.CheckSensors(sensorsPresent);
		TraceTag tag = Introspection.checkTag(sensorsEnabled, true);
		// The event is skipped when the MongoDB sensor flag is not among the enabled sensors, or
		// when there is no trace tag. Nothing is stored in either case.
		if (!FlagUtil.isFlagActive(sensorsEnabled, sensorsPresent) || (tag == null)) {
			if (DebugFlags.debugMongoDbEventIntrospectionJava) {
				Logger.logDebug("mongodb   ", Logger.Padding.ABORT, "sensor disabled, skip event");
			}
			return;
		} else if (!tag.isSubPathStarted()) {
			// abort and do not attempt to start a new path
			if (DebugFlags.debugMongoDbEventIntrospectionJava) {
				Logger.logDebug("mongodb   ", Logger.Padding.ABORT, "No sub path active, won't start path.");
			}
			return;
		}
		final BsonDocument eventCommand = event.getCommand();
		// Returning here stores no entry, so the matching success or failure event finds nothing
		// to finish.
		if (eventCommand == null) {
			log("commandStarted: COMMAND IS NULL");
			return;
		}
		final String commandName = event.getCommandName();
		final String collectionName = BsonUtils.getCollectionName(eventCommand);
		final String commandString = BsonUtils.getCommandString(commandName, eventCommand, captureConfig);
		final String databaseName = event.getDatabaseName();
		final int requestId = event.getRequestId();

		// the synthetic method name aggregates all stats on a per command (insert, find, ...) basis
		AsyncApiCall asyncCall = new AsyncApiCallNoLink(MongoDbSensor.get(), MethodIdCache.getMethodId(commandName));

		// If prepare fails, nothing is stored or started, and the finishing events later return
		// early.
		if (asyncCall.prepare(tag)) {
			CommandInfo command = new CommandInfo(asyncCall, requestId, commandString, commandName, collectionName, databaseName);
			// Stored before start so the finishing events can find the call. A repeated requestId
			// replaces the earlier entry.
			commandMap.put(event.getRequestId(), command);
			AttachmentHelpers.fillCpAtt(asyncCall.getSyntheticPath(), asyncCall.getSerialNo(), command, event.getConnectionDescription());
			// The SQL attachment is created now but filled only when the command finishes, because
			// the row count comes from the response.
			final AttachmentBuilder sqlAttachment = asyncCall.getSyntheticPath().createNodeAttachment(asyncCall.getSerialNo(), AttachmentConstants.ATTACHMENT_SQL_ID);
			asyncCall.setAttachment(sqlAttachment);

			asyncCall.start();
			if (shouldLog()) {
				log("commandStarted: " + commandName + ", requestId=" + requestId);
			}
		}
		// failed to insert asyncCall
		else {
			if (DebugFlags.debugMongoDbEventIntrospectionJava) {
				Logger.logDebug("mongodb   ", Logger.Padding.ABORT, "failed to insert async call.");
			}
		}
	}

	@Override
	public void commandSucceeded(CommandSucceededEvent event) {
		Logger.traceMethodCall(MongoDbSensor.get(), SensorCommandListener.class, "commandSucceeded");
		// remove instead of get means each entry is finished at most once. A second event with the
		// same requestId finds null.
		CommandInfo command = commandMap.remove(Integer.valueOf(event.getRequestId()));
		if (command == null) {
			log("commandSucceeded: COMMAND IS NULL");
			return;
		}
		final BsonDocument response = event.getResponse();
		commandFinished0(command, response, null);

		if (shouldLog()) {
			log("commandSucceeded: " + command.commandName + ", requestId=" + event.getRequestId());
		}
	}

	@Override
	public void commandFailed(CommandFailedEvent event) {
		Logger.traceMethodCall(MongoDbSensor.get(), SensorCommandListener.class, "commandFailed");
		CommandInfo command = commandMap.remove(Integer.valueOf(event.getRequestId()));
		if (command == null) {
			log("commandFailed: COMMAND IS NULL");
			return;
		}
		final Throwable exception = event.getThrowable();
		if (exception == null) {
			log("EXCEPTION IS NULL");
			return;
		}

		// An empty map is not a BsonDocument, so the recorded row count becomes -1.
		commandFinished0(command, Collections.<Object, Object> emptyMap(), exception);

		if (shouldLog()) {
			log("commandFailed: " + command.commandName + ", requestId=" + event.getRequestId() + ", exception: " + exception);
		}
	}

	private void commandFinished0(CommandInfo command, Map<?, ?> response, Throwable throwable) {
		// Guards against filling the attachment and ending the same call a second time.
		if (command.asyncCall.isEnded()) { // should normally never happen
			if (DebugFlags.debugMongoDbEventIntrospectionJava) {
				Logger.logDebugF("mongodb   ", Logger.Padding.ABORT, "Async API call for command request-id %d unexpectedly already ended.", command.requestId);
			}
			return;
		}
		AttachmentHelpers.fillSqlAtt(command.asyncCall.getAttachment(), command, response);

		// A failure is reported through exception instead of end, so the call carries the thrown
		// error.
		if (throwable != null) {
			command.asyncCall.exception(throwable);
		} else {
			command.asyncCall.end();
		}
	}

	/**
	 * Lets callers skip building the log message when debug output is off.
	 */
	private static boolean shouldLog() {
		return DebugFlags.debugMongoDbEventIntrospectionJava;
	}

	private static void log(String msg) {
		if (DebugFlags.debugMongoDbEventIntrospectionJava) {
			Logger.logDebug("mongodb   ", msg);
		}
	}
}
