/*
 * Traces Akka messages across actors by passing link objects from the hooks that run at send time
 * to the hooks that run at receive time. For local messages, MessageSendInsertLink and
 * StashStashExit put a LocalLink into a reflectively found field of the envelope.
 * MessageReceiveEnter reads that link back to start a subpath with an uplink, and
 * MessageReceiveExit clears it again. For remote messages, links for buffered EndpointWriter
 * messages are held in a shared map keyed by the message object, and serialization appends a link
 * blob to the protobuf unknown fields under number 128. On the receiving side, the dispatcher
 * hooks extract that blob and MessageSendEnter uses it as the uplink. Every hook shares per-trace
 * data through AkkaSensor.getState(tag), including the subpath chain depth that limits how far
 * tagging propagates.
 */
package com.dynatrace.agent.introspection.akka;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.WeakIdentityHashMap;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * The class holds no instance state, so its entry points keep data either in the static fields or
 * in the AkkaSensorState returned for the current TraceTag.
 */
public final class AkkaIntrospection {

	/**
	 * Its sensor id is used in three places: the link-insertion permission check, every link
	 * inserted here, and subpath starts.
	 */
	private static final AkkaSensor AKKA_SENSOR = AkkaSensor.get();

	/**
	 * The field is looked up by name on each envelope class; when a class lacks it, getLinkField
	 * returns null and that envelope is never tagged.
	 */
	private static final String LINK_FIELD = "dynatraceLink";
	/**
	 * Both the writer (insertLinkAndAddTagToUnknownFields) and the reader (findIncomingTag) use
	 * this number, so sender and receiver must agree on it for remote links to be found.
	 */
	public static final Integer DT_TAG_PROTOBUF_FIELD_NUMBER = 128;

	/**
	 * Maps each message buffered by the EndpointWriter to its link;
	 * EndpointWriterEnqueueInBufferInsertLink fills it and EndpointWriterGetSerializedLink drains
	 * it, and every access synchronizes on the map itself.
	 */
	private static final WeakIdentityHashMap<Object, LocalLink> endpointWriterBufferLinks = new WeakIdentityHashMap<>();

	public void MessageSendInsertLink(TraceTag tag, Object envelope, Object message)
			throws IllegalAccessException {
		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug(
					"akka      ", Logger.Padding.INFO,
					"Envelope: " + Reflection.getObjectId(envelope));
			if (message != null) {
				Logger.logDebug(
						"akka      ", Logger.Padding.INFO,
						"Message: " + Reflection.getObjectId(message));
			}
		}

		// skip if this sensor is not allowed to insert a link here
		if (!tag.linkInsertionArea.canInsertLink(AKKA_SENSOR.getSensorId())) {
			return;
		}

		// The permission check comes first, so a sensor that may not insert links returns before
		// any reflection on the envelope.
		if (envelope == null) {
			return;
		}

