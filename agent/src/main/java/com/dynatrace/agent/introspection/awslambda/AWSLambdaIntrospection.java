/*
 * Delegates each client step to the strategy stored in the context, so sync or async behaviour is
 * fixed when the context is built. ClientExitOrExceptionLeaveEntryPointTracker only releases the
 * serial number from the per-tag tracker that SyncStrategy checks with wasEnteredBy.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;

public final class AWSLambdaIntrospection {
    public IntrospectionResult IsTraceableRequest(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) throws Exception {
        return context.getStrategy().isTraceableRequest(tag, serialNo, client, request, context);
    }

    public void EnterClient(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) throws Exception {
        context.getStrategy().enterClient(tag, serialNo, client, request, context);
    }

    public Object ExitClient(TraceTag tag, int serialNo, Object result, AWSLambdaInstrumentationContext context) throws Exception {
        return context.getStrategy().exitClient(tag, serialNo, result, context);
    }

    public void ExitClientOnException(TraceTag tag, int serialNo, Throwable exception, AWSLambdaInstrumentationContext context) throws Exception {
        context.getStrategy().exitClientOnException(tag, serialNo, exception, context);
    }

    public void ClientExitOrExceptionLeaveEntryPointTracker(long sensors, TraceTag tag, int serialNo){
        // Forget this serial number in the entry point tracker, if it entered there
        AWSLambdaSensorState state = AWSLambdaSensor.getState(tag);
        state.sdkEntryPointTracker.tryToLeave(serialNo);
    }
}
