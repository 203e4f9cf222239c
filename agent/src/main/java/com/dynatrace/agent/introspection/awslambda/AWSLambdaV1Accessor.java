/*
 * Reads Lambda invocation details from AWS SDK v1 client, request and response objects purely by
 * reflection, so no SDK class is referenced at compile time. Function name, request type and
 * client context all start from the request, which must be a com.amazonaws.DefaultRequest;
 * function name and request type also need it to wrap an InvokeRequest or InvokeAsyncRequest, and
 * any other type gives null. Region comes from the client's endpoint URI, falling back to the
 * client's signing region getters. Request and trace ids are headers read from the HTTP response
 * inside the SDK response.
 */
package com.dynatrace.agent.introspection.awslambda;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.classvalue.MethodClassValue;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import java.net.URI;
import java.util.Map;

public class AWSLambdaV1Accessor implements AWSLambdaAccessor {

    /**
     * The client's endpoint field, read with a null default so that a missing value sends
     * getRegion on to its getter fallback.
     */
    private final FieldClassValue<URI> endpoint = new FieldClassValue<>("endpoint");
    private final MethodClassValue<Object> getOriginalRequest = new MethodClassValue<>("getOriginalRequest");
    private final MethodClassValue<String> getFunctionName = new MethodClassValue<>("getFunctionName");
    private final MethodClassValue<Object> getHttpResponse = new MethodClassValue<>("getHttpResponse");
    /**
     * Declared with a String parameter because it is invoked with the header name.
     */
    private final MethodClassValue<String> getHeader = new MethodClassValue<>("getHeader", String.class);
    private final MethodClassValue<Map<String, String>> getHeaders = new MethodClassValue<>("getHeaders");

    @Override
    public String getFunctionName(Object client, Object request, boolean logDebug) throws Exception {
        // A null original request, meaning an unknown or non-invoke request, yields a null
        // function name rather than an exception.
        Object originalRequest = getOriginalRequestFromRequest(request, logDebug);
        if (originalRequest != null) {
            return getFunctionNameFromRequest(originalRequest);
        }
        return null;
    }

    @Override
    public String getRegion(Object client, Object request, boolean logDebug) throws Exception {
        String region = null;

        // The endpoint is tried first; the signing region getters are consulted only when it is
        // absent or not in the standard Lambda host form.
        URI uri = endpoint.getFieldValueOrDefault(null, client);
        if (uri != null) {
            region = getRegionFromEndpoint(uri, logDebug);
        }

        if (region == null) {
            // getSignerRegionOverride is asked only when getSigningRegion returns null, so a value
            // from the first getter always wins.
            region = AWSLambdaSensor.get().getReflectiveInvoker().invokeGetter(String.class, client, "getSigningRegion");
            if (region == null) {
                region = AWSLambdaSensor.get().getReflectiveInvoker().invokeGetter(String.class, client, "getSignerRegionOverride");
            }
        }

        if (logDebug) {
            if (region == null) {
                Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "AWSLambdaV1Accessor.getRegion(...) - could not extract region from client '%s'", Reflection.getObjectId(client));
            } else {
                Logger.logDebugF("awslambda ", Logger.Padding.INFO, "AWSLambdaV1Accessor.getRegion(...) --> '%s'", region);
            }
        }

