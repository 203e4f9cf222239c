/*
 * Traces an AWS Lambda client invocation made through the SDK, from deciding whether to trace it
 * to recording details of its response. isTraceableRequest gates the call and, when no async API
 * call is needed, stores a node attachment carrying function name and region in the context.
 * enterClient then lets the subclass set up an async API call and writes a link string into the
 * request's client context. The context carries the attachment and async API call between these
 * steps, and the per-tag AWSLambdaSensorState's entry tracker decides which serialNo may enter and
 * later clean up. exitClientOnException ends the link insertion area and passes the exception on;
 * addResponseDetailsToAttachment adds response ids.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Base64;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.json.JSONObject;

public abstract class BaseAWSLambdaInstrumentationStrategy implements AWSLambdaInstrumentationStrategy {

	/**
	 * Returns the new base64 client context, or null to leave the request unchanged. A non-empty
	 * value is decoded, parsed, given a "custom" object if it lacks one, and gets "dynatrace-link"
	 * added. A null or empty value gets a fresh JSON text instead; with link L that is
	 * {"custom":{"dynatrace-link":"L"}} before encoding.
	 */
	private String updateClientContext(String clientContextBase64Encoded, String dynatraceLink, final boolean logDebug) {
		String clientContextBase64Decoded;
		if (!StringUtils.isNullOrEmpty(clientContextBase64Encoded)) {
			clientContextBase64Decoded = Base64.decodeString(clientContextBase64Encoded);
			if (logDebug) {
				Logger.logDebugF("awslambda ", Logger.Padding.INFO, "Found decoded clientContext with value '%s'.", clientContextBase64Decoded);
			}

			Object clientContextO = JSONObject.JSONValue.parse(clientContextBase64Decoded);
			if (!(clientContextO instanceof JSONObject)) {
				if (logDebug) {
					Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "Could not install dynatrace link in client context because previous header value was not a JSON object: '%s'.", clientContextBase64Decoded);
				}
				// Anything but a JSON object, such as an array or an unparsable string, makes the
				// whole insertion give up rather than replace the caller's value.
				return null;
			}
			JSONObject clientContext = (JSONObject)clientContextO;

			JSONObject custom = clientContext.queryJSONObject("custom");
			if (custom == null) {
				custom = new JSONObject();
				clientContext.put("custom", custom);
			}
			// An existing link is never overwritten, so a request already carrying one keeps it.
			if (custom.containsKey("dynatrace-link")) {
				if (logDebug) {
					Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "Could not install dynatrace link in client context because key was already present with value '%s'.", custom.get("dynatrace-link"));
				}
				return null;
			}
			custom.put("dynatrace-link", dynatraceLink);

			clientContextBase64Decoded = clientContext.toJSONString();
		} else {
			final String entry = "\"dynatrace-link\":\"" + dynatraceLink + "\"";
			clientContextBase64Decoded = "{\"custom\":{" + entry + "}}";
		}
		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.SUCCESS, "Setting clientContext to '%s' (will be base64-encoded).", clientContextBase64Decoded);
		}
		clientContextBase64Encoded = Base64.encodeString(clientContextBase64Decoded);
		// The limit applies to the encoded text, so 3583 characters pass and 3584 give null.
		if (clientContextBase64Encoded.length() > 3583) {
			if (logDebug) {
				Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "Could not set clientContext to '%s' because it would exceed the maximum length of %d chars.", clientContextBase64Encoded, 3583);
			}
			return null;
		}
		return clientContextBase64Encoded;
	}

	/**
	 * The checks run in a fixed order and each failure returns OFF: entry tracker, null request or
	 * client, unknown request type, then sub path start. The stored attachment may be null, since
	 * createAttachment gives null when function name or region is missing.
	 */
	@Override
	public final IntrospectionResult isTraceableRequest(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) throws Exception {
		final AWSLambdaSensorState state = AWSLambdaSensor.getState(tag);
		// A serialNo that cannot enter stops here; the same tracker's wasEnteredBy later limits
		// exception cleanup to the serialNo that did enter.
		if (!state.sdkEntryPointTracker.tryToEnter(serialNo)) {
			if (context.isDebug()) {
				Logger.logDebug("awslambda ", Logger.Padding.ABORT, "BaseAWSLambdaInstrumentationStrategy.enterClient(...) - sdkEntryPointTracker.tryToEnter() failed");
			}
			return IntrospectionResult.OFF;
		}

		if (request == null || client == null) {
			if (context.isDebug()) {
				Logger.logDebug("awslambda ", Logger.Padding.ABORT, "Request or client is null.");
			}
			return IntrospectionResult.OFF;
		}

		if (!context.hasRequestType()) {
			if (context.isDebug()) {
				Logger.logDebug("awslambda ", Logger.Padding.ABORT, "request type (sync/async) was undeterminable.");
			}
			return IntrospectionResult.OFF;
		}

		// A sub path already started is reused; a new one is started only when none exists, and a
		// failed start turns tracing off.
		if (!tag.isSubPathStarted() && !tag.startSubPath(AWSLambdaSensor.get(), serialNo))	{
			return IntrospectionResult.OFF;
		}

		if (!context.requiresAsyncAPICall()) {
			if (context.isDebug()) {
				Logger.logDebug("awslambda ", Logger.Padding.SUCCESS, "Creating AWSLambdaClientAttachment for invocation node.");
			}
			context.setAttachment(createAttachment(tag.subPath.getSubPathRef(), serialNo, client, request, context));
		}

		return IntrospectionResult.ON;
	}

	/**
	 * The async API call must be set up before link insertion, because createDynatraceLink prefers
	 * that call's serialized link when one exists.
	 */
	@Override
	public final void enterClient(TraceTag tag, int serialNo, Object client, Object request,
			AWSLambdaInstrumentationContext context) throws Exception {
		if (context.requiresAsyncAPICall()) {
			initializeAsyncApiCall(tag, serialNo, client, request, context);
		}
		if (!context.isClientLinkInsertionDisabled()) {
			insertClientLink(tag, serialNo, request, context);
		}
	}

	protected abstract void initializeAsyncApiCall(TraceTag tag, int serialNo, Object client, Object request,
			AWSLambdaInstrumentationContext context) throws Exception;

	/**
	 * The link is created and the link insertion area started even when updateClientContext
	 * returns null, so the request may keep its old client context while the area is still open.
	 */
	protected final void insertClientLink(TraceTag tag, int serialNo, Object request, AWSLambdaInstrumentationContext context) throws Exception {
		String link = createDynatraceLink(tag, context);
		String clientContext = context.getAccessor().getClientContext(request, context.isDebug());

		clientContext = updateClientContext(clientContext, link, context.isDebug());
		if (clientContext != null) {
			context.getAccessor().setClientContext(request, clientContext, context.isDebug());
		}
		boolean started = tag.startLinkInsertionArea(AWSLambdaSensor.get(), serialNo);
		if (context.isDebug()) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "started linkInsertionArea: %b", started);
		}
	}

	/**
	 * Ends the link insertion area and reports the throwable to the async API call, but only for
	 * the serialNo that entered the tracker; others just log.
	 */
	@Override
	public void exitClientOnException(TraceTag tag, int serialNo, Throwable throwable,
			AWSLambdaInstrumentationContext context) throws Exception {
		if (context.isDebug()) {
			Logger.logException(Logger.LogLevel.DEBUG, "awslambda ", "Exception occurred during AWS SDK request: ", throwable);
		}
		final AWSLambdaSensorState state = AWSLambdaSensor.getState(tag);
		if (state.sdkEntryPointTracker.wasEnteredBy(serialNo)) {
			final boolean ended = tag.endLinkInsertionArea(AWSLambdaSensor.get(), serialNo);
			if (context.isDebug()) {
				Logger.logDebugF("awslambda ", Logger.Padding.INFO, "ended linkInsertionArea: %b", ended);
			}
			if (context.getAsyncApiCall() != null) {
				context.getAsyncApiCall().exception(throwable);
			}
		}
	}

	/**
	 * Nothing is recorded for a null response or when the context holds no attachment, as on the
	 * async API path or when createAttachment gave null. Null or empty ids are skipped one by one,
	 * so one can be stored without the other.
	 */
	protected final void addResponseDetailsToAttachment(Object response, AWSLambdaInstrumentationContext context) throws Exception {
		if (response != null) {
			final String requestId = context.getAccessor().getRequestIdFromResponse(response, context.isDebug());
			final String traceId = context.getAccessor().getTraceIdFromResponse(response, context.isDebug());
			if (context.isDebug()) {
				Logger.logDebugF("awslambda ", Logger.Padding.SUCCESS, "Found request id '%s' and trace id '%s' in response.", requestId, traceId);
			}

			final AttachmentBuilder att = context.getAttachment();
			if (att == null) {
				if (context.isDebug()) { Logger.logDebug("awslambda ", Logger.Padding.ABORT, "will not add neither requestId nor traceId to attachment (att not found)"); }
				return;
			}

			if (!StringUtils.isNullOrEmpty(requestId)) {
				att.setCachedString(AttachmentConstants.AWS_LAMBDA_CLIENT_REQUEST_ID, requestId);
			}
			if (!StringUtils.isNullOrEmpty(traceId)) {
				att.setCachedString(AttachmentConstants.AWS_LAMBDA_CLIENT_TRACE_ID, traceId);
			}
		}
	}

	/**
	 * Takes the async API call's serialized link when present; otherwise inserts an async or sync
	 * link on the tag depending on context.isAsync().
	 */
	protected String createDynatraceLink(TraceTag traceTag, AWSLambdaInstrumentationContext context) {
		if (context.getAsyncApiCall() != null) {
			final String ret = context.getAsyncApiCall().getSerializedLinkToServer();
			if (context.isDebug()) {
				Logger.logDebugF("awslambda ", Logger.Padding.SUCCESS, "using serialized link from AsyncApiCall: '%s'", ret);
			}
			return ret;
		}

		final String insertLink = context.isAsync()
				? traceTag.insertAsyncLinkAndGetString(AWSLambdaSensor.get().getSensorId()) : traceTag.insertSyncLinkAndGetString(AWSLambdaSensor.get().getSensorId());

		if (context.isDebug()) {
			Logger.logDebugF("awslambda ", Logger.Padding.SUCCESS, "created link insertion (async: %b): '%s'", context.isAsync(), insertLink);
		}

		return insertLink;
	}

	/**
	 * The attachment is created only when both function name and region are non-empty after the
	 * fallback; otherwise null is returned and no node attachment exists.
	 */
	protected AttachmentBuilder createAttachment(SubPathReference subPathReference, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) throws Exception {
		// attach function and region information to the node
		final String functionName = context.getAccessor().getFunctionName(client, request, context.isDebug());
		String region = context.getAccessor().getRegion(client, request, context.isDebug());

		// fall back to parsing the region from the function name (ARN)
		if (StringUtils.isNullOrEmpty(region) && !StringUtils.isNullOrEmpty(functionName)) {
			if (context.isDebug()) { Logger.logDebugF("awslambda ", Logger.Padding.INFO, "could not get region name, but function name '%s' is available. Will try to parse region from there", functionName); }
			region = parseRegionFromFunctionName(functionName, context.isDebug());
		}

		if (!StringUtils.isNullOrEmpty(functionName) && !StringUtils.isNullOrEmpty(region)) {
			final AttachmentBuilder attachment = subPathReference.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_AWS_LAMBDA_CLIENT_ID);
			attachment.setCachedString(AttachmentConstants.AWS_LAMBDA_CLIENT_FUNCTION_NAME, functionName);
			attachment.setCachedString(AttachmentConstants.AWS_LAMBDA_CLIENT_REGION, region);
			return attachment;
		}
		if (context.isDebug()) {
			Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "will not set AWSLambdaClientAttachment since either functionName ('%s') or region ('%s') is null or empty.", functionName, region);
		}

		return null;
	}

	/**
	 * For "arn:aws:lambda:us-east-1:123456789012:function:f" the fourth part is "us-east-1". A
	 * name without enough ':' parts leaves the builder empty and gives null, so createAttachment
	 * then skips the attachment.
	 */
	private String parseRegionFromFunctionName(String functionName, final boolean logDebug) {
		final StringBuilder b = new StringBuilder();
		// the region is the fourth ':'-separated part of the ARN
		StringUtils.tokenize(functionName, ':', new StringUtils.TokenHandler() {
			@Override
			public void handle(int index, String value) {
				if (index == 3) {
					b.append(value);
				}
			}
		});

		final String ret = b.length() == 0 ? null : b.toString();
		if (logDebug) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "BaseAWSLambdaInstrumentationStrategy.parseRegionFromFunctionName('%s') --> '%s'", functionName, ret);
		}
		return ret;
	}
}
