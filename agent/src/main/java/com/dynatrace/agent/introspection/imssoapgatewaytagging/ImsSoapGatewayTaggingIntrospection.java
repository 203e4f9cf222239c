/*
 * Attaches correlation data to IMS SOAP gateway requests in two ways, reading each value
 * reflectively through the invoker held by the `ImsSoapGatewayTaggingSensor` singleton.
 * `ImsConnectPutTagging` works on an outgoing input message. It either clears the message's IRM
 * tag map, for ACK interactions, or writes a fresh random 8-character tag there. It then inserts
 * the same characters, encoded in the connection's code page, as an async custom link on the trace
 * tag. `TmInteractionExecuteEnter` copies datastore, host, port, commit mode and sync level from
 * the interaction and connection objects into an IMS transaction request node attachment. The only
 * shared state is the static `Random` used to build tags.
 */
package com.dynatrace.agent.introspection.imssoapgatewaytagging;

import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.itra.IMSRequestAttachmentHelper;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.io.UnsupportedEncodingException;
import java.util.Random;

/**
 * This is the IMS SOAP Gateway Tagging Sensor Introspection class.
 */
public final class ImsSoapGatewayTaggingIntrospection {

    /**
     * The input message must expose the fields `myTmInteractionImpl` and `irmArch`. Any early
     * return leaves both the message and the trace tag untouched.
     */
    public void ImsConnectPutTagging(TraceTag tag, Object inputMessageImpl) throws UnsupportedEncodingException {
        ReflectiveInvoker invoker = ImsSoapGatewayTaggingSensor.get().getReflectiveInvoker();

        // skip if InputMessageImpl has null fields
        Object myTmInteractionImpl = invoker.getField(Object.class, inputMessageImpl, "myTmInteractionImpl").get();
        // With no interaction object there is no description or code page to read, so nothing is
        // tagged.
        if(myTmInteractionImpl == null) {
            if(DebugFlags.debugImsSoapGatewayTaggingIntrospectionJava) {
                Logger.logDebug("imssoapgtw", Logger.Padding.ABORT, "IMS Connect Tagging: field myTmInteractionImpl is null");
            }
            return;
        }

        String interaction = invoker.invokeGetter(String.class, myTmInteractionImpl, "getInteractionTypeDescription");
        // A null description becomes "UNDEF". That value does not match ACK, so the message takes
        // the tagging branch.
        interaction = interaction != null ? interaction : "UNDEF";
        byte irmArch = invoker.getField(byte.class, inputMessageImpl, "irmArch").get();
        if(DebugFlags.debugImsSoapGatewayTaggingIntrospectionJava) {
            Logger.logDebug("imssoapgtw", Logger.Padding.INFO, "IMS Connect Tagging: IRMARCH = " + irmArch);
        }

        // `irmArch` is a signed Java byte, so raw values 0x80 to 0xFF compare as negative and also
        // return here.
        if(irmArch < 0x02) {
            // OTMA tagging happens only when irmARCH >= 0x02
            return;
        }

        // The match ignores case, so "ack" or "Ack" also lead to the reset branch.
        if("ACK".equalsIgnoreCase(interaction)) {

            // An ACK gets an empty tag map and no custom link is inserted on the trace tag.
            invoker.invokeSetter(inputMessageImpl, "setIrmTagMap", "", String.class);

            if(DebugFlags.debugImsSoapGatewayTaggingIntrospectionJava) {
                Logger.logDebug("imssoapgtw", Logger.Padding.INFO, "IMS Connect Tagging: reset IRM_TAG_MAP for ACK message");
            }

        } else {
            // Eight characters drawn from `CHARS`, for example "k3x09zab". This value is set
            // unchanged as the message's tag map.
            String customTagString = randomString(8);

            // set InputMessageImpl field in UTF-8
            invoker.invokeSetter(inputMessageImpl, "setIrmTagMap", customTagString, String.class);

            // convert custom tag UTF-8 to EBCDIC byte sequence and set SensorCorrelationID

            String codePage = invoker.invokeGetter(String.class, myTmInteractionImpl, "getImsConnectCodepage");

            // When the connection reports no code page, "IBM-037" is used. If the JVM does not
            // support the chosen name, `getBytes` throws `UnsupportedEncodingException` to the
            // caller.
            codePage = codePage != null ? codePage : "IBM-037"; // TODO: report error ?

            // The link carries the tag's bytes in the connection's code page rather than the Java
            // string, matching the bytes the host receives.
            byte[] customTag = customTagString.getBytes(codePage);

            // The boolean result of the insertion is not checked here.
            tag.insertAsyncCustomLink(
                ImsSoapGatewayTaggingSensor.get().getSensorId(),
                customTag,
                CorrelationInterface.CustomLinkType.GENERIC
            );

            if(DebugFlags.debugImsSoapGatewayTaggingIntrospectionJava) {
                Logger.logDebug("imssoapgtw", Logger.Padding.INFO, "IMS Connect Tagging: interaction=" + interaction + ": IRM_TAG_MAP (UTF-8) = " + customTagString + "; customTag (hex;CP:" + codePage + ") = " + HexUtil.bytesToHexString(customTag));
            }
        }

    }

