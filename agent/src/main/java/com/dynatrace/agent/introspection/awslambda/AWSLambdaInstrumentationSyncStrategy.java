/*
 * Synchronous strategy with no async API call setup. On exit it ends the link insertion area and
 * adds response details to the attachment, but only when this serial number entered the SDK entry
 * point tracker.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.TraceTag;

public class AWSLambdaInstrumentationSyncStrategy extends BaseAWSLambdaInstrumentationStrategy {
    @Override
    protected void initializeAsyncApiCall(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) {
        // Nothing to do for the sync client
    }

    @Override
    public final Object exitClient(TraceTag tag, int serialNo, Object response, AWSLambdaInstrumentationContext context) throws Exception {
        AWSLambdaSensorState state = AWSLambdaSensor.getState(tag);

        // When this serial number did not enter the tracker, the response is returned without
        // touching the tag or the attachment.
        if (state.sdkEntryPointTracker.wasEnteredBy(serialNo)) {
            tag.endLinkInsertionArea(AWSLambdaSensor.get(), serialNo);

            addResponseDetailsToAttachment(response, context);
        }

        return response;
    }

}
