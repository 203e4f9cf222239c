/*
 * Tags and records IMS resource adapter calls using per-tag state from `ImsResourceAdapterSensor`.
 * `IMSManagedConnectionCallPingEnter` clears the state's `captureItra` flag and
 * `IMSManagedConnectionCallPingExit` sets it again; while it is cleared, the other two entry
 * points return without acting. `InteractionExecuteEnter` follows the connection's factory chain
 * to write an IMS transaction request attachment. `BuildUSDSegOnInsertLink` creates a random tag
 * and encodes it in Cp1047. It inserts that tag as an async custom link, then copies the same
 * bytes into the outgoing OTMA message's user data segment. Command requests are never tagged or
 * recorded.
 */
package com.dynatrace.agent.introspection.itra;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.io.UnsupportedEncodingException;

/**
 * This is the Ims Resource Adapter Sensor Introspection class.
 */
public final class ImsResourceAdapterIntrospection {

    /**
     * Sets the length of each generated tag and caps how many bytes are written into the user data
     * segment.
     */
    private final static int CUSTOM_TAG_LENGTH = 8;
    /**
     * A single generator instance is shared by all calls.
     */
    private final static RandomCustomTagGenerator RANDOM_TAG_GENERATOR = RandomCustomTagGenerator.getInstance(true, false, true);
    
    /**
     * Code page used for the custom tag
     */
    private final static String CODE_PAGE = "Cp1047";
	
    /**
     * Also serves as the default when `imsRequestType` cannot be read, so an unreadable field is
     * treated as a command and skipped.
     */
    private final static int REQUEST_TYPE_COMMAND = 2;

    /**
     * Tagging occurs only in these modes. Mode 0 is tagged only when the adapter reports no cancel
     * timer.
     */
    private final static int MODE_SEND_OR_CANCEL_TIMER = 0;
    private final static int MODE_PING_OR_SEND = 1;
    private final static int MODE_RECEIVE = 2;
    private final static int MODE_RECEIVE_ASYNC = 11;
    private final static int MODE_RECEIVE_ASYNC_SINGLE_WAIT = 13;
    private final static int MODE_RECEIVE_ASYNC_NO_WAIT = 14;

    /**
     * Default verb when the field cannot be read, so such interactions are still traced.
     */
    private final static int SYNC_SEND_RECEIVE = 1;
    private final static int SYNC_END_CONVERSATION = 3;

    /**
     * Checks run in a fixed order before anything is written: capture state, offset, message
     * length, adapter, request type, then mode. Any failure returns with the message unchanged.
     */
    public void BuildUSDSegOnInsertLink(long sensors, TraceTag tag, int serialNo, Object imsAdapter, byte[] currentOtmaMessage, int usdOffset) {
        if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
            // `tag` is dereferenced here before any other check, so callers must pass a non-null
            // tag.
            Logger.logDebugF("itra      ", Logger.Padding.INFO, "tag %s, seraialNo %d", tag.subPath.getDebugInfo(), serialNo);
        }

