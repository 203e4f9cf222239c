/*
 * Reads IBM CICS Transaction Gateway request objects through reflection and turns them into agent
 * data: a filter decides whether a request gets traced, two fill methods copy request and response
 * details into attachments, and helpers build binary link tags. Callers usually run
 * isInterestingRequest first, then fillRequestAttachment before the call and
 * fillResponseAttachment after it, each time with a fresh builder from an AttachmentFactory. Every
 * reflective read goes through getFieldValue or invokePublicGetter, which return the caller's
 * default instead of throwing. The byte helpers build an EXCI link and the "ONEL" framed tag
 * written to a gateway stream.
 */
package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.util.HexUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class CtgUtil {

    /**
     * Supplies a new AttachmentBuilder for each fill call, so the request and response methods
     * never share a builder.
     */
    interface AttachmentFactory {
        AttachmentBuilder create();
    }

    /**
     * Builds a length-prefixed record: byte 0 is the total length minus one, byte 1 is the length
     * of the possibly qualified applId, then the EBCDIC (IBM-037) name, then uowId as 8 big-endian
     * bytes. Example: applId "APPL", qualifier "NET" gives qualPart 4, applIdLength 8, linkLength
     * 18, so result[0]=17, result[1]=8, "NET" at 2..4, 0x4b at 5, "APPL" at 6..9 and the uowId at
     * 10..17. A null applId yields null rather than an empty array.
     */
    static byte[] calcExciLink(String applId, String applIdQualifier,
            long uowId) throws UnsupportedEncodingException {
        if (applId == null) {
            return null;
        }

        boolean useQualifier = !StringUtils.isNullOrEmpty(applIdQualifier);
        // The extra 1 reserves the separator byte between qualifier and applId; without a
        // qualifier no separator is counted.
        int qualPart = useQualifier ? 1 + applIdQualifier.length() : 0;
        int applIdLength = qualPart + applId.length();

        int linkLength = 2 + applIdLength + 8;
        byte[] result = new byte[linkLength];
        // The casts keep only the low 8 bits, so both length bytes represent lengths only up to
        // 255.
        result[0] = (byte) (linkLength - 1);
        result[1] = (byte) (applIdLength);

        int offset = 2;
        // Qualify with dot
        if (useQualifier) {
            // The copy length is the char count, which matches the encoded byte count only because
            // IBM-037 uses one byte per character.
            System.arraycopy(applIdQualifier.getBytes("IBM-037"), 0, result, 2,
                    applIdQualifier.length());
            result[applIdQualifier.length() + 2] = 0x4b;
            // The applId starts after the two header bytes, the qualifier and the one separator
            // byte.
            offset = applIdQualifier.length() + 3;
        }

        System.arraycopy(applId.getBytes("IBM-037"), 0, result, offset,
                applId.length());
        // The uowId always fills the last 8 bytes, whatever the name length.
        System.arraycopy(longToByteArray(uowId), 0, result,
                result.length - 8, 8);
        return result;
    }

    /**
     * Encodes val big-endian, most significant byte first; for example 0x0102030405060708L gives
     * bytes 01 02 03 04 05 06 07 08.
     */
    private static byte[] longToByteArray(long val) {
        byte[] result = new byte[8];
        result[0] = (byte) ((val >> 56) & 0xFF);
        result[1] = (byte) ((val >> 48) & 0xFF);
        result[2] = (byte) ((val >> 40) & 0xFF);
        result[3] = (byte) ((val >> 32) & 0xFF);
        result[4] = (byte) ((val >> 24) & 0xFF);
        result[5] = (byte) ((val >> 16) & 0xFF);
        result[6] = (byte) ((val >> 8) & 0xFF);
        result[7] = (byte) ((val >> 0) & 0xFF);
        return result;
    }

    // Returns localGatewayApplId if remoteGatewayApplId is null or empty
    static String getApplId(final String remoteGatewayApplId,
            final String localGatewayApplId) {
        // Example: remote null or "" with local null gives "", with local "LOC" gives "LOC"; any
        // non-empty remote wins over the local value.
        if (StringUtils.isNullOrEmpty(remoteGatewayApplId)) {
            return StringUtils.nullToEmpty(localGatewayApplId);
        } else {
            return remoteGatewayApplId;
        }
    }

    /**
     * Returns false for a null request, a null or "BASE" type, "Admin" and "Auth" types, and ECI
     * requests without a program or whose "Dynatrace" BIT container holds a "forwardtag" entry.
     * Every other request, including unknown types and ECI requests whose container cannot be
     * read, returns true.
     */
    static boolean isInterestingRequest(Object requestObj) {
        if (requestObj == null) {
            if (DebugFlags.debugCTGIntrospectionJava) {
                Logger.logDebug("ctg       ", Logger.Padding.ABORT, "gatewayRequest was null, returning false");
            }
            return false;
        }

        // On the server side the class passed to us is derived from the actual request
        // classes (with names starting with 'com.ibm.ctg.server'), so the superclass is
        // used to look up fields and getters as usual.
        Class<?> requestObjClass = requestObj.getClass();
        if (requestObjClass.getName().startsWith("com.ibm.ctg.server")) {
            requestObjClass = requestObjClass.getSuperclass();
        }

        // When the getter is missing or throws, invokePublicGetter returns the supplied default
        // instead, so this value may be that default.
        String requestType = invokePublicGetter(requestObjClass, requestObj, "getRequestType",
                CtgConstants.NO_STRING);

        if (requestType == null || "BASE".equals(requestType)) {
            if (DebugFlags.debugCTGIntrospectionJava) {
                Logger.logDebug("ctg       ", Logger.Padding.ABORT, "base or null request, returning false");
            }
            return false;
        }

        if ("Admin".equals(requestType) || "Auth".equals(requestType)) {
            if (DebugFlags.debugCTGIntrospectionJava) {
                Logger.logDebug("ctg       ", Logger.Padding.ABORT, "admin or auth request, returning false");
            }
            return false;
        }

        // Check for "Dynatrace" tagging container *only* for ECI requests
        if ("ECI".equals(requestType)) {

            // A missing Program field alone is enough to skip tracing an ECI request.
            final String program = getFieldValue(requestObjClass, requestObj, "Program",
                    CtgConstants.NO_STRING);

            if (program == null) {
                if (DebugFlags.debugCTGIntrospectionJava) {
                    Logger.logDebug("ctg       ", Logger.Padding.ABORT, "Suppress the creation of the Java CTG path because CICS program name is missing!");
                }
                return false;
            } else {
                if (DebugFlags.debugCTGIntrospectionJava) {
                    Logger.logDebug("ctg       ", Logger.Padding.INFO, "CICS program: " + program);
                }
            }

            // The channel is optional; without one the ECI request is traced.
            Object channel = invokePublicGetter(requestObjClass, requestObj, "getChannel", CtgConstants.NO_STRING);

            if (channel != null) {
                Class<?> channelClass = channel.getClass();

                if (DebugFlags.debugCTGIntrospectionJava) {
                    final String channelName = invokePublicGetter(channelClass, channel, "getName",
                            CtgConstants.NO_STRING);
                    Logger.logDebug("ctg       ", Logger.Padding.INFO, "CICS channel: " + channelName);
                }

                // The varargs overload is used so the lookup matches getContainer(String) with the
                // container name "Dynatrace".
                final Object dttContainer = invokePublicGetter(channelClass, channel, "getContainer", CtgConstants.NO_STRING,
                        "Dynatrace");

                if (dttContainer != null) {
                    Class<?> dttContainerClass = dttContainer.getClass();
                    if (DebugFlags.debugCTGIntrospectionJava) {
                        Logger.logDebug("ctg       ", Logger.Padding.INFO, "CICS channel Dynatrace tagging container: Dynatrace");
                    }

                    Object containerType = invokePublicGetter(dttContainerClass, dttContainer, "getType",
                            CtgConstants.NO_STRING);

                    if (containerType != null) {
                        if (DebugFlags.debugCTGIntrospectionJava) {
                            Logger.logDebug("ctg       ", Logger.Padding.INFO, "CICS channel Dynatrace tagging container type: " + containerType.toString());
                        }
                        // Only BIT containers are decoded; any other type is just logged and the
                        // request stays interesting.
                        if (containerType.toString().equals("BIT")) {
                            final byte[] dttContainerBytes = invokePublicGetter(dttContainerClass, dttContainer,
                                    "getBITData", new byte[0]);

                            if (DebugFlags.debugCTGIntrospectionJava) {
                                Logger.logDebug("ctg       ", Logger.Padding.INFO, "CICS channel Dynatrace tagging container raw data: " + HexUtil.bytesToHexString(dttContainerBytes));
                            }

                            try {
                                // Decodes with the EBCDIC charset "IBM037" before the text search
                                // for the quoted key.
                                final String dttContainerContent = new String(dttContainerBytes,
                                        "IBM037");
                                if (DebugFlags.debugCTGIntrospectionJava) {
                                    Logger.logDebug("ctg       ", Logger.Padding.INFO,
                                            "CICS channel Dynatrace tagging container decoded data: " + dttContainerContent);
                                }
                                // A forward tag in the container means the request is already
                                // tagged, so no separate Java CTG path is started.
                                if (dttContainerContent.contains("\"forwardtag\"")) {
                                    if (DebugFlags.debugCTGIntrospectionJava) {
                                        Logger.logDebug("ctg       ", Logger.Padding.ABORT,
                                                "Suppress the creation of the Java CTG path because there is a CICS channel dynatrace tagging container with a valid dynatrace forward tag");
                                    }
                                    return false;
                                }
                            } catch (Exception e) { // purposely catching all kinds of exceptions like
                                // UnsupportedEncodingException
                                if (DebugFlags.debugCTGIntrospectionJava) {
                                    Logger.logDebug("ctg       ", Logger.Padding.INFO,
                                            "!!! Payload of CICS channel dynatrace tagging container 'Dynatrace' cannot be determined!");
                                }
                            }
                        } else if (DebugFlags.debugCTGIntrospectionJava) {
                            Logger.logDebug("ctg       ", Logger.Padding.INFO,
                                    "!!! Unexpected type CICS channel dynatrace tagging container 'Dynatrace': "
                                            + containerType.toString());
                        }
                    } else if (DebugFlags.debugCTGIntrospectionJava) {
                        Logger.logDebug("ctg       ", Logger.Padding.INFO,
                                "!!! Type of CICS channel dynatrace tagging container 'Dynatrace': cannot be determined!");
                    }
                }
            }
        }
        return true;
    }

    /**
     * Requires a non-null requestObj, since getClass is called without a check. Which fields are
     * read depends on the request type; values that do not apply stay null or -1 and are still
     * written, so every attachment slot is set on each call.
     */
    static void fillRequestAttachment(Object requestObj, boolean isServerPath, AttachmentFactory attachmentFactory) {
        Class<?> requestObjClass = requestObj.getClass();

        // see comment in isInterestingRequest()
        if (requestObjClass.getName().startsWith("com.ibm.ctg.server")) {
            requestObjClass = requestObjClass.getSuperclass();
        }

        String requestType = invokePublicGetter(requestObjClass, requestObj, "getRequestType",
                CtgConstants.NO_STRING);

        if (DebugFlags.debugCTGIntrospectionJava) {
            Logger.logDebug("ctg       ", Logger.Padding.SUCCESS, "Creating CtgRequestAttachment");
        }

        int commareaLength = -1;
        int callType = -1;
        int extendMode = -1;
        String server = null;
        String userid = null;
        String program = null;
        String transid = null;
        String terminalId = null;
        String objectName = null;

        // Flow type and gateway URL are read for every request type, before the per-type branch.
        int flowType = invokePublicGetter(requestObjClass, requestObj, "getFlowType", CtgConstants.NO_INT).intValue();

        final String url = invokePublicGetter(requestObjClass, requestObj, "getGatewayUrl", CtgConstants.NO_STRING);

        if (DebugFlags.debugCTGIntrospectionJava) {
            Logger.logDebug("ctg       ", Logger.Padding.INFO, "Gateway Url: " + url);
            Logger.logDebug("ctg       ", Logger.Padding.INFO, "Request Type: " + requestType);
            Logger.logDebug("ctg       ", Logger.Padding.INFO, "Flow Type: " + flowType);
        }

        if ("ECI".equals(requestType)) {
            server = getFieldValue(requestObjClass, requestObj, "Server", CtgConstants.NO_STRING);
            userid = getFieldValue(requestObjClass, requestObj, "Userid", CtgConstants.NO_STRING);
            program = getFieldValue(requestObjClass, requestObj, "Program", CtgConstants.NO_STRING);
            transid = getFieldValue(requestObjClass, requestObj, "Transid", CtgConstants.NO_STRING);

            // Only ECI requests read commarea length and extend mode; every other type leaves both
            // at -1.
            commareaLength = invokePublicGetter(requestObjClass, requestObj, "getCommareaInboundLength",
                    CtgConstants.NO_INT).intValue();
            callType = invokePublicGetter(requestObjClass, requestObj, "getCallType", CtgConstants.NO_INT).intValue();
            extendMode = invokePublicGetter(requestObjClass, requestObj, "getExtendMode", CtgConstants.NO_INT).intValue();
        } else if ("EPI".equals(requestType)) {
            server = getFieldValue(requestObjClass, requestObj, "Server", CtgConstants.NO_STRING);
            // Field names differ per request type in case, for example "Userid" for ECI but
            // "userid" for EPI, so each branch names its own fields.
            userid = getFieldValue(requestObjClass, requestObj, "userid", CtgConstants.NO_STRING);
            transid = getFieldValue(requestObjClass, requestObj, "Transid", CtgConstants.NO_STRING);
            terminalId = getFieldValue(requestObjClass, requestObj, "termID", CtgConstants.NO_STRING);
            callType = invokePublicGetter(requestObjClass, requestObj, "getCallType", CtgConstants.NO_INT).intValue();
        } else if ("ESI".equals(requestType)) {
            server = getFieldValue(requestObjClass, requestObj, "server", CtgConstants.NO_STRING);
            userid = getFieldValue(requestObjClass, requestObj, "userid", CtgConstants.NO_STRING);
            callType = invokePublicGetter(requestObjClass, requestObj, "getCallType", CtgConstants.NO_INT).intValue();
        } else if ("XA".equals(requestType)) {
            server = getFieldValue(requestObjClass, requestObj, "serverName", CtgConstants.NO_STRING);
            userid = getFieldValue(requestObjClass, requestObj, "username", CtgConstants.NO_STRING);
            callType = invokePublicGetter(requestObjClass, requestObj, "getCallType", CtgConstants.NO_INT).intValue();
        } else if ("Auth".equals(requestType)) {
            callType = invokePublicGetter(requestObjClass, requestObj, "getCallType", CtgConstants.NO_INT).intValue();
        } else if ("Admin".equals(requestType)) {
            callType = invokePublicGetter(requestObjClass, requestObj, "getCallType", CtgConstants.NO_INT).intValue();
            objectName = invokePublicGetter(requestObjClass, requestObj, "getObjectName", CtgConstants.NO_STRING);
        } else {
            if (DebugFlags.debugCTGIntrospectionJava) {
                Logger.logDebug("ctg       ", Logger.Padding.INFO, "Unknown request Type: " + requestType);
            }
        }

        final AttachmentBuilder requestAttachment = attachmentFactory.create();
        // Fast access is enabled only for this batch of setters; the finally block turns it off
        // even if a setter throws.
        requestAttachment.enableFastAccess();
        try {
            requestAttachment.setBool(AttachmentConstants.CTG_REQUEST_IS_SERVER_SIDE_ID, isServerPath);
            requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_REQUEST_TYPE_ID, requestType);
            requestAttachment.setInt(AttachmentConstants.CTG_REQUEST_FLOW_TYPE_ID, flowType);
            requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_GATEWAY_URL_ID, url);
            requestAttachment.setInt(AttachmentConstants.CTG_REQUEST_CALL_TYPE_ID, callType);
            requestAttachment.setInt(AttachmentConstants.CTG_REQUEST_COMMAREA_LENGTH_ID, commareaLength);
            requestAttachment.setInt(AttachmentConstants.CTG_REQUEST_EXTEND_MODE_ID, extendMode);
            requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_OBJECT_NAME_ID, objectName);
            requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_PROGRAM_ID, program);
            requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_SERVER_ID, server);
            requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_TERM_ID_ID, terminalId);
            // A null or empty transid is replaced by the literal "CICSRequest", so the transaction
            // id slot never holds an empty value.
            if (!StringUtils.isNullOrEmpty(transid)) {
                requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_TRANS_ID_ID, transid);
            } else {
                // fake transid although we have no transid
                requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_TRANS_ID_ID, "CICSRequest");
            }
            requestAttachment.setCachedString(AttachmentConstants.CTG_REQUEST_USER_ID_ID, userid);
        } finally {
            requestAttachment.disableFastAccess();
        }
    }

    /**
     * Records only the request type, return code and side flag; getters are looked up on the
     * object's own runtime class.
     */
    static void fillResponseAttachment(Object requestObj, boolean isServerPath, AttachmentFactory attachmentFactory) {
        if (DebugFlags.debugCTGIntrospectionJava) {
            Logger.logDebug("ctg       ", Logger.Padding.SUCCESS, "Creating CtgResponseAttachment");
        }

        Class<?> requestObjClass = requestObj.getClass();

        String requestType = invokePublicGetter(requestObjClass, requestObj, "getRequestType",
                CtgConstants.NO_STRING);

        // Falls back to the NO_INT default when getRc is missing or fails.
        int rc = invokePublicGetter(requestObjClass, requestObj, "getRc", CtgConstants.NO_INT).intValue();

        if (DebugFlags.debugCTGIntrospectionJava) {
            Logger.logDebug("ctg       ", Logger.Padding.INFO, "Request Type: " + requestType);
            Logger.logDebug("ctg       ", Logger.Padding.INFO, "Return code: " + rc);
        }

        AttachmentBuilder requestAttachment = attachmentFactory.create();
        requestAttachment.enableFastAccess();
        try {
            requestAttachment.setBool(AttachmentConstants.CTG_RESPONSE_IS_SERVER_SIDE_ID, isServerPath);
            requestAttachment.setCachedString(AttachmentConstants.CTG_RESPONSE_REQUEST_TYPE_ID, requestType);
            requestAttachment.setInt(AttachmentConstants.CTG_RESPONSE_RC_ID, rc);
        } finally {
            requestAttachment.disableFastAccess();
        }
    }

    /**
     * Delegates to Reflection with the given class for the lookup; the cast to T is unchecked, so
     * a type mismatch shows up at the caller's assignment.
     */
    static <T> T getFieldValue(Class<?> requestObjClass, Object requestObj, String fieldName, T defaultValue) {
        return (T) Reflection.getFieldValue(requestObj, fieldName, requestObjClass, defaultValue);
    }

    /**
     * Any exception from lookup or invocation is logged at debug level and the default is
     * returned, so callers never see reflection failures. The unchecked cast cannot fail inside
     * the try because of erasure.
     */
    static <T> T invokePublicGetter(Class<?> requestObjClass, Object requestObj, String methodName, T defaultValue) {
        try {
            return (T) ReflectionFacade.getMethod(requestObjClass, methodName).invoke(requestObj);
        } catch (Exception e) {
            Logger.logException(Logger.LogLevel.DEBUG, "ctg", "invokePublicGetter " + methodName, e);
        }
        return defaultValue;
    }

    /**
     * Parameter types are taken from each argument's runtime class, for example String for
     * "Dynatrace", so the target method must declare exactly those types. A null argument throws
     * inside the try and also yields the default.
     */
    static <T> T invokePublicGetter(Class<?> requestObjClass, Object requestObj, String methodName, T defaultValue, Object... args) {
        try {
            Class<?>[] classes = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                classes[i] = args[i].getClass();
            }
            return (T) ReflectionFacade.getMethod(requestObjClass, methodName, classes).invoke(requestObj, args);
        } catch (Exception e) {
            Logger.logException(Logger.LogLevel.DEBUG, "ctg", "invokePublicGetter " + methodName, e);
        }
        return defaultValue;
    }

    /**
     * Chooses the async or sync link insertion on the trace tag by the flag and returns the
     * serialized blob from it.
     */
    static byte[] createSerializedLink(TraceTag traceTag, boolean isAsyncPath) {
        if (isAsyncPath) {
            return traceTag.insertAsyncLinkAndGetBlob(16);
        } else {
            return traceTag.insertSyncLinkAndGetBlob(16);
        }
    }

    /**
     * Only call types 2, 8, 11 and 13 count as async; the listed values and any unlisted value,
     * including -1 from a failed lookup, return false.
     */
    static boolean isAsyncRequest(int callType) {
        switch (callType) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 12:
            return false;

        case 2:
        case 8:
        case 11:
        case 13:
            return true;

        default:
            return false;
        }
    }

    /**
     * Writes the link only in mode 2; modes 0 and 1 just log a debug message, and any other mode
     * logs a warning. IOException is caught and logged, so the caller never sees a write failure.
     */
    static void writeTagToSocket(ByteArrayOutputStream serverOutputStream, int serverInstrumentationMode,
            byte[] linkBytes) {
        try {
            switch (serverInstrumentationMode) {
            case 0:
                if (DebugFlags.debugCTGIntrospectionJava) {
                    Logger.logDebug("ctg       ", Logger.Padding.ABORT, "Did not write tag because server side is not instrumented");
                }
                break;

            case 1:

                if (DebugFlags.debugCTGIntrospectionJava) {
                    Logger.logDebug("ctg       ", Logger.Padding.ABORT, "Cannot write tag because server side is classic and this agent is not in classic mode");
                }
                break;

            case 2:

                // The frame is 4 magic bytes, a 4-byte big-endian length, then the link. Example:
                // a 20-byte link gives a 28-byte array with length bytes 00 00 00 14 at offsets
                // 4..7.
                byte[] tagBytes = new byte[8 + linkBytes.length];

                // write magic
                CtgUtil.copyBytesInto(tagBytes, 0, new byte[] { 'O', 'N', 'E', 'L' });

                // write length of link bytes as one int
                CtgUtil.copyBytesInto(tagBytes, 4, CtgUtil.getBytesForInt(linkBytes.length));

                // write actual link bytes
                CtgUtil.copyBytesInto(tagBytes, 8, linkBytes);

                // The whole frame goes out in one write, so the magic, length and link are never
                // split across calls.
                serverOutputStream.write(tagBytes);

                if (DebugFlags.debugCTGIntrospectionJava) {
                    Logger.logDebug("ctg       ", Logger.Padding.SUCCESS, "Wrote tag magic and link to stream in oneagent mode: "
                            + StringUtils.getCustomTagHexString(linkBytes));
                }
                break;

            default:
                Logger.log(Logger.LogLevel.WARNING, "ctg       ",
                        "  - Unknown instrumentation mode constant: " + serverInstrumentationMode);
            }
        } catch (IOException e) {
            Logger.logException(Logger.LogLevel.DEBUG, "ctg", "writeTagToSocket", e);
        }
    }

    /**
     * The caller must make sure intoArrayOffset plus fromArray.length fits in intoArray; otherwise
     * System.arraycopy throws IndexOutOfBoundsException.
     */
    private static void copyBytesInto(byte[] intoArray, int intoArrayOffset, byte[] fromArray) {
        System.arraycopy(fromArray, 0, intoArray, intoArrayOffset, fromArray.length);
    }

    /**
     * Encodes i big-endian with unsigned shifts; for example 20 gives 00 00 00 14 and -1 gives FF
     * FF FF FF.
     */
    private static byte[] getBytesForInt(int i) throws IOException {
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte) ((i >>> 24) & 0xFF);
        byteArray[1] = (byte) ((i >>> 16) & 0xFF);
        byteArray[2] = (byte) ((i >>> 8) & 0xFF);
        byteArray[3] = (byte) ((i >>> 0) & 0xFF);
        return byteArray;
    }
}
