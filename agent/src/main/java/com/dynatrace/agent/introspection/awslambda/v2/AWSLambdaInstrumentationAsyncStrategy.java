/*
 * Async strategy for the version 2 Lambda client: when a call is initialized it starts an async
 * API call link and stores it with an attachment in the context, and when the client hands back
 * its CompletableFuture it closes the link insertion area and chains a completion handler. That
 * handler records response details into the attachment, ends the async call normally or with the
 * throwable, then clears both from the context. The context thus carries the async call and
 * attachment from initialization to completion, and supplies the serialized link for the outgoing
 * request while the call is active.
 */
package com.dynatrace.agent.introspection.awslambda.v2;

import com.dynatrace.agent.AsyncApiCallLinkAsString;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaInstrumentationContext;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaSensor;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaSensorState;
import com.dynatrace.agent.introspection.awslambda.BaseAWSLambdaInstrumentationStrategy;
import com.dynatrace.agent.util.Reflection;

import java.util.concurrent.CompletableFuture;

public class AWSLambdaInstrumentationAsyncStrategy extends BaseAWSLambdaInstrumentationStrategy {

	/**
	 * Its get() result identifies the invoke method for each async API call created in
	 * initializeAsyncApiCall.
	 */
	private final LazyMethodHash sdkInvokeMethodHash = new LazyMethodHash("AWS Lambda Client", "invoke");

	@Override
	public Object exitClient(TraceTag tag, int serialNo, Object completableFuture, AWSLambdaInstrumentationContext context) throws Exception {
		AWSLambdaSensorState state = AWSLambdaSensor.getState(tag);
		// Only the exit whose serial number opened the SDK entry point proceeds; any other exit
		// hands back the future untouched.
		if (!state.sdkEntryPointTracker.wasEnteredBy(serialNo)) {
			if (context.isDebug()) {
				Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "sdkEntryPointTracker.wasEnteredBy('%d') failed", serialNo);
			}
			return completableFuture;
		}

		// A null or non-future result fails this check and is returned unchanged, so nothing is
		// chained onto it.
		if (!(completableFuture instanceof CompletableFuture)) {
			if (context.isDebug()) {
				Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "given object '%s' not an instance of CompletableFuture", Reflection.getObjectId(completableFuture));
			}
			return completableFuture;
		}

		boolean ended = tag.endLinkInsertionArea(AWSLambdaSensor.get(), serialNo);
		if (context.isDebug()) {
			Logger.logDebugF("awslambda ", Logger.Padding.INFO, "ended link insertion area: '%b'", ended);
			Logger.logDebugF("awslambda ", Logger.Padding.SUCCESS, "returning modified CompleteableFuture of '%s' with additional whenComplete-invocation", Reflection.getObjectId(completableFuture));
		}

		@SuppressWarnings("unchecked")
		CompletableFuture<?> cf = (CompletableFuture<?>) completableFuture;

		// whenComplete returns a new future that completes with the same result or exception after
		// the handler runs, and that new future is what the caller receives.
		return cf.whenComplete((response, throwable) -> whenCompleteAsyncApiCall(context, response, throwable));
	}

	private void whenCompleteAsyncApiCall(AWSLambdaInstrumentationContext context, Object response, Throwable throwable) {
		try {
			// A failure while reading the response is only logged, so the async call below is
			// still ended and the context still cleared.
			addResponseDetailsToAttachment(response, context);
		} catch (Exception e) {
			if (context.isDebug()) {
				Logger.logException(Logger.LogLevel.DEBUG, "awslambda ", "  - exception when finishing AWSLambdaAttachment. Will continue to work.", e);
			}
		}

		AsyncApiCallLinkAsString asyncApiCall = context.getAsyncApiCall();
		if (asyncApiCall != null) {
			// A non-null throwable means the invoke failed; it is reported on the async call in
			// place of a normal end.
			if (throwable != null) {
				asyncApiCall.exception(throwable);
				if (context.isDebug()) {
					Logger.logDebugF("awslambda ", Logger.Padding.SUCCESS, "ending AsyncApiCallLinkAsString with exception '%s': '%s'", throwable.getClass().getName(), throwable.getMessage());
				}
			} else {
				asyncApiCall.end();
				if (context.isDebug()) {
					Logger.logDebug("awslambda ", Logger.Padding.SUCCESS, "ending AsyncApiCallLinkAsString without exception");
				}
			}
		}

		// the call has completed; clear the async state held by the context
		context.setAsyncApiCall(null);
		context.setAttachment(null);
	}

	@Override
	protected void initializeAsyncApiCall(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) throws Exception {
		AsyncApiCallLinkAsString asyncApiCall = new AsyncApiCallLinkAsString(AWSLambdaSensor.get(), this.sdkInvokeMethodHash.get());
		// If prepare fails nothing is stored, so the context keeps a null async call and
		// createDynatraceLink falls back to the base link.
		if (asyncApiCall.prepare(tag)) {
			// The attachment is built from the async call's synthetic path and serial number
			// before start, tying it to this particular call.
			AttachmentBuilder attachmentBuilder = createAttachment(asyncApiCall.getSyntheticPath(), asyncApiCall.getSerialNo(), client, request, context);

			asyncApiCall.start(false);

			context.setAsyncApiCall(asyncApiCall);
			context.setAttachment(attachmentBuilder);

			if (context.isDebug()) {
				Logger.logDebug("awslambda ", Logger.Padding.SUCCESS, "started AsyncApiCallLinkAsString");
			}
		} else {
			if (context.isDebug()) {
				Logger.logDebug("awslambda ", Logger.Padding.ABORT, "could not prepare AsyncApiCallLinkAsString");
			}
		}
	}

	@Override
	protected String createDynatraceLink(TraceTag traceTag, AWSLambdaInstrumentationContext context) {
		// While an async call is held in the context, its serialized link is sent instead of the
		// link the base class would build.
		if (context.getAsyncApiCall() != null) {
			return context.getAsyncApiCall().getSerializedLinkToServer();
		}

		return super.createDynatraceLink(traceTag, context);
	}
}