    /**
     * Returns OFF for ACK interactions without writing anything; otherwise it writes one
     * attachment for node `serialNo` and returns ON.
     */
    public IntrospectionResult TmInteractionExecuteEnter(TraceTag tag, int serialNo, Object interactionObject, Object connection) {
        ReflectiveInvoker invoker = ImsSoapGatewayTaggingSensor.get().getReflectiveInvoker();

        // *** retrieve InteractionMetaDataImpl fields ***
        String interactionTypeDescription =
                invoker.getField(String.class, interactionObject, "interactionTypeDescription").get();

        // Async mode
        if("ACK".equals(interactionTypeDescription)) {
            // This comparison is case-sensitive, unlike the one in `ImsConnectPutTagging`.
            return IntrospectionResult.OFF;
        }

        String dataStoreName = invoker.getField(String.class, interactionObject, "imsDatastoreName").get();
        byte commitMode = invoker.getField(byte.class, interactionObject, "commitMode").get();
        byte syncLevel = invoker.getField(byte.class, interactionObject, "syncLevel").get();

        // *** retrieve ConnectionHandlerImpl fields ***

        String hostName = invoker.getField(String.class, connection, "hostName").get();
        // The int is boxed to `Integer` for the helper, which omits ports of zero or less.
        int portNumber = invoker.getField(int.class, connection, "portNumber").get();

        // `interactionVerb` is passed as -1 so the helper leaves it out. The byte `commitMode` and
        // `syncLevel` widen to int, and negative values are omitted too.
        IMSRequestAttachmentHelper.createImsResourceRequestAttachment(
                ImsSoapGatewayTaggingSensor.get(),
                tag.subPath.createNodeAttachment(
                        serialNo,
                        AttachmentConstants.ATTACHMENT_IMS_TRANSACTION_REQUEST_ID, // IMS transaction request attachment type
                        ProtobufEnums.IMS_TRANSACTION_REQUEST_ATTACHMENT_SDS_VERSION.V1),
                        dataStoreName,
                        hostName,
                        portNumber,
                        -1,
                        commitMode,
                        syncLevel
        );

        return IntrospectionResult.ON;
    }

    /**
     * One `Random` is shared by all calls. `java.util.Random` is thread-safe, so concurrent
     * callers may contend but do not corrupt its state.
     */
    private static final Random random = new Random();
    /**
     * 36 symbols: ten digits and the lowercase letters.
     */
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private static String randomString(int length) {
        char[] buf = new char[length];
        for(int i = 0; i < buf.length; ++i) {
            // `nextInt(36)` yields 0 to 35, so every index falls inside `CHARS`.
            int index = random.nextInt(CHARS.length());
            buf[i] = CHARS.charAt(index);
        }
        return new String(buf);
    }
}