		// don't insert link, when akka is starting
		if (message != null && message.getClass().getName().equals("akka.event.Logging$InitializeLogger")) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ",
						Logger.Padding.ABORT,
						"Skip internal message of class " + message.getClass().getName());
			}
			return;
		}

		// The field is both read here and written later in insertAndSaveLinkEnvelope, so a missing
		// field ends tagging before any link is created.
		Field lf = getLinkField(envelope);
		if (lf == null) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"Skip: link field not found");
			}
			return;
		}
		// A non-null value means this envelope already carries a link; inserting again would
		// replace it and leave the earlier link without a receiver.
		if (lf.get(envelope) != null) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"Skip: resending of a tagged Envelope (e.g. unstartedCell.replaceWith(...))");
			}
			return;
		}

		AkkaSensorState state = AkkaSensor.getState(tag);
		// Example: with a limit of 3, a receive whose link has depth 2 sets the state depth to 3
		// at the start of the handler, so a send from inside that handler stops here.
		if (state.depthOfCreatedSubpathChain >= AgentOptions.optionMaxTaggingDepthAkkaJava) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"Akka tagging blocked after reaching subpath depth limit of " + AgentOptions.optionMaxTaggingDepthAkkaJava);
			}
			return;
		}
		// The current depth is stored in the link so the receiver can compute its own depth as
		// this value plus one.
		insertAndSaveLinkEnvelope(envelope, tag, state.depthOfCreatedSubpathChain);
	}

	// inserts a local async link and stores it in the link field of the given object
	private static void insertAndSaveLinkEnvelope(Object task, TraceTag tag, int subPathDepth) {
		// The field is looked up again because StashStashExit calls this method directly without
		// the checks done in MessageSendInsertLink.
		Field linkField = getLinkField(task);
		if (linkField != null) {
			long localPathHandle = tag.insertLocalAsyncLink(AKKA_SENSOR.getSensorId(), 1);
			// A handle of 0 means no link was inserted, so the field is left untouched.
			if (localPathHandle != 0) {
				LocalLink localLink = new LocalLink(localPathHandle, subPathDepth);
				if (DebugFlags.debugAkkaIntrospectionJava) {
					Logger.logDebug("akka      ", Logger.Padding.SUCCESS, "Storing link " + localLink);
				}
				try {
					// Unlike MessageSendInsertLink, this overwrites any link already in the field;
					// StashStashExit depends on that to put a fresh link on an envelope being
					// stashed.
					linkField.set(task, localLink);
					if (DebugFlags.debugAkkaIntrospectionJava) {
						Logger.logDebug("akka      ", Logger.Padding.SUCCESS, "Inserted link");
					}
				} catch (Exception e) {
					// A failed set is only logged, so the envelope stays untagged and its receive
					// skips because the stored link is null.
					if (DebugFlags.debugAkkaIntrospectionJava) {
						Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "akka      ", "insertAndSaveLinkEnvelope", e);
					}
				}
			}
		}
	}

	/**
	 * Returns ON only once a subpath has been started from the stored link; the remaining work
	 * just adds attachments to that subpath. storedLinkObj must be null or a LocalLink, because it
	 * is cast without a check.
	 */
	public IntrospectionResult MessageReceiveEnter(
			TraceTag tag, int serialNo, Object envelope, Object actor, Object storedLinkObj, boolean remotingEnabled) {
		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", Logger.Padding.INFO, "Envelope: " + Reflection.getObjectId(envelope));
			if (actor != null) {
				Logger.logDebug("akka      ", Logger.Padding.INFO, "Actor: " + Reflection.getObjectId(actor));
				Object actorRef = Reflection.getFieldValue(actor, "self");
				Object actorPathObj = Reflection.invokeMethod(actorRef, "path");
				if (actorPathObj != null) {
					Logger.logDebug("akka      ", Logger.Padding.INFO, "Actor path: " + actorPathObj);
				}
			}
		}

		if (storedLinkObj == null) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.ABORT, "Skip: storedLink was null");
			}
			return IntrospectionResult.OFF;
		}
		LocalLink storedLink = (LocalLink) storedLinkObj;
		// The receive runs inside a subpath that already exists, so the link is not used and the
		// depth state is left as it was.
		if (tag.isSubPathStarted()) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.ABORT, "Skip: SubPath already started");
			}
			return IntrospectionResult.OFF;
		}
		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", Logger.Padding.INFO, "Uplink: " + storedLink);
		}

		AkkaSensorState state = AkkaSensor.getState(tag);
		// The depth is set before the subpath start is attempted, so it stays updated even when
		// the start fails. Example: a link of depth 0 makes this handler depth 1.
		state.depthOfCreatedSubpathChain = storedLink.depthOfCreatedSubpathChain + 1;

		if (!tag.startSubPathWithUplink(AKKA_SENSOR, serialNo, storedLink)) {
			return IntrospectionResult.OFF;
		}

		String actorClassName = null;
		if (actor != null) {
			actorClassName = actor.getClass().getName();
		}

		// The envelope's message() accessor gives the delivered message; it is used below both for
		// the EndpointWriter check and for the message type.
		Object message = Reflection.invokeMethod(envelope, "message");

		if (remotingEnabled && "akka.remote.EndpointWriter".equals(actorClassName)) {
			/*
			 * If remoting is enabled, the EndpointWriter processes messages wrapped within an Envelope.
			 * An outgoing entry attachment is created unless the wrapped message is an ignored
			 * (system) message.
			 */
			Object actualMessage = Reflection.invokeMethod(message, "message");
			String className = actualMessage != null ? actualMessage.getClass().getName() : null;
			if (isIgnoredMessage(className)) {
				if (DebugFlags.debugAkkaIntrospectionJava) {
					Logger.logDebug(
							"akka      ", Logger.Padding.INFO,
							"Skip adding attachment for Akka system message  " + className);
				}
			} else {
				// only create an entry attachment if the writer has a handle
				Object handle = Reflection.invokeMethod(actor, "handle");
				// The writer's handle is an optional-style object, and an outgoing entry
				// attachment is created only when it reports that it is not empty.
				if (handle != null && !((Boolean) Reflection.invokeMethod(handle, "isEmpty"))) {
					state.createOutgoingEntryAttachment(tag.subPath, serialNo);
				}
			}
		}

		if (!AgentOptions.optionEnableDetailsForLocalAkkaMessagesJava) {
			// only create attachment if optionEnableDetailsForLocalAkkaMessagesJava is true
			return IntrospectionResult.ON;
		}

		String actorPathUri = null;
		if (actor != null) {
			Object actorRef = Reflection.getFieldValue(actor, "self");
			if (actor != null) {
				Object actorPathObj = Reflection.invokeMethod(actorRef, "path");
				if (actorPathObj != null) {
					actorPathUri = actorPathObj.toString();
				}
			}
		}

		String messageType = message != null ? message.getClass().getName() : null;

		// If the path string is missing or cannot be parsed, the subpath stays started but no
		// incoming attachment is written.
		AkkaSensorState.ActorPath actorPath = AkkaSensorState.ActorPath.parse(actorPathUri);
		if (actorPath == null) {
			return IntrospectionResult.ON;
		}

		String path = actorPath.getPath();
		if (path == null) {
			return IntrospectionResult.ON;
		}

		ProtobufEnums.ACTOR_KIND kind = ProtobufEnums.ACTOR_KIND.UNAVAILABLE;
		// Examples: "/system" and "/system/log1" give SYSTEM; "/user/a" and
		// "/remote/akka.tcp/sys@h:2552/user/a" give USER; "/temp/x" and "/systemx" stay
		// UNAVAILABLE.
		if (((path.startsWith("/system/")) || path.equals("/system"))) {
			kind = ProtobufEnums.ACTOR_KIND.SYSTEM;
		} else if (path.startsWith("/user/")
				|| (path.startsWith("/remote/akka.tcp/") && path.contains("/user/"))) {
			kind = ProtobufEnums.ACTOR_KIND.USER;
		}

		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", Logger.Padding.SUCCESS, "add incoming attachment (local):");
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  systemName=" + actorPath.getSystemName());
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  actorPath=" + path);
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  messageType=" + messageType);
		}

		AttachmentBuilder incomingAttachment =
				tag.subPath.createNodeAttachment(
						serialNo,
						AttachmentConstants.ATTACHMENT_AKKA_INCOMING_ID,
						ProtobufEnums.AKKA_INCOMING_ATTACHMENT_SDS_VERSION.V1);
		// Fast access stays on only while the setters below run; the finally block turns it off
		// even if a setter throws.
		incomingAttachment.enableFastAccess();
		try {
			incomingAttachment.setCachedString(AttachmentConstants.AKKA_ACTOR_SYSTEM_ID, actorPath.getSystemName());
			// remote system name is not available for local messages
			incomingAttachment.setUnavailableString(AttachmentConstants.AKKA_HOSTNAME_ID);

			incomingAttachment.setCachedString(AttachmentConstants.AKKA_ACTOR_PATH_ID, actorPath.getPath());
			// The message type field is left unset when the envelope's message() accessor returned
			// nothing.
			if (messageType != null) {
				incomingAttachment.setCachedString(AttachmentConstants.AKKA_MESSAGE_TYPE_ID, messageType);
			}
			incomingAttachment.setEnum(AttachmentConstants.AKKA_COMMUNICATIOIN_KIND_ID, ProtobufEnums.AKKA_COMMUNICATION_KIND.LOCAL);
			incomingAttachment.setEnum(AttachmentConstants.AKKA_ACTOR_KIND_ID, kind);
			incomingAttachment.setCachedString(AttachmentConstants.AKKA_ACTOR_CLASS_NAME_ID, actorClassName);
		} finally {
			incomingAttachment.disableFastAccess();
		}
		return IntrospectionResult.ON;
	}

	/**
	 * A null class name counts as ignored, so a message whose type is unknown never gets an
	 * attachment; otherwise the first matching configured pattern decides.
	 */
	private static boolean isIgnoredMessage(String messageClassName) {
		if (messageClassName == null) {
			return true;
		}
		for (BaseStringPattern pattern : AKKA_SENSOR.getConfig().ignoredMessageClasses) {
			if (pattern.matches(messageClassName)) {
				return true;
			}
		}
		return false;
	}

	public void MessageReceiveExit(TraceTag tag, int serialNo, Object envelope, Object storedLink)
			throws IllegalAccessException {
		// A null link means MessageReceiveEnter started no subpath, so there is no depth,
		// attachment or field to clean up.
		if (storedLink == null) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.ABORT, "Skip: storedLink was null");
			}
			return;
		}

		// reset depth of chain
		if (tag.subPath.isSubPathEntryPoint(serialNo)) {
			// Only the invocation that started the subpath resets the depth; nested receive exits
			// leave it for the enclosing handler.
			AkkaSensorState state = AkkaSensor.getState(tag);
			state.depthOfCreatedSubpathChain = 0;
		}

		AkkaSensorState state = AkkaSensor.getState(tag);
		// This runs for every exit that has a stored link, whether or not this exit is the
		// subpath's entry point.
		state.createOutgoingExitAttachment();

		// remove link unless "stash" was called with the same envelope
		if (envelope != state.stashedEnvelope) {
			// Clearing the field lets a later send of the same envelope be tagged again, since
			// MessageSendInsertLink skips envelopes whose field is set. A stashed envelope keeps
			// the link that StashStashExit just put on it.
			Field linkField = getLinkField(envelope);
			if (linkField != null) {
				linkField.set(envelope, null);
			}
		}
		// The stash marker covers only this one exit, so the next receive clears its link
		// normally.
		state.stashedEnvelope = null;
	}

	/****************************************************************************
	 * Serialization methods *
	 ****************************************************************************/

	public  Object SerializedMessageInitMiddleBefore24(
			Object unknownFields, Object thisSerializedMessage, long sensors, TraceTag tag)
			throws ClassNotFoundException {

		// Same as SerializedMessageInitMiddle, except that the protobuf classes are loaded from
		// the "com.google.protobuf" package.
		return SerializedMessageInitMiddleInternal(
				unknownFields,
				thisSerializedMessage,
				sensors,
				tag,
				"com.google.protobuf");
	}

	public  Object SerializedMessageInitMiddle(
			Object unknownFields, Object thisSerializedMessage, long sensors, TraceTag tag)
			throws ClassNotFoundException {

		// The package prefix decides where UnknownFieldSet$Field and ByteString are loaded from;
		// it must match the protobuf copy that the message class itself uses.
		return SerializedMessageInitMiddleInternal(
				unknownFields,
				thisSerializedMessage,
				sensors,
				tag,
				"akka.protobuf");
	}

	/**
	 * Unlike the two middle variants, this one gets no unknown-field set passed in, so it reads
	 * the message's unknownFields field and writes the rebuilt set back into it.
	 */
	public  void SerializedMessageInitExitSince26(
			long sensors, TraceTag tag, Object thisSerializedMessage)
			throws ClassNotFoundException {
		String protoPackage = "akka.protobufv3.internal";
		// only insert the link when an outgoing attachment exists
		if (!AkkaSensor.getState(tag).hasOutgoingAttachment()) {
			return;
		}

		Object unknownFields =
				Reflection.getFieldValue(thisSerializedMessage, "unknownFields");

		if (unknownFields == null) {
			return;
		}

		Object newUnknownFields = insertLinkAndAddTagToUnknownFields(tag, thisSerializedMessage, unknownFields, protoPackage);
		// null means the tag field was already present or no link blob was produced, so the
		// message is left unchanged.
		if (newUnknownFields == null) {
			return;
		}

		Reflection.setFieldValue("unknownFields", thisSerializedMessage, newUnknownFields);
	}

	/**
	 * Every skip returns the original set, so callers can always use the return value as the
	 * message's unknown fields.
	 */
	private Object SerializedMessageInitMiddleInternal(
			Object unknownFields, Object thisSerializedMessage, long sensors, TraceTag tag, String protoPackage)
			throws ClassNotFoundException {
		if (unknownFields == null) {
			return unknownFields;
		}

		// only insert the link when an outgoing attachment exists
		if (!AkkaSensor.getState(tag).hasOutgoingAttachment()) {
			return unknownFields;
		}

		Object newUnknownFields = insertLinkAndAddTagToUnknownFields(tag, thisSerializedMessage, unknownFields, protoPackage);
		return newUnknownFields != null ? newUnknownFields : unknownFields;
	}

	@SuppressWarnings("unchecked")
	private static Object insertLinkAndAddTagToUnknownFields(TraceTag tag, Object thisSerializedMessage, Object unknownFields, String protoPackage) throws ClassNotFoundException {
		Map<Integer, Object> fieldsAsMap =
				(Map<Integer, Object>) Reflection.invokeMethod(unknownFields, "asMap");

		// A message that is serialized again already carries a tag, and adding the field a second
		// time would put two link entries on it.
		if (fieldsAsMap.containsKey(DT_TAG_PROTOBUF_FIELD_NUMBER)) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"unknown fields already contains field with id " + DT_TAG_PROTOBUF_FIELD_NUMBER);
			}

			return null;
		}

		byte[] blob = tag.insertAsyncLinkAndGetBlob(AKKA_SENSOR.getSensorId());
		if (blob == null) {
			return null;
		}

		Class<?> fieldClazz =
				thisSerializedMessage
						.getClass()
						.getClassLoader()
						.loadClass(protoPackage + ".UnknownFieldSet$Field");

		Method newBuilderMethod = Reflection.findMethod(fieldClazz, "newBuilder");

		// newBuilder is static, so it is invoked with a null receiver.
		Object builder = Reflection.invokeMethod(newBuilderMethod, (Object) null);

		Class<?> byteStringClazz =
				thisSerializedMessage
						.getClass()
						.getClassLoader()
						.loadClass(protoPackage + ".ByteString");

		Method copyFromMethod = Reflection.findMethod(byteStringClazz, "copyFrom", byte[].class);
		Object byteStringVar =
				Reflection.invokeMethod(copyFromMethod, null, new Object[]{blob});

		Reflection.invokeMethod(
				builder,
				"addLengthDelimited",
				new Class<?>[]{byteStringClazz},
				new Object[]{byteStringVar});
		Object fieldVar = Reflection.invokeMethod(builder, "build");

		// The original set is not modified; toBuilder copies its fields into a builder, and the
		// returned set holds those fields plus field 128.
		Object unknownFieldBuilder = Reflection.invokeMethod(unknownFields, "toBuilder");
		Reflection.invokePublicMethod(
				unknownFieldBuilder,
				"addField",
				new Class<?>[]{Integer.TYPE, fieldClazz},
				new Object[]{DT_TAG_PROTOBUF_FIELD_NUMBER, fieldVar});

		Object newUnknownFields = Reflection.invokeMethod(unknownFieldBuilder, "build");

		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug(
					"akka      ",
					Logger.Padding.SUCCESS,
					"inserted link and added to protobuf unknown fields: " + HexUtil.bytesToHexString(blob));
		}

		return newUnknownFields;
	}

	public  void SerializedMessageGetSerializedSize(TraceTag tag, int returnValue) {
		// Records the serialized size in the per-trace state for later attachments; nothing here
		// checks the value.
		AkkaSensor.getState(tag).messageSize = returnValue;
	}

	/****************************************************************************
	 * Deserialization methods *
	 ****************************************************************************/

	public  void MessageSerializerDeserialize(TraceTag tag, Object returnValue) {
		// if deserialization returns null, return
		if (returnValue == null) {
			return;
		}

		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug(
					"akka      ",
					Logger.Padding.SUCCESS,
					"deserialized message: " + returnValue.getClass().getName());
		}
		AkkaSensorState state = AkkaSensor.getState(tag);

		// There is no remote reference at this point, so a message that is not a selection message
		// only contributes its type.
		inspectActorSelectionMessage(returnValue, null, state);
	}

	/**
	 * For an ActorSelectionMessage, the type comes from the wrapped msg and the path joins the
	 * elements with '/', so elements user, a, b give "/user/a/b" and no elements give "". For any
	 * other message, the object's own class is the type and the remote reference's path is handed
	 * to parseUrl.
	 */
	private static void inspectActorSelectionMessage(Object actorSelectionMessage, Object remoteActorRef, AkkaSensorState state) {
		if (actorSelectionMessage != null) {
			if (("akka.actor.ActorSelectionMessage").equals(actorSelectionMessage.getClass().getName())) {
				Object message = Reflection.invokeMethod(actorSelectionMessage, "msg");
				if (message != null) {
					state.messageType = message.getClass().getName();
				}

				StringBuilder path = new StringBuilder();
				Object selectionPathElements = Reflection.invokeMethod(actorSelectionMessage, "elements");
				Object iterator = Reflection.invokeMethod(selectionPathElements, "iterator");

				// hasNext and next are looked up on the iterator's runtime class, because the
				// element collection is only known as Object.
				Method hasNext = Reflection.findMethod(iterator.getClass(), "hasNext");
				Method next = Reflection.findMethod(iterator.getClass(), "next");

				while ((Boolean) Reflection.invokeMethod(hasNext, iterator)) {
					Object pathElement = Reflection.invokeMethod(next, iterator);
					path.append('/').append(pathElement);
				}
				state.actorPath = path.toString();
			} else {
				state.messageType = actorSelectionMessage.getClass().getName();
				if (remoteActorRef != null) {
					Object path = Reflection.invokeMethod(remoteActorRef, "path");
					if (path != null) {
						state.parseUrl(path.toString());
					}
				}
			}
		}
	}

	/****************************************************************************
	 * EndpointWriter / EndpointReader *
	 ****************************************************************************/

	public  Object EndpointWriterGetSerializedLink(Object endpointManagerSend) {
		LocalLink serializedLink = null;
		if (endpointManagerSend != null) {

			synchronized (endpointWriterBufferLinks) {
				// The link is removed rather than read, so each buffered message hands out its
				// link at most once; null is returned when no link was stored.
				serializedLink = endpointWriterBufferLinks.remove(endpointManagerSend);
			}

			if (DebugFlags.debugAkkaIntrospectionJava) {
				String objectString =
						endpointManagerSend.getClass().getName()
								+ " ("
								+ System.identityHashCode(endpointManagerSend)
								+ ")";
				Logger.logDebug("akka      ", Logger.Padding.INFO, "Message: " + objectString + ", found link: " + (serializedLink != null));
			}
		}

		return serializedLink;
	}

	/**
	 * When a subpath is already running, this only collects message properties for that subpath's
	 * attachments. Otherwise it starts a subpath from the link that was taken out of the buffer
	 * map.
	 */
	public  IntrospectionResult EndpointWriterWriteSendEnter(
			long sensors,
			TraceTag tag,
			int serialNo,
			Object serializedLinkObject,
			Object message,
			Object remoteActorRef,
			Object remoteAddress) {
		LocalLink serializedLink = (LocalLink) serializedLinkObject;
		AkkaSensorState state = AkkaSensor.getState(tag);

		// subpath already started: store message properties and return
		if (tag.isSubPathStarted()) {
			inspectActorSelectionMessage(message, remoteActorRef, state);

			if (remoteAddress != null) {
				state.parseUrl(remoteAddress.toString());
			}

			return IntrospectionResult.OFF;
		}

		if (serializedLink == null) {
			return IntrospectionResult.OFF;
		}

		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", Logger.Padding.SUCCESS, "found link " + serializedLink);
		}

		// As on local receive, the depth becomes the sending side's depth plus one before the
		// start is attempted.
		state.depthOfCreatedSubpathChain = serializedLink.depthOfCreatedSubpathChain + 1;

		if (!tag.startSubPathWithUplink(AKKA_SENSOR, serialNo, serializedLink)) {
			return IntrospectionResult.OFF;
		}

		String className = message !=null ? message.getClass().getName() : null;

		// For ignored messages the subpath stays started, but no outgoing attachment or message
		// properties are recorded.
		if (isIgnoredMessage(className)) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.INFO,
						"Skip adding attachment for Akka system message  " + className);
			}
		} else {
			state.createOutgoingEntryAttachment(tag.subPath, serialNo);

			inspectActorSelectionMessage(message, remoteActorRef, state);

			// RemoteAddress
			if (remoteAddress != null) {
				state.parseUrl(remoteAddress.toString());
			}
		}

		return IntrospectionResult.ON;
	}

	public  void EndpointWriterWriteSendExit(TraceTag tag, int serialNo) {
		// Only the invocation that started the subpath writes the exit attachment, matching the
		// entry attachment from EndpointWriterWriteSendEnter.
		if (!tag.subPath.isSubPathEntryPoint(serialNo)) {
			return;
		}

		AkkaSensorState state = AkkaSensor.getState(tag);
		state.createOutgoingExitAttachment();
	}

	/**
	 * Creates a link while the message is enqueued and stores it under the message object, so
	 * EndpointWriterGetSerializedLink can find it when the writer later sends that same object.
	 */
	public  void EndpointWriterEnqueueInBufferInsertLink(TraceTag tag, Object msg) {
		if (msg == null) {
			return;
		}

		AkkaSensorState state = AkkaSensor.getState(tag);
		long localLinkHandle =
				tag.insertLocalAsyncLink(
						AKKA_SENSOR.getSensorId(), 1);
		if (localLinkHandle == 0) {
			return;
		}

		// Carries the sender's current depth, so EndpointWriterWriteSendEnter computes the next
		// depth from it.
		LocalLink localLink = new LocalLink(localLinkHandle, state.depthOfCreatedSubpathChain);
		synchronized (endpointWriterBufferLinks) {
			// check size limit to avoid unbounded growth
			if (endpointWriterBufferLinks.size() >= AgentOptions.optionMaxBufferedLinksAkkaJava) {
				if (DebugFlags.debugAkkaIntrospectionJava) {
					Logger.logDebug(
							"akka      ", Logger.Padding.ABORT,
							"Storing link failed - map limit reached");
				}
				return;
			}

			endpointWriterBufferLinks.put(msg, localLink);
		}

		if (DebugFlags.debugAkkaIntrospectionJava) {
			String objectString =
					msg.getClass().getName()
							+ "("
							+ System.identityHashCode(msg)
							+ ")";
			Logger.logDebug(
					"akka      ",
					Logger.Padding.SUCCESS,
					"Storing link " + localLink + " for " + objectString);
		}
	}

	/**
	 * Records the local address through parseUrl for the remote receive, but only while no subpath
	 * is running on this tag.
	 */
	public  void EndpointReaderAroundReceiveEnter(TraceTag tag, Object localAddress) {
		if (tag.isSubPathStarted()) {
			return;
		}

		AkkaSensorState state = AkkaSensor.getState(tag);
		if (localAddress != null) {
			state.parseUrl(localAddress.toString());
		}
	}

	/**
	 * Prepares the per-trace state for a remote receive: it sets the remoting flag, the message
	 * size, the actor path and the incoming tag bytes. MessageSendEnter consumes this state, and
	 * DefaultMessageDispatcherDispatchExit clears it.
	 */
	public  void DefaultMessageDispatcherDispatchEnter(
			TraceTag tag, Object internalActorRef, Object serializedMessage) {
		if (tag.isSubPathStarted()) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.ABORT, "Skip already on path");
			}
			return;
		}

		if (serializedMessage == null) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.ABORT, "serializedMessage == null");
			}
			return;
		}

		AkkaSensorState state = AkkaSensor.getState(tag);
		// MessageSendEnter starts a remote subpath only when this flag is set.
		state.isRemoting = true;

		// messageSize
		Object size = Reflection.invokeMethod(serializedMessage, "getSerializedSize");
		if (size != null && size instanceof Number) {
			state.messageSize = ((Number) size).intValue();
		}

		// actorPath
		if (internalActorRef != null) {
			Object pathObject = Reflection.invokeMethod(internalActorRef, "path");
			if (pathObject != null) {
				String path = pathObject.toString();
				if (DebugFlags.debugAkkaIntrospectionJava) {
					Logger.logDebug("akka      ", "  internalActorRef: " + path);
				}
				int startOfActorPath = path.indexOf('/', "akka://".length() + 1);
				if (startOfActorPath != -1) {
					state.actorPath = path.substring(startOfActorPath);
				}
			}
		} else {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"internalActorRef == null");
			}
		}

		// tag
		byte[] incomingTag = findIncomingTag(serializedMessage);
		// This may be null when the message carries no tag, in which case MessageSendEnter starts
		// a subpath without an uplink.
		state.linkBytes = incomingTag;
	}

	@SuppressWarnings("unchecked")
	private static byte[] findIncomingTag(Object serializedMessage) {
		Object unknownFields =
				Reflection.invokeMethod(serializedMessage, "getUnknownFields");

		Object dtTagField =
				Reflection.invokeMethod(
						unknownFields,
						"getField",
						new Class<?>[]{Integer.TYPE},
						new Object[]{DT_TAG_PROTOBUF_FIELD_NUMBER});

		if (dtTagField == null) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"no tag on serialized messages found");
			}
			return null;
		}

		List<Object> fieldContents =
				(List<Object>) Reflection.invokeMethod(dtTagField, "getLengthDelimitedList");

		if (fieldContents == null || fieldContents.isEmpty()) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"no tag on serialized messages found");
			}
			return null;
		}

		Object byteString = fieldContents.get(0);
		if (null == byteString) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"no tag on serialized messages found");
			}
			return null;
		}

		byte[] serializedLink =
				(byte[]) Reflection.invokeMethod(byteString, "toByteArray");

		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug(
					"akka      ",
					Logger.Padding.SUCCESS,
					"Found tag on serialized message: " + HexUtil.bytesToHexString(serializedLink));
		}

		return serializedLink;
	}

	public  void DefaultMessageDispatcherDispatchExit(TraceTag tag) {
		AkkaSensorState state = AkkaSensor.getState(tag);

		// Must run after each dispatch, so remoting properties from one message cannot make
		// MessageSendEnter start a subpath for the next one.
		state.clearRemotingProperties();
	}

	/**
	 * While a message is being stashed, puts a fresh link on its envelope carrying the current
	 * depth. It also records the envelope so the following MessageReceiveExit keeps that link for
	 * the later redelivery instead of clearing it.
	 */
	public  void StashStashExit(TraceTag tag, Object /*Envelope*/ envelope) {

		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", "  stash detected");
		}
		AkkaSensorState state = AkkaSensor.getState(tag);
		insertAndSaveLinkEnvelope(envelope, tag, state.depthOfCreatedSubpathChain);

		state.stashedEnvelope = envelope;
	}

	/****************************************************************************
	 * Outgoing remote messages *
	 ****************************************************************************/

	public IntrospectionResult MessageSendEnter(TraceTag tag, int serialNo) {
		// Starts the remote receive subpath, but only after the dispatcher has marked remoting and
		// only for a message type that is not ignored. Because a null type counts as ignored, a
		// receive with no recorded type is skipped too.
		if (tag.isSubPathStarted()) {
			return IntrospectionResult.OFF;
		}

		AkkaSensorState state = AkkaSensor.getState(tag);

		if (!state.isRemoting) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.ABORT, "Skip adding node because not remoting.");
			}
			return IntrospectionResult.OFF;
		}

		if (isIgnoredMessage(state.messageType)) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.ABORT, "Skip because of ignored messageType: " + state.messageType);
			}
			return IntrospectionResult.OFF;
		}

		// An incoming tag links this subpath to the sender's trace; without one, an unlinked
		// subpath is started instead.
		if (state.linkBytes != null) {
			if (!tag.startSubPathWithUplink(AKKA_SENSOR, serialNo, state.linkBytes)) {
				return IntrospectionResult.OFF;
			}
		} else {
			if (!tag.startSubPath(AKKA_SENSOR, serialNo)) {
				return IntrospectionResult.OFF;
			}
		}

		state.createIncomingAttachment(tag.subPath, serialNo);
		return IntrospectionResult.ON;
	}

	/****************************************************************************
	 * Helper methods *
	 ****************************************************************************/

	public  void LogException(Throwable exception, String methodName) {
		// Exceptions from instrumented code are logged only when Akka debugging is on; otherwise
		// they are dropped.
		if (!DebugFlags.debugAkkaIntrospectionJava) {
			return;
		}

		AKKA_SENSOR.logException(Logger.LogLevel.DEBUG, "Caught exception in instrumented code.", exception);
	}

	/**
	 * Any exception, including the NullPointerException that a null target causes, is caught and
	 * turned into a null result, so callers only ever need to handle null.
	 */
	private static Field getLinkField(Object targetObject) {
		try {
			Class<?> targetObjectClass = targetObject.getClass();
			Field linkField = Reflection.findField(targetObjectClass, LINK_FIELD);
			if (linkField == null && DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug(
						"akka      ", Logger.Padding.ABORT,
						"Field "
								+ LINK_FIELD
								+ " could not be found on object of type "
								+ targetObject.getClass().getName());
			}
			return linkField;
		} catch (Exception e) {
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "akka      ", "getLinkField", e);
			}
			return null;
		}
	}
}
