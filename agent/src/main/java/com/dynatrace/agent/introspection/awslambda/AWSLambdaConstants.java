/*
 * Shared constants: header names for the client context, request id and trace id, the section and
 * entry name used inside the client context, and a maximum client context length.
 */
package com.dynatrace.agent.introspection.awslambda;

public interface AWSLambdaConstants {
    String CLIENT_CONTEXT_SECTION_CUSTOM = "custom";
    String CLIENT_CONTEXT_ENTRY_NAME = "dynatrace-link";
    String HEADER_CLIENT_CONTEXT = "X-Amz-Client-Context";
    String HEADER_REQUEST_ID = "X-Amzn-RequestId";
    String HEADER_TRACE_ID = "X-Amzn-Trace-Id";
    int CLIENT_CONTEXT_MAX_LENGTH = 3583;
}