        // tagging is done, if captureItra == true
        if (!ImsResourceAdapterSensor.getState(tag).isCaptureItra()) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "skip, as captureItra==false");
            }
            return;
        }

        // If the offset is negative, the USD Segment does not exist
        if (usdOffset < 0) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava)
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "No tagging will be done. Offset for USD Segment is -1.");
            return;
        }

        // If current OTMA Message is shorter than needed, something is wrong
        if (currentOtmaMessage == null || currentOtmaMessage.length < usdOffset + 254) {
            // The message must hold at least `usdOffset + 254` bytes. For example, offset 100
            // needs length 354 or more, which keeps every index written by
            // `addCustomTagToUserDataSegment` in range.
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "No tagging will be done. Given OTMA Message has incorrect length.");
            }
            return;
        }

        if (imsAdapter == null) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "No tagging will be done. IMSAdapter is null.");
            }
            return;
        }

        ReflectiveInvoker reflectiveInvoker = ImsResourceAdapterSensor.get().getReflectiveInvoker();

        // An unreadable field falls back to the command value and therefore skips tagging.
        int imsRequestType = reflectiveInvoker.getField(int.class, imsAdapter, "imsRequestType")
                .getOrDefault(REQUEST_TYPE_COMMAND);

        // No tagging on IMS commands
        if (imsRequestType == REQUEST_TYPE_COMMAND) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "No tagging will be done. imsRequestType == COMMAND.");
            }
            return;
        }

        int mode = reflectiveInvoker.invokeGetter(int.class, imsAdapter, "getMode");
        // If `isCancelTimer` cannot be invoked, false is assumed, so mode 0 is still tagged.
        Boolean cancelTimer = reflectiveInvoker.getMethod(boolean.class, imsAdapter, "isCancelTimer")
                .invokeOrDefault(Boolean.FALSE);

        // Tagging only for send and receive modes; MODE_SEND_OR_CANCEL_TIMER only without cancelTimer
        if (mode == MODE_SEND_OR_CANCEL_TIMER && !cancelTimer ||
                mode == MODE_PING_OR_SEND || mode == MODE_RECEIVE || mode == MODE_RECEIVE_ASYNC ||
                mode == MODE_RECEIVE_ASYNC_SINGLE_WAIT || mode == MODE_RECEIVE_ASYNC_NO_WAIT) {

            // Eight characters, the same count later copied into the message.
            String customTagString = RANDOM_TAG_GENERATOR.generateTag(CUSTOM_TAG_LENGTH);

            byte[] customTag;
            try {
                // If the JVM lacks Cp1047, the method returns before inserting a link or touching
                // the message.
                customTag = customTagString.getBytes(CODE_PAGE);
            } catch (UnsupportedEncodingException uee) {
                if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                    Logger.logDebug("itra      ", Logger.Padding.ABORT, "failed to convert customTag");
                    Logger.logException(Logger.LogLevel.DEBUG, "itra      ", uee.getMessage(), uee);
                }
                return;
            }

            // The link is inserted before the message is changed. A failed insertion returns
            // early, so the message never carries a tag without a matching link.
            boolean succesful = tag.insertAsyncCustomLink(ImsResourceAdapterSensor.get().getSensorId(), customTag, CorrelationInterface.CustomLinkType.GENERIC);
            if (!succesful) {
                if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                    Logger.logDebug("itra      ", Logger.Padding.ABORT, "failed to insert custom link");
                }
                return;
            }

            // current OTMA Message is a byte array; write the custom tag into its user data segment
            addCustomTagToUserDataSegment(currentOtmaMessage, customTag, usdOffset);
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebugF("itra      ", Logger.Padding.INFO, "added custom tag: TAG (UTF-8) = %s; customTag (hex;CP:%s) = %s", customTagString, CODE_PAGE, HexUtil.bytesToHexString(customTag));
            }
        } else {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "No tagging will be done. mode==" + mode + ", cancelTimer=" + cancelTimer);
            }
        }
    }

    /**
     * The flag lives on the state for this tag. Until the matching exit call, neither tagging nor
     * attachment creation happens for it.
     */
    public void IMSManagedConnectionCallPingEnter(long sensors, TraceTag tag) {
        // itra won't be captured on ping
        ImsResourceAdapterSensor.getState(tag).setCaptureItra(false);
    }

    /**
     * Sets the flag to true unconditionally, whatever its value before the ping.
     */
    public void IMSManagedConnectionCallPingExit(long sensors, TraceTag tag) {
        // itra will be captured again
        ImsResourceAdapterSensor.getState(tag).setCaptureItra(true);
    }

    /**
     * Returns OFF without writing when capture is off, for command requests, for
     * end-of-conversation, or when either factory is null. Otherwise it writes one attachment for
     * node `serialNo` and returns ON.
     */
    public IntrospectionResult InteractionExecuteEnter(long sensors, TraceTag tag, int serialNo, Object interactionSpecObject, Object connection) {
    	// tagging is done, if captureItra == true
        if (!ImsResourceAdapterSensor.getState(tag).isCaptureItra()) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "skip, as captureItra==false");
            }
            return IntrospectionResult.OFF;
        }

        ReflectiveInvoker reflectiveInvoker = ImsResourceAdapterSensor.get().getReflectiveInvoker();

        // A missing field defaults to command, giving OFF.
        int imsRequestType = reflectiveInvoker.getField(int.class, interactionSpecObject, "imsRequestType").getOrDefault(REQUEST_TYPE_COMMAND);

        // request type commands are not supported to trace
        if (imsRequestType == REQUEST_TYPE_COMMAND) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "skip as, imsRequestType == COMMAND");
            }
            return IntrospectionResult.OFF;
        }

        int interactionVerb = reflectiveInvoker.getField(int.class, interactionSpecObject, "interactionVerb").getOrDefault(SYNC_SEND_RECEIVE);

        // ending a conversation is not traced
        if (interactionVerb == SYNC_END_CONVERSATION) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "skip as, interactionVerb == SYNC_END_CONVERSATION");
            }
            return IntrospectionResult.OFF;
        }

        // -1 marks an unreadable value; the helper omits negative ints from the attachment.
        int commitMode =
                reflectiveInvoker
                        .getField(int.class, interactionSpecObject, "commitMode").getOrDefault(-1);
        int syncLevel =
                reflectiveInvoker
                        .getField(int.class, interactionSpecObject, "syncLevel").getOrDefault(-1);

        // Datastore, host and port are read from the managed connection factory, reached via the
        // connection's `connectionFactory`. A null at either step stops before any attachment is
        // created.
        Object connectionFactoryObj = reflectiveInvoker.getField(Object.class, connection, "connectionFactory").get();
        if (connectionFactoryObj == null) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "skip as, connectionFactory is null");
            }
            return IntrospectionResult.OFF;
        }
        Object managedConnectionFactoryObj = reflectiveInvoker.getField(Object.class, connectionFactoryObj, "managedConnectionFactory").get();
        if (managedConnectionFactoryObj == null) {
            if (DebugFlags.debugImsResourceAdapterIntrospectionJava) {
                Logger.logDebug("itra      ", Logger.Padding.ABORT, "skip as, managedConnectionFactory is null");
            }
            return IntrospectionResult.OFF;
        }

        // A null or empty name is recorded as unavailable by the helper rather than omitted.
        String datastoreName =
                reflectiveInvoker.getField(String.class, managedConnectionFactoryObj, "DataStoreName").get();

        String hostName = reflectiveInvoker.getField(String.class, managedConnectionFactoryObj, "HostName").get();

        // A missing port becomes -1, which the helper omits because only positive ports are
        // written.
        Integer portnumber = reflectiveInvoker.getField(Integer.class, managedConnectionFactoryObj, "PortNumber").getOrDefault(-1);

        // Unlike the SOAP gateway path, the real interaction verb is passed, so any non-negative
        // verb is recorded.
        IMSRequestAttachmentHelper.createImsResourceRequestAttachment(

                ImsResourceAdapterSensor.get(),

                tag.subPath.createNodeAttachment(
                        serialNo,
                        AttachmentConstants.ATTACHMENT_IMS_TRANSACTION_REQUEST_ID, // IMS transaction request attachment type
                        ProtobufEnums.IMS_TRANSACTION_REQUEST_ATTACHMENT_SDS_VERSION.V1),

                datastoreName,
                hostName,
                portnumber,
                interactionVerb,
                commitMode,
                syncLevel
        );

        return IntrospectionResult.ON;
    }

    /**
     * Adds the custom tag to the existing <em>User Data Segment</em>.
     * <p/>
     * The tag is written into the {@code CUSTOM_TAG_LENGTH} bytes ending at {@code usdOffset + 254}.
     *
     * @param currentOtmaMessage Copied OTMA Message.
     * @param customTag          customTag to be added.
     * @param usdOffset          offset in currentOtmaMessage, where the User Data Segment(USD) starts.
     */
    protected static void addCustomTagToUserDataSegment(byte[] currentOtmaMessage, byte[] customTag, int usdOffset) {
        // Worked example: with `usdOffset` 100 the end index is 354 and the start is 346. Bytes
        // 346 to 353 of the caller's array are overwritten in place.
        int after_OMUSR_RES6_index = usdOffset + 254;
        int customTagStartIndex = after_OMUSR_RES6_index - CUSTOM_TAG_LENGTH;

        // Copies at most `CUSTOM_TAG_LENGTH` bytes. A shorter tag leaves the rest of the window
        // unchanged, and extra tag bytes are dropped.
        for (int i = 0; i < CUSTOM_TAG_LENGTH && i < customTag.length; i++) {
            currentOtmaMessage[customTagStartIndex + i] = customTag[i];
        }
    }
}
