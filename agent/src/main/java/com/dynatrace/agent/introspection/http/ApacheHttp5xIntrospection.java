/*
 * Hooks an HTTP client's execute and request-executor calls, reading the request, host and
 * response objects only through reflection. On enter it builds an absolute URI and reads the
 * request method, then hands both to the shared common helper. The exit and exception paths first
 * confirm with leaveEntryPoint that this call is the entry point. They then route back through the
 * wrapper's CaptureHeaders methods, which record the response code and headers on the tag's sensor
 * state. The request-executor hooks write tracing headers into the request and then open a link
 * insertion area on the tag, which the executor exit closes using the same serialNo.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.ReflectionHeaderSetter;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

public class ApacheHttp5xIntrospection {
    /**
     * Both are resolved once, when the class loads, and every reflective read in this class goes
     * through this one invoker.
     */
    private static final HttpSensor httpSensor = HttpSensor.get();
    private static final ReflectiveInvoker reflectiveInvoker = httpSensor.getReflectiveInvoker();
    /**
     * The same name is used for the no-argument "all headers" lookup and the by-name lookup, and
     * ApacheHttpHeaderAccessor picks the overload from the parameter types it asks for.
     */
    public static final String GET_HEADERS_METHOD_NAME = "getHeaders";

    /**
     * Looks up a no-argument method by name on the object's runtime class and returns its result
     * untyped, so each caller casts it to the type it expects.
     */
    private static Object invokeGetter(Object obj, String getter) {
        return reflectiveInvoker.getMethod(Object.class, obj, getter).invoke();
    }

    private URI getURI(final Object httpHost, Object httpRequest) {
        URI uri = null;
        try {
            uri = (URI) invokeGetter(httpRequest, "getUri");
            // A null or relative URI is thrown into the same fallback branch as a failed
            // reflective call; for example, a getUri result of "/items" is rebuilt from the
            // request URI and the host.
            if (uri == null || !uri.isAbsolute()) {
                throw new RuntimeException("'uri' is null or not absolute");
            }
        } catch (Exception e) {
            // Fall back to manual URI reconstruction
            String requestUri = (String) invokeGetter(httpRequest, "getRequestUri");
            ApacheHttpIntrospectionCommon.HostInfo hostInfo = null;
            // With no host, hostInfo stays null and the common helper gets only the request URI.
            if (httpHost != null) {
                // Each getter calls reflection only when the helper asks for it, not when this
                // object is built.
                hostInfo = new ApacheHttpIntrospectionCommon.HostInfo() {
                    @Override
                    public String getSchemeName() {
                        return (String) invokeGetter(httpHost, "getSchemeName");
                    }

                    @Override
                    public String getHostName() {
                        return (String) invokeGetter(httpHost, "getHostName");
                    }

                    @Override
                    public Integer getPort() {
                        return (Integer) invokeGetter(httpHost, "getPort");
                    }
                };
            }
            try {
                uri = new URI(ApacheHttpIntrospectionCommon.getURI(requestUri, hostInfo));
            } catch (URISyntaxException uriSyntaxException) {
                // Leave uri null; HttpClient5xExecuteEnter() then reports introspection off.
            }
        }
        // Null here only when the reconstructed string fails URI parsing.
        return uri;
    }

    public IntrospectionResult HttpClient5xExecuteEnter(
            TraceTag tag,
            int serialNo,
            Object httpHost,
            Object httpRequest) {
        URI uri = getURI(httpHost, httpRequest);
        if (uri == null) {
            return IntrospectionResult.OFF;
        }

        // The method name is read as returned, with no null check in this class.
        String httpRequestMethod = (String) invokeGetter(httpRequest, "getMethod");

        return ApacheHttpIntrospectionCommon.introspectExecuteEnter(
                tag,
                serialNo,
                httpSensor,
                uri.toString(),
                httpRequestMethod);
    }

    public void HttpClient5xExecuteExit(
            long sensors,
            TraceTag tag,
            int serialNo,
            Object httpRequest,
            Object httpResponse) {
        // When this is not the matching entry point, no response code or headers are recorded.
        if (!ApacheHttpIntrospectionCommon.leaveEntryPoint(tag, serialNo)) {
            return;
        }
        // Going through the wrapper applies its null, flag, sub-path and link-area guards and
        // pairs beginIntrospection with endIntrospection around the capture.
        ApacheHttp5xIntrospectionWrapper.HttpClient5xExecuteExitCaptureHeaders(sensors, tag, serialNo, httpRequest, httpResponse);
    }

    public void HttpClient5xExecuteExitCaptureHeaders(
            TraceTag tag,
            int serialNo,
            Object httpRequest,
            Object httpResponse) {
        // Stays -1 when getCode returns null; the exception path records the same -1.
        int responseCode = -1;
        Integer statusCode = (Integer) invokeGetter(httpResponse, "getCode");
        if (statusCode != null) {
            responseCode = statusCode;
        }

        HttpSensorState sensorState = HttpSensor.getState(tag);
        // The code is stored before the headers are captured.
        sensorState.setResponseCode(responseCode);
        HttpSensorConfig sensorConfig = httpSensor.getConfig();

        ApacheHttpIntrospectionCommon.captureRequestHeaders(
                sensorConfig,
                sensorState,
                httpRequest,
                GET_HEADERS_METHOD_NAME,
                GET_HEADERS_METHOD_NAME);

        // One accessor serves both the response-header capture and the response tagging below.
        ApacheHttpHeaderAccessor responseHeaderAccessor
                = new ApacheHttpHeaderAccessor(httpResponse, GET_HEADERS_METHOD_NAME, GET_HEADERS_METHOD_NAME);
        ApacheHttpIntrospectionCommon.captureResponseHeaders(sensorConfig, sensorState, responseHeaderAccessor);

        sensorState.clearAttachment();

        if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
            ResponseTaggingHeaders.captureAndSetResponseTaggingHeaders(
                    tag,
                    HttpSensor.get(),
                    responseHeaderAccessor);
        }

        // Example: 404 or 503 creates a stack trace attachment; 399, 600 and -1 do not.
        if ((responseCode >= 400)
                && ((responseCode < 600))) {
            tag.subPath.createStackTraceAttachment(serialNo);
        }
    }

    public void HttpClient5xExecuteException(
            long sensors,
            TraceTag tag,
            int serialNo,
            Object httpRequest) {
        if (!ApacheHttpIntrospectionCommon.leaveEntryPoint(tag, serialNo)) {
            return;
        }

        ApacheHttp5xIntrospectionWrapper.HttpClient5xExecuteExceptionCaptureHeaders(sensors, tag, serialNo, httpRequest);
    }

    public void HttpClient5xExecuteExceptionCaptureHeaders(
            TraceTag tag,
            int serialNo,
            Object httpRequest) {
        HttpSensorState sensorState = HttpSensor.getState(tag);
        // No response exists on this path, so only request headers are captured and no stack trace
        // attachment is made.
        sensorState.setResponseCode(-1);
        ApacheHttpIntrospectionCommon.captureRequestHeaders(
                httpSensor.getConfig(),
                sensorState,
                httpRequest,
                GET_HEADERS_METHOD_NAME,
                GET_HEADERS_METHOD_NAME);
        sensorState.clearAttachment();
    }

    public IntrospectionResult HttpClient5xHttpRequestExecutorEnter(
            TraceTag tag) {
        HttpSensorState sensorState = HttpSensor.getState(tag);
        return ApacheHttpIntrospectionCommon.introspectRequestExecutorEnter(sensorState);
    }

    public void HttpClient5xHttpRequestExecutorInsertLink(
            final TraceTag tag,
            final int serialNo,
            final Object httpRequest) {
        try {
            // setHeader(String, Object) is resolved on the request's runtime class; new headers
            // are written through it, and existing ones are read through the accessor.
            final Method setHeaderMethod = ReflectionFacade.getMethod(httpRequest.getClass(), "setHeader", String.class, Object.class);
            DistributedTracingHeaders.insertSyncLinkAndSetHttpHeaders(tag, httpSensor, new ReflectionHeaderSetter(httpRequest, setHeaderMethod), new ApacheHttpHeaderAccessor(httpRequest, GET_HEADERS_METHOD_NAME, GET_HEADERS_METHOD_NAME));
        } catch (Throwable t) {
            httpSensor.logException(Logger.LogLevel.WARNING, "HttpClient5xHttpRequestExecutorInsertLink", t);
        }
        // The matching endLinkInsertionArea happens in HttpClient5xHttpRequestExecutorExit with
        // the same serialNo.
        tag.startLinkInsertionArea(httpSensor, serialNo);
    }

    public void HttpClient5xHttpRequestExecutorExit(
            final TraceTag tag,
            final int serialNo) {
        tag.endLinkInsertionArea(httpSensor, serialNo);
    }
}