        return region;
    }

    private String getRegionFromEndpoint(URI endpoint, boolean logDebug) {
        String url = endpoint.toString();
        String prefix = "https://lambda.";
        String suffix = ".amazonaws.com";

        if (url.startsWith(prefix) && url.endsWith(suffix)) {
            return url.substring(prefix.length(), url.length() - suffix.length());
        }

        if (logDebug) {
            Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "could not extract region from endPoint URL '%s'", url);
        }
        return null;
    }

    private Object getOriginalRequestFromRequest(Object request, boolean logDebug) throws Exception {
        // Matched by exact class name so no SDK class has to be loaded; a subclass of
        // DefaultRequest does not match.
        if (request.getClass().getName().equals("com.amazonaws.DefaultRequest")) {
            Object originalRequest = getOriginalRequest.invoke(request, Reflection.NO_ARGUMENTS);
            if (originalRequest == null) {
                if (logDebug) {
                    Logger.logDebug("awslambda ", Logger.Padding.ABORT, "No original request.");
                }
                return null;
            }

            // Only the two invoke request types count as a function invocation; every other
            // wrapped request returns null.
            if (!originalRequest.getClass().getName().equals("com.amazonaws.services.lambda.model.InvokeRequest") &&
                !originalRequest.getClass().getName().equals("com.amazonaws.services.lambda.model.InvokeAsyncRequest")) {
                if (logDebug) {
                    Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "Original request is of type '%s', probably not a real invocation.", originalRequest.getClass());
                }
                return null;
            }
            return originalRequest;
        }

        if (logDebug) {
            Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "Unknown request class '%s', cannot resolve original request name.", request.getClass());
        }
        return null;
    }

    private String getFunctionNameFromRequest(Object originalRequest) throws Exception {
        return getFunctionName.invoke(originalRequest, Reflection.NO_ARGUMENTS);
    }

    @Override
    public String getRequestIdFromResponse(Object response, boolean logDebug) throws Exception {
        return getHeaderFromResponse(response, "X-Amzn-RequestId");
    }

    @Override
    public String getTraceIdFromResponse(Object response, boolean logDebug) throws Exception {
        return getHeaderFromResponse(response, "X-Amzn-Trace-Id");
    }

    private String getHeaderFromResponse(Object response, String header) throws Exception {
        // A response without an HTTP response gives null for every header lookup.
        Object httpResponse = getHttpResponse.invoke(response);
        if (httpResponse == null) {
            return null;
        }

        return getHeader.invoke(httpResponse, header);
    }

    /**
     * Null request or failed unwrapping gives null. InvokeAsyncRequest is always ASYNC; an
     * InvokeRequest is ASYNC only when invocationType equals "event" ignoring case. A missing
     * field or null value falls through to SYNC.
     */
    public RequestType getRequestType(Object request, boolean logDebug) throws Exception {
        if (request == null) {
            return null;
        }

        Object originalRequest = getOriginalRequestFromRequest(request, logDebug);
        if (originalRequest == null) {
            return null;
        }

        if (originalRequest.getClass().getName().equals("com.amazonaws.services.lambda.model.InvokeAsyncRequest")) {
            return RequestType.ASYNC;
        }

        // The invocationType field is read directly rather than through a getter, and exists()
        // guards against classes lacking it.
        FieldAccessorInterface<String> invocationTypeField = AWSLambdaSensor.get().getReflectiveInvoker().getField(String.class, originalRequest, "invocationType");
        if (invocationTypeField.exists() && "event".equalsIgnoreCase(invocationTypeField.get())) {
            return RequestType.ASYNC;
        }

        return RequestType.SYNC;
    }

    @Override
    public int getMajorVersion() {
        // Identifies this accessor as the one for SDK major version 1.
        return 1;
    }

    @Override
    public String getClientContext(Object request, boolean logDebug) throws Exception {
        // The client context travels in the X-Amz-Client-Context request header.
        Map<String, String> headers = getHeaders(request, logDebug);
        if (headers != null) {
            return headers.get("X-Amz-Client-Context");
        }
        return null;
    }

    @Override
    public void setClientContext(Object request, String newClientContext, boolean logDebug) throws Exception {
        // Writes into the map returned by getHeaders; when that map is null the request is left
        // unchanged.
        Map<String, String> headers = getHeaders(request, logDebug);
        if (headers != null) {
            headers.put("X-Amz-Client-Context", newClientContext);
        }
    }

    private Map<String, String> getHeaders(Object request, boolean logDebug) throws Exception {
        // Same exact class name check as getOriginalRequestFromRequest, so other request types
        // give null headers.
        if (request.getClass().getName().equals("com.amazonaws.DefaultRequest")) {
            Map<String, String> myHeaders = getHeaders.invoke(request);
            if (myHeaders == null && logDebug) {
                Logger.logDebug("awslambda ", Logger.Padding.ABORT, "Could not receive headers from given request.");
            }
            return myHeaders;
        }

        if (logDebug) {
            Logger.logDebugF("awslambda ", Logger.Padding.ABORT, "Unknown request class '%s', cannot receive headers.", request.getClass());
        }

        return null;
    }
}
