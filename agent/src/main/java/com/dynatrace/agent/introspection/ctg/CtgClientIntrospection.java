/*
 * Holds the synchronous gateway logic for client and server sides. It fills request and response
 * attachments on the tag's current sub-path, tells whether a request is asynchronous, writes the
 * tag's serialized link into the outgoing buffer, and classifies the server from its JVM string.
 * It keeps no fields; each call works only from its arguments.
 */
package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnum;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.introspection.IntrospectionResult;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;

public final class CtgClientIntrospection {

	public IntrospectionResult captureRequestAttachmentData(final TraceTag tag, final int serialNo, final Object gatewayRequest, final boolean isServerSide) {

		// Returns OFF without creating any attachment.
		if (!CtgUtil.isInterestingRequest(gatewayRequest)) {
			return IntrospectionResult.OFF;
		}

		CtgUtil.fillRequestAttachment(gatewayRequest, isServerSide, new CtgUtil.AttachmentFactory() {
			@Override
			public AttachmentBuilder create() {
				// isServerSide selects the server or client version for the request attachment;
				// the response attachment below takes no version.
				ProtobufEnum sds = isServerSide ? ProtobufEnums.CTG_REQUEST_ATTACHMENT_SDS_VERSION.SERVER_V1 : ProtobufEnums.CTG_REQUEST_ATTACHMENT_SDS_VERSION.CLIENT_V1;
				return tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_CTG_REQUEST_ID, sds);
			}
		});
	    return IntrospectionResult.ON;
	}

	public void captureResponseAttachmentData(final TraceTag tag, final int serialNo, final Object gatewayRequest, final boolean isServerSide) {
		// Null is handled here because the wrapper does not check gatewayRequest for this method.
		if (gatewayRequest == null) {
			return; // cannot proceed
		}

		CtgUtil.fillResponseAttachment(gatewayRequest, isServerSide, new CtgUtil.AttachmentFactory() {
			@Override
				public AttachmentBuilder create() {
					return tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_CTG_RESPONSE_ID);
				}
		});
	}

	public boolean isAsyncRequest(int serialNo, Object gatewayRequest) {
		// Requires a non-null request; the wrapper checks for null. The class is matched by exact
		// name, so a subclass of that class returns false.
		Class<?> requestClass = gatewayRequest.getClass();
		if ("com.ibm.ctg.client.ECIRequest".equals(requestClass.getName())) {

			// Reads the call type reflectively, with NO_INT (-1) passed as the default value, and
			// lets CtgUtil decide which types count as asynchronous.
			int callType = CtgUtil.invokePublicGetter(requestClass, gatewayRequest, "getCallType", CtgConstants.NO_INT);
			boolean isAsync = CtgUtil.isAsyncRequest(callType);
			if (DebugFlags.debugCTGIntrospectionJava) {
				Logger.logDebug("ctg       ", "  isAsyncRequest: " + callType + " -> " + isAsync);
			}
			return isAsync;
		}
		return false;
	}

	public void writeTagToSocket(TraceTag tag, int serialNo, ByteArrayOutputStream ctgInternalOut, int serverInstrumentationMode) throws SocketException {
		// If no link can be built, nothing is written to the buffer.
		byte[] link = CtgUtil.createSerializedLink(tag, false);
		if (link != null) {
			CtgUtil.writeTagToSocket(ctgInternalOut, serverInstrumentationMode, link);
		} else if (DebugFlags.debugCTGIntrospectionJava) {
			Logger.logDebug("ctg       ", Logger.Padding.ABORT, "createSerializedLink returned null, not writing tag magic");
		}
	}

	/**
	 * The classic marker is tested first, so a string that contains both kinds of marker yields 1.
	 * A string with only one of the other two markers yields 2, and null or an unmarked string
	 * yields 0.
	 */
	public int checkForInstrumentedServer(int serialNo, String strServerJVM) {
		int serverState = CtgConstants.SERVER_NOT_INSTRUMENTED;
		if (strServerJVM != null) {
			// the server JVM string carries a marker of the agent installed on the server side
			if (strServerJVM.contains("dynaTrace:")) {
				serverState = CtgConstants.SERVER_INSTRUMENTED_CLASSIC;
			} else if ((strServerJVM.contains("dynatrace-oneagentjava4z:")) || (strServerJVM.contains("dynatrace-oneagent:"))) {
				serverState = CtgConstants.SERVER_INSTRUMENTED_ONEAGENT;
			}
		}
		if (DebugFlags.debugCTGIntrospectionJava) {
			Logger.logDebug("ctg       ", "checkForInstrumentedServer: server side instrumented: " + serverState + " (" + strServerJVM + ')');
		}
		return serverState;
	}
}
