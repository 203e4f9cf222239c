/*
 * Strategy that never traces: every request is reported as not traceable, enter and exception
 * hooks do nothing, and exitClient hands back the response unchanged. The single enum constant
 * holds no state, so one shared instance serves all callers.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;

public enum NoopAWSLambdaStrategy implements AWSLambdaInstrumentationStrategy {
	INSTANCE;

	@Override
	public IntrospectionResult isTraceableRequest(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) throws Exception {
		return IntrospectionResult.OFF;
	}

	@Override
	public void enterClient(TraceTag tag, int serialNo, Object client, Object request, AWSLambdaInstrumentationContext context) {
	}

	@Override
	public Object exitClient(TraceTag tag, int serialNo, Object response, AWSLambdaInstrumentationContext context) throws Exception {
		return response;
	}

	@Override
	public void exitClientOnException(TraceTag tag, int serialNo, Throwable throwable, AWSLambdaInstrumentationContext context) throws Exception {
	}

}
