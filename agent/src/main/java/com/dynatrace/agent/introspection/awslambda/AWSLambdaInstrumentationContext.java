/*
 * Per-invocation state for Lambda client instrumentation. It holds the accessor, strategy and
 * detected request type that strategies read across the enter and exit steps. It stores the
 * attachment either locally or in an AsyncApiCallLinkAsString once one is set. The debug flag is
 * read once at construction, so later changes to it do not affect an existing context.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.AsyncApiCallLinkAsString;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.Reflection;

public class AWSLambdaInstrumentationContext {
    private final AWSLambdaAccessor accessor;
    private final AWSLambdaInstrumentationStrategy strategy;
    private final RequestType requestType;
    private final boolean logDebug;
    private final boolean isClientLinkInsertionDisabled;
    private AttachmentBuilder attachment;
    /**
     * Once set, asyncApiCall takes over attachment storage; an attachment stored before then stays
     * in the local field and is no longer returned by getAttachment.
     */
    private AsyncApiCallLinkAsString asyncApiCall = null;

    public AWSLambdaInstrumentationContext(AWSLambdaAccessor accessor, AWSLambdaInstrumentationStrategy strategy,
                                           RequestType requestType, boolean isClientLinkInsertionDisabled) {
        this.requestType = requestType;
        this.logDebug = DebugFlags.debugAWSLambdaIntrospectionJava;
        this.isClientLinkInsertionDisabled = isClientLinkInsertionDisabled;

        // accessor and strategy go through Objects.checkNotNull, while requestType is stored as
        // given and may be null.
        this.accessor = Objects.checkNotNull(accessor);
        this.strategy = Objects.checkNotNull(strategy);

        if (logDebug) {
            Logger.logDebugF("awslambda ",
                             "    new AWSLambdaInstrumentationContext(accessor='%s', strategy='%s', requestType='%s', isClientLinkInsertionDisabled='%b'",
                             Reflection.getObjectId(accessor), Reflection.getObjectId(strategy), Reflection.getObjectId(requestType), isClientLinkInsertionDisabled);
        }
    }

    public boolean hasRequestType() {
        return requestType != null;
    }

    public boolean requiresAsyncAPICall() {
        // Both conditions must hold: major version 1 with ASYNC gives false, and major version 2
        // with ASYNC gives true.
        return accessor.getMajorVersion() > 1 && requestType == RequestType.ASYNC;
    }

    public boolean isAsync() {
        return requestType == RequestType.ASYNC;
    }

    public boolean isDebug() {
        return logDebug;
    }

    public AttachmentBuilder getAttachment() {
        // Whenever asyncApiCall is set, its attachment takes precedence over the local field.
        if (asyncApiCall != null) {
            return asyncApiCall.getAttachment();
        }

        return attachment;
    }

    public void setAttachment(AttachmentBuilder attachment) {
        // A null argument is ignored, so it never clears an attachment that is already stored.
        if (attachment == null) {
            return;
        }

        if (asyncApiCall != null) {
            asyncApiCall.setAttachment(attachment);
        }
        else {
            this.attachment = attachment;
        }
    }

    public boolean isClientLinkInsertionDisabled() {
        return isClientLinkInsertionDisabled;
    }

    public AsyncApiCallLinkAsString getAsyncApiCall() {
        return asyncApiCall;
    }

    public void setAsyncApiCall(AsyncApiCallLinkAsString asyncApiCall) {
        this.asyncApiCall = asyncApiCall;
    }

    public AWSLambdaAccessor getAccessor() {
        return accessor;
    }

    public AWSLambdaInstrumentationStrategy getStrategy() {
        return strategy;
    }
}
