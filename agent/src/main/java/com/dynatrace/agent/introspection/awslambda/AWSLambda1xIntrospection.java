/*
 * Builds one AWSLambdaInstrumentationContext per call for the 1.x SDK. Each context pairs this
 * instance's V1 accessor and synchronous strategy with the request type read from the request.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;

public final class AWSLambda1xIntrospection {
    /**
     * Both objects are created once per instance and shared by every context it builds.
     */
    private final AWSLambdaV1Accessor accessor = new AWSLambdaV1Accessor();
    private final AWSLambdaInstrumentationStrategy strategy = new AWSLambdaInstrumentationSyncStrategy();

    /*
     * Creates the per-call context, determining the request type from the given request.
     */
    public AWSLambdaInstrumentationContext CreateAWSLambdaInstrumentationContext(Object request, boolean isClientLinkInsertionDisabled) {
        // requestType is null when detection throws, and the context reports this through
        // hasRequestType.
        RequestType requestType = getRequestType(request, DebugFlags.debugAWSLambdaIntrospectionJava);

        return new AWSLambdaInstrumentationContext(accessor, strategy, requestType, isClientLinkInsertionDisabled);
    }

    private RequestType getRequestType(Object request, boolean logDebug) {
        try {
            return accessor.getRequestType(request, logDebug);
        } catch(Exception e) {
            if (logDebug) {
                Logger.logException(Logger.LogLevel.DEBUG, "awslambda ",
                                    "  - exception when trying to determine request type", e);
            }
            else {
                AWSLambdaSensor.get().logThrottledWarning("  - exception when trying to determine request type: %s", e.getMessage());
            }
        }

        return null;
    }
}
