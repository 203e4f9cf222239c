/*
 * Steps a Lambda client instrumentation strategy implements. It first decides whether a request is
 * traceable. It then enters the client call and leaves it either with the response, which
 * exitClient returns, or with a throwable. The same context is passed to every step, and each step
 * may throw.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;

public interface AWSLambdaInstrumentationStrategy {
    IntrospectionResult isTraceableRequest(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) throws Exception;

    void enterClient(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) throws Exception;

    Object exitClient(TraceTag tag, int serialNo, Object clientResponse, AWSLambdaInstrumentationContext context) throws Exception;

    void exitClientOnException(TraceTag tag, int serialNo, Throwable throwable, AWSLambdaInstrumentationContext context) throws Exception;
}
