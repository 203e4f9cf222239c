/*
 * Reads and writes the Lambda invoke details for one SDK generation: function name, region, the
 * request and trace ids of a response, and the client context of a request. Every call except
 * getMajorVersion takes a logDebug flag and may throw.
 */
package com.dynatrace.agent.introspection.awslambda;

public interface AWSLambdaAccessor {
    String getFunctionName(Object client, Object request, boolean logDebug) throws Exception;

    String getRegion(Object client, Object request, boolean logDebug) throws Exception;

    String getRequestIdFromResponse(Object response, boolean logDebug) throws Exception;

    String getTraceIdFromResponse(Object response, boolean logDebug) throws Exception;

    String getClientContext(Object clientRequest, boolean logDebug) throws Exception;

    void setClientContext(Object clientRequest, String serializedClientContext, boolean logDebug) throws Exception;

    /**
     * The context treats a value above 1 as one of the conditions for needing an async API call.
     */
    int getMajorVersion();
}
