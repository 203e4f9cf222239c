/*
 * Builds the per-call instrumentation context for version 2 of the AWS Lambda client: the caller
 * says whether the client is asynchronous, and the matching strategy and request type are bundled
 * with one shared accessor and the link-insertion flag.
 */
package com.dynatrace.agent.introspection.awslambda.v2;

import com.dynatrace.agent.introspection.awslambda.AWSLambdaInstrumentationContext;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaInstrumentationStrategy;
import com.dynatrace.agent.introspection.awslambda.AWSLambdaInstrumentationSyncStrategy;
import com.dynatrace.agent.introspection.awslambda.RequestType;

public final class AWSLambda2xIntrospection {
    private final AWSLambdaInstrumentationAsyncStrategy asyncStrategy = new AWSLambdaInstrumentationAsyncStrategy();
    private final AWSLambdaInstrumentationSyncStrategy syncStrategy = new AWSLambdaInstrumentationSyncStrategy();
    private final AWSLambdaV2Accessor accessor = new AWSLambdaV2Accessor();

    public AWSLambdaInstrumentationContext CreateAWSLambdaInstrumentationContext(boolean isAsyncClient, boolean isClientLinkInsertionDisabled) {
        RequestType requestType = (isAsyncClient ? RequestType.ASYNC : RequestType.SYNC);
        // Both strategies are created once per instance and shared by every context it returns;
        // the pick is held as Object and cast back to the common strategy type when the context is
        // built.
        Object strategy = (isAsyncClient ? this.asyncStrategy : this.syncStrategy);
        return new AWSLambdaInstrumentationContext(
                this.accessor,
                (AWSLambdaInstrumentationStrategy) strategy,
                requestType,
                isClientLinkInsertionDisabled);
    }
}
