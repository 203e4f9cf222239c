/*
 * Traces HTTP requests that arrive on Netty channels, turning each one into a sub-path with a web
 * request attachment and closing it when both the request handling and the response encoding are
 * done. Per-channel state is a NettyRequestTracker kept in a "dynatraceRequestTracker" field on
 * the channel object, which is read and written reflectively. The request-side callbacks start the
 * sub-path, resume it for each incoming chunk and suspend it on each exit. The response-side
 * callbacks mark the response as fully encoded. Three flags on each NettyRequestInfo, guarded by
 * that object's monitor, decide which side ends the sub-path: isRequestProcessing,
 * isResponseFullyEncoded and isSubPathComplete. ChannelClosed ends the requests that are still
 * open, and two static flags set by separate entry hooks change how application ids and tracing
 * headers are handled.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.CorrelationInterface;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.webrequest.CapturingUtil;
import com.dynatrace.agent.introspection.shared.webrequest.HttpRequestParameters;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestIntrospectionUtil;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestSensorConfig;
import com.dynatrace.agent.introspection.uem.UemAttachmentUtils;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.util.CollectionUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;
import com.dynatrace.agent.util.ThreadNameSanitizer;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no instance fields, so every instance behaves the same; all shared state is either static
 * here or stored on the channel object.
 */
public final class NettyIntrospection {
    /**
     * Set by ElasticsearchMainEnter and passed to getApplicationType for every later request. It
     * is static, and no code shown here ever resets it.
     */
    private static boolean isElasticsearch = false;
    /**
     * Set by LinkerdMainEnter; when true, request entry inserts a sync link and sets tracing
     * headers, just as the proxy-mode agent option does.
     */
    private static boolean isLinkerd = false;

    // field "dynatraceRequestTracker" on the channel class, holding the channel's NettyRequestTracker
    private static final FieldClassValue<NettyRequestTracker> dynatraceRequestTrackerField = new FieldClassValue<NettyRequestTracker>(
            "dynatraceRequestTracker");

    /**
     * Holds exact runtime class names; IsHttpRequestDecoder compares getClass().getName(), so a
     * subclass of one of these decoders does not match.
     */
    private final static Set<String> HTTP_REQUEST_DECODER = new HashSet<String>();
    static {
        HTTP_REQUEST_DECODER.add("io.netty.handler.codec.http.HttpRequestDecoder");
        HTTP_REQUEST_DECODER.add("io.netty.handler.codec.http.HttpServerCodec");
        HTTP_REQUEST_DECODER.add("io.vertx.core.http.impl.VertxHttpRequestDecoder");
    }

    public NettyIntrospection() {
    }

    /**
     * Reports whether the handler's concrete class is one of the listed decoders; the message
     * argument only appears in the verbose debug log.
     */
    public boolean IsHttpRequestDecoder(Object handler, Object message) {
        String className = handler.getClass().getName();
        boolean result = HTTP_REQUEST_DECODER.contains(className);
        if (DebugFlags.debugNettyIntrospectionVerboseJava) {
            Logger.logDebugF("netty     ", Logger.Padding.INFO, "handler=%s, result=%b, message=%s",
                    Reflection.getObjectId(handler), Boolean.valueOf(result), Reflection.getObjectId(message));
        }
        return result;
    }

    /**
     * Starts tracing one incoming request, or the first part of a chunked one. It returns ON only
     * after a sub-path is started, the attachment is filled, the request is registered in the
     * channel's tracker and the method is entered. Every abort path returns OFF before the
     * sub-path starts, except when startSubPath itself fails.
     */
    public IntrospectionResult HttpRequestReceivedEnter(TraceTag tag, int serialNo, long methodHashId, Object channel,
            Object pipeline, Object request, boolean isChunked) throws Exception {
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Thread: " + ThreadNameSanitizer.getCurrent());
        }

        // A sub-path is already running on this tag, so the request is not tracked a second time.
        if (tag.isSubPathStarted()) {
            return IntrospectionResult.OFF;
        }

        // The wrapper is built first because the URI filter below needs its path and query string.
        NettyRequestWrapper wrapper = NettyRequestWrapper.create(request, channel,
                UemConfigurationManager.instance().getUemConfiguration(),
                DebugFlags.debugNettyIntrospectionJava);
        String uri = wrapper.getRequestURL().getPath();
        String queryString = wrapper.getRequestURL().getQueryString();
        WebRequestSensorConfig config = NettySensor.get().getConfig();
        // URI filtering runs before any tracker is created, so an excluded request leaves the
        // channel untouched.
        if (!config.getURIFilter().isURIIncluded(uri, queryString, DebugFlags.debugNettyIntrospectionJava,
                "netty     ")) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF("netty     ", Logger.Padding.ABORT,
                        "Abort. request URI '%s' should not be tracked according to config", uri);
            }
            return IntrospectionResult.OFF;
        }

        // The Field is looked up once per channel class and cached by FieldClassValue; null means
        // the class has no such field, and then nothing is tracked on that channel.
        Field dynatraceRequestTracker = dynatraceRequestTrackerField.get(channel.getClass());
        if (dynatraceRequestTracker == null) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT,
                        "Abort. Field dynatraceRequestTracker could not be found on class "
                                + channel.getClass().getName());
            }
            return IntrospectionResult.OFF;
        }
        // The tracker is created lazily on the first tracked request of the channel and written
        // back into the field, so later callbacks for the same channel find it.
        NettyRequestTracker requestTracker = (NettyRequestTracker)dynatraceRequestTracker.get(channel);
        if (requestTracker == null) {
            requestTracker = new NettyRequestTracker();
            try {
                // If writing the field throws, the request is not tracked at all, because the
                // later callbacks could not find its tracker.
                dynatraceRequestTracker.set(channel, requestTracker);
            } catch (Exception e) {
                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebug("netty     ", Logger.Padding.ABORT,
                            "Abort. Field dynatraceRequestTracker could not be set: " + e.getMessage());
                }
                return IntrospectionResult.OFF;
            }
        }

        DistributedTracingHeaders tracingHeaders = DistributedTracingHeaders.fromHttpRequest(NettySensor.get(), wrapper);
        if (tracingHeaders != null) {
            tracingHeaders.logHeaders(NettySensor.get());
        }
        // The && binds tighter than the ||. Tracking goes ahead when the request carries valid
        // tracing headers or when the sensor may act as an entry point. Example: no headers and no
        // entry point takes the else branch and returns OFF.
        if (tracingHeaders != null && tracingHeaders.isValid() || NettySensor.get().isEntryPoint()) {
            String serverNameAndPort = wrapper.getServerNameAndPort();
            // Produces a string of the form "<application type> on <server name and port>".
            String applicationId = NettyHttpIntrospectionUtil.getApplicationType(isElasticsearch, channel, pipeline)
                    + " on " + serverNameAndPort;

            String requestMethod = wrapper.getMethod();
            String requestedHostName = wrapper.getCapturedInfo().getRequestedHostName();

            if (requestMethod == null) {
                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebug("netty     ", Logger.Padding.ABORT, "Could not detect request method");
                }
                return IntrospectionResult.OFF;
            }
            // When the URI is missing, this returns before any sub-path is started.
            if (uri == null) {
                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebug("netty     ", Logger.Padding.ABORT, "Could not detect URI");
                }
                return IntrospectionResult.OFF;
            }

            // serverId is computed once and reused for startSubPath and for the UEM web request
            // attachment below.
            final int serverId = WebRequestIntrospectionUtil.determineServerId(NettySensor.get(), tag, tracingHeaders,
                    wrapper, false);
            if (!tag.isSubPathStarted() && !WebRequestIntrospectionUtil.startSubPath(NettySensor.get(), tag,
                    tracingHeaders, serialNo, serverId)) {
                return IntrospectionResult.OFF;
            }

            // The request info keeps the sub-path reference and the serial number, so callbacks on
            // other threads can later resume or end this same sub-path. Setting
            // isRequestProcessing makes a response finished in the meantime defer sub-path
            // completion to finishRequestProcessing.
            NettyRequestInfo currentRequest = requestTracker.startRequest(tag.subPath.getSubPathRef(), serialNo);
            currentRequest.isRequestProcessing = true;

            if (DebugFlags.debugNettyIntrospectionJava) {
                if (isChunked) {
                    Logger.logDebug("netty     ", Logger.Padding.INFO,
                            "Start processing first part of request " + currentRequest + ": " + uri);
                } else {
                    Logger.logDebug("netty     ", Logger.Padding.INFO,
                            "Start processing request " + currentRequest + ": " + uri);
                }
            }

            String forwardedFor = wrapper.getHeader("x-forwarded-for");
            if (DebugFlags.debugNettyIntrospectionJava && forwardedFor != null) {
                Logger.logDebug("netty     ", Logger.Padding.INFO, "Captured X-Forwarded-For: " + forwardedFor);
            }
            String clientIp = wrapper.getCapturedInfo().getClientIP();
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.INFO, "Captured client IP: " + clientIp);
            }

            HttpRequestParameters postParameters = null;
            String contentType = wrapper.getHeader("Content-Type");
            // POST parameters are read only when parameter capturing is active, the method is POST
            // in any letter case and the content type is text-based.
            if (config.getParameterCapturingSettings().isActive() && "POST".equalsIgnoreCase(requestMethod)
                    && NettyHttpIntrospectionUtil.isTextBasedContentType(contentType)) {
                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebug("netty     ", Logger.Padding.INFO,
                            "Detected POST request with form-content-type. Try to read POST parameters");
                }
                postParameters = NettyHttpIntrospectionUtil.getPOSTParameters(request);
                if (postParameters == null) {
                    if (DebugFlags.debugNettyIntrospectionJava) {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "POST parameters not yet available. Will try again when receiving chunks");
                    }
                    // A chunked request may not carry its body yet; the flag makes
                    // HttpChunkReceivedEnter attempt the parse on the next chunk.
                    currentRequest.tryCapturePostParametersOnChunkReceive = true;
                }
            }

            // This truncation limit applies to every string and parameter written into the
            // attachment below, except the remote address and X-Forwarded-For values.
            int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();

            AttachmentBuilder attachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_WEBREQUEST_ID);
            // Fast access is disabled in the finally block, so it is switched off even when a
            // setter throws.
            attachment.enableFastAccess();
            try {
                attachment.setString(AttachmentConstants.WEBREQUEST_REQUEST_METHOD, requestMethod, stringLimit);
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_URI, uri, stringLimit);
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_QUERY_STRING, queryString, stringLimit);
                // A missing host name is stored as an empty string, so the attachment never
                // receives null for this key.
                if (requestedHostName == null) {
                    requestedHostName = "";
                }
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_REQUESTED_HOSTNAME, requestedHostName, stringLimit);

                attachment.setCachedString(AttachmentConstants.WEBREQUEST_APPLICATION_ID, applicationId, stringLimit);
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_SERVERNAME, serverNameAndPort, stringLimit);
                attachment.setCachedString(AttachmentConstants.WEBREQUEST_CONTEXTROOT, wrapper.getContextPath(), stringLimit);

                attachment.setString(AttachmentConstants.WEBREQUEST_REMOTE_ADDRESS, wrapper.getRemoteAddr());
                if (forwardedFor != null) {
                    attachment.setString(AttachmentConstants.WEBREQUEST_FORWARDED_FOR, forwardedFor);
                }

                // store actually used clientIP
                attachment.setString(AttachmentConstants.WEBREQUEST_CLIENT_IP, clientIp, stringLimit);

                if (config.getRequestHeaderCapturingSettings().isActive()) {
                    if (DebugFlags.debugNettyIntrospectionJava) {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Request headers to capture: " + config.getRequestHeaderCapturingSettings());
                    }
                    Map<String, Collection<Object>> capturedHeaders = CapturingUtil.captureHttpHeaders(NettySensor
                            .get(), config.getRequestHeaderCapturingSettings(), wrapper.getHeaderAccessor());
                    // Request headers are written only when at least one configured header was
                    // actually captured.
                    if (CollectionUtils.isNotEmpty(capturedHeaders)) {
                        attachment.setMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_HEADERS, capturedHeaders, stringLimit);
                    }
                }

                // Query string parameters are added after POST parameters, so for a name present
                // in both, the query string list replaces the POST list. Example: body a=1 with
                // query a=2 gives a=[2].
                Map<String, List<String>> parameters = new HashMap<String, List<String>>();
                if (postParameters != null) {
                    parameters.putAll(postParameters.getParameters());
                }
                if (wrapper.getQueryStringParameters() != null) {
                    parameters.putAll(wrapper.getQueryStringParameters().getParameters());
                }
                if (CollectionUtils.isNotEmpty(parameters)) {
                    CapturingUtil.captureRequestParameters(parameters, config.getParameterCapturingSettings(),
                            attachment, stringLimit);
                }

            } finally {
                attachment.disableFastAccess();
            }
            // The attachment is kept on the request info so that response encoding and later
            // chunks can add the status, response headers and late POST parameters.
            currentRequest.setAttachment(attachment);

            if (AgentOptions.optionEnableNettyUemAttachmentsJava
                    && UemSensor.get().isCapture()) {
                UemAttachmentUtils.createUemWebRequestAttachment(tag, serialNo, serverId, wrapper);
                UemAttachmentUtils.createApplicationAttachment(tag, serialNo, wrapper.getCapturedInfo(), wrapper);
            }

            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Created WebRequestAttachment");
            }

            // The method is entered after the attachment is built; finishRequestProcessing later
            // suspends or exits it.
            tag.subPath.methodEnter(methodHashId, serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Entered method");
            }

            // In proxy mode or under Linkerd, a sync link is inserted and tracing headers are set.
            // A failure is logged at WARNING level and does not change the ON result.
            if (AgentOptions.optionEnableNettyProxyModeJava
                || isLinkerd) {
                try {
                    DistributedTracingHeaders.insertSyncLinkAndSetHttpHeaders(tag, NettySensor.get(), wrapper);
                    if (DebugFlags.debugNettyIntrospectionJava) {
                        Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Inserted sync link");
                    }
                }
                catch(Exception e) {
                    NettySensor.get().logException(Logger.LogLevel.WARNING, "Failed to manipulate tagging headers", e, tag);
                }
            }

            return IntrospectionResult.ON;
        } else {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT, "Sensor is not allowed to start a root path");
            }
            return IntrospectionResult.OFF;
        }
    }

    /**
     * Handles the start of one request body chunk for the channel's last registered request. It
     * returns OFF only when the tag already has a sub-path, the channel class lacks the tracker
     * field, or the request's sub-path is complete; otherwise it returns ON, including when no
     * tracker or request exists.
     */
    public IntrospectionResult HttpChunkReceivedEnter(TraceTag tag, Object channel, Object chunk, boolean isLast) throws Exception {
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Thread: " + ThreadNameSanitizer.getCurrent());
        }

        if (tag.isSubPathStarted()) {
            return IntrospectionResult.OFF;
        }

        Field dynatraceRequestTracker = dynatraceRequestTrackerField.get(channel.getClass());
        if (dynatraceRequestTracker == null) {
            return IntrospectionResult.OFF;
        }
        NettyRequestTracker requestTracker = (NettyRequestTracker) dynatraceRequestTracker.get(channel);
        if (requestTracker != null) {
            NettyRequestInfo currentRequest = requestTracker.getLastRequest();
            if (currentRequest != null) {
                if (DebugFlags.debugNettyIntrospectionJava) {
                    // The request chunk counter is advanced only inside this debug block and feeds
                    // the log lines below.
                    currentRequest.incrementNumRequestChunks();
                    if (isLast){
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Start processing chunk " + currentRequest.getCurrentRequestChunk() + " (" + readableBytes(chunk) + " B, last) of request " + currentRequest);
                    }
                    else {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Start processing chunk " + currentRequest.getCurrentRequestChunk() + " (" + readableBytes(chunk) + " B) of request " + currentRequest);
                    }
                }
                boolean isResponseFullyEncoded;
                // The flags are read and isRequestProcessing is set under the request's monitor. A
                // concurrent finishResponse then sees the request as busy and leaves ending the
                // sub-path to finishRequestProcessing.
                synchronized (currentRequest) {
                    if (currentRequest.isSubPathComplete) {
                        return IntrospectionResult.OFF;
                    }
                    isResponseFullyEncoded = currentRequest.isResponseFullyEncoded;
                    currentRequest.isRequestProcessing = true;
                }
                // The suspended method is resumed only while the response is still outstanding.
                if (!isResponseFullyEncoded) {
                    boolean hasResumedMethod = tag.subPath.methodResume(currentRequest.subPathRef, currentRequest.serialNo, currentRequest.serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
                    if (hasResumedMethod) {
                        if (DebugFlags.debugNettyIntrospectionJava) {
                            Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Resumed method");
                        }

                    } else {
                        if (DebugFlags.debugNettyIntrospectionJava) {
                            Logger.logDebug("netty     ", Logger.Padding.ABORT, "Method could not be resumed");
                        }
                    }
                }
                // The POST parse is attempted once. The flag is cleared even when no parameters
                // were found, so later chunks are not parsed.
                if (currentRequest.tryCapturePostParametersOnChunkReceive) {
                    if (DebugFlags.debugNettyIntrospectionJava) {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "trying to read POST parameters on received chunk");
                    }
                    HttpRequestParameters postBodyParameters = NettyHttpIntrospectionUtil.getPOSTParameters(chunk);
                    if(postBodyParameters != null) {
                        // Late parameters are appended to the attachment created at request entry,
                        // under the same fast-access bracket.
                        AttachmentBuilder attachment = currentRequest.getAttachment();
                        attachment.enableFastAccess();
                        try {
                            CapturingUtil.captureRequestParameters(postBodyParameters.getParameters(), NettySensor.get()
                                    .getConfig().getParameterCapturingSettings(), attachment, Agent.getConfig()
                                    .getStringTruncationLimitWebRequest());
                        }
                        finally {
                            attachment.disableFastAccess();
                        }
                    }
                    currentRequest.tryCapturePostParametersOnChunkReceive = false;
                }
            }
        }
        return IntrospectionResult.ON;
    }

    /**
     * Runs when handling of a whole request, or of its first part, returns; the actual bookkeeping
     * is shared with HttpChunkReceivedExit through finishRequestProcessing.
     */
    public void HttpRequestReceivedExit(TraceTag tag, Object channel, boolean isChunked) throws Exception {
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Thread: " + ThreadNameSanitizer.getCurrent());
        }

        // Null is the default, so a channel without the field or without a tracker is skipped
        // quietly.
        NettyRequestTracker requestTracker = dynatraceRequestTrackerField.getFieldValueOrDefault(null, channel);
        if (requestTracker != null) {
            NettyRequestInfo currentRequest = requestTracker.getLastRequest();
            if (currentRequest != null) {
                if(DebugFlags.debugNettyIntrospectionJava) {
                    if (isChunked) {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Finish processing first part of request " + currentRequest);
                    } else{
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Finish processing request " + currentRequest);
                    }
                }
                finishRequestProcessing(tag, requestTracker, currentRequest);
            }
        }
    }

    /**
     * Runs after each request chunk has been handled and, like the request exit, hands off to
     * finishRequestProcessing.
     */
    public void HttpChunkReceivedExit(TraceTag tag, Object channel, boolean isLast) throws Exception {
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Thread: " + ThreadNameSanitizer.getCurrent());
        }

        NettyRequestTracker requestTracker = dynatraceRequestTrackerField.getFieldValueOrDefault(null, channel);
        if (requestTracker != null) {
            NettyRequestInfo currentRequest = requestTracker.getLastRequest();
            if (currentRequest != null) {
                if(DebugFlags.debugNettyIntrospectionJava) {
                    if(isLast) {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Finish processing of last chunk of request " + currentRequest);
                    } else {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Finish processing of chunk of request " + currentRequest);
                    }
                }
                finishRequestProcessing(tag, requestTracker, currentRequest);
            }
        }
    }

    /**
     * Request side of the completion handshake. If the response is not yet fully encoded, the
     * method is suspended and the sub-path stays open for the response side. If the response
     * finished while the request was being processed, this call ends the sub-path. Example: the
     * response is encoded mid-handling, finishResponse sets isResponseFullyEncoded and defers,
     * then this call sees it and exits the method and ends the path.
     */
    private static void finishRequestProcessing(TraceTag tag, NettyRequestTracker requestTracker, NettyRequestInfo currentRequest) {
        boolean isResponseFullyEncoded;
        synchronized (currentRequest) {
            // Another callback already ended this sub-path, so nothing is left to do.
            if (currentRequest.isSubPathComplete) {
                return;
            }
            isResponseFullyEncoded = currentRequest.isResponseFullyEncoded;
            currentRequest.isRequestProcessing = false;
            // isSubPathComplete is set in the same locked step that reads the response flag, so a
            // later finishResponse or ChannelClosed returns early instead of ending the path
            // twice.
            currentRequest.isSubPathComplete = isResponseFullyEncoded;
            if (!isResponseFullyEncoded) {
                // Suspending inside the lock means finishResponse cannot observe
                // isRequestProcessing as false and run finishSubPath, which resumes the method,
                // before this suspend has happened.
                tag.subPath.methodSuspend(currentRequest.serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Suspended method");
                }
            }
        }

        // Ending the path here works on the current thread's tag; the completion flag was already
        // set under the lock, so the remaining steps can run outside it.
        if (isResponseFullyEncoded) { // response finished while request was still processing
                 // (so we need to complete sub-path here)
            requestTracker.finishResponse();
            tag.subPath.methodExit(currentRequest.serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Exited method");
            }
            tag.subPath.endPath(currentRequest.serialNo);
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Ended path");
            }
        }
    }

    /**
     * Adds response tagging headers through NettyResponseHeaderSetter when tagging is enabled. The
     * headers object is fetched through the "headers" or "getheaders" accessor before the enabled
     * check, and both the tag and the response must be non-null.
     */
    public void SetTracingResponseHeaders(TraceTag tag, Object response) {
        if (tag != null && response != null){
            Object responseHeaders = NettyHttpIntrospectionUtil.netty3or4reflectiveInvoke(NettySensor.get()
                                                                        .getReflectiveInvoker(),
                                                                        Object.class,
                                                                        response, "headers", "getheaders");
            if (ResponseTaggingHeaders.isResponseTaggingEnabled(NettySensor.get())){
                ResponseTaggingHeaders.addResponseTaggingHeaders(tag, NettySensor.get(), new NettyResponseHeaderSetter(responseHeaders));
            }
        }
        else{
            if (DebugFlags.debugNettyIntrospectionJava){
                Logger.logDebug("netty     ", Logger.Padding.ABORT, "will not set tracing response headers. TraceTag or response is null");
            }
        }
    }

    /**
     * Records status and response headers for the request whose response is being encoded, then
     * either finishes the response now or marks it as chunked. A chunked response without a
     * content length is finished later by EncodeHttpChunk with its last chunk.
     */
    public void EncodeHttpResponse(
            TraceTag tag, Object channel, Object response,
            boolean isChunked, boolean isContentLengthSet) throws Exception
    {
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Thread: " + ThreadNameSanitizer.getCurrent());
        }

        NettyRequestTracker requestTracker = dynatraceRequestTrackerField.getFieldValueOrDefault(null, channel);
        if (requestTracker != null) {
            // Responses are matched to requests through getRequestForNextResponse rather than the
            // last registered request, so pipelined requests on one channel each get their own
            // response.
            NettyRequestInfo currentRequest = requestTracker.getRequestForNextResponse();
            if (currentRequest != null) {
                if (currentRequest.isSubPathComplete) {
                    if (DebugFlags.debugNettyIntrospectionJava) {
                        Logger.logDebug("netty     ", Logger.Padding.ABORT, "Skip already completed request " + currentRequest);
                    }
                    return;
                }
                // The previous response is still marked as chunked and waiting for its last chunk.
                // It is finished without an error flag, and the tracker is advanced so that this
                // response is matched to the following request; if there is none, this response is
                // not recorded.
                if (currentRequest.isChunkedResponse) {
                    // corrupt state detected: previous response is still waiting
                    // for last chunk!
                    if (DebugFlags.debugNettyIntrospectionJava) {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Detected corrupt web request " + currentRequest);
                    }
                    requestTracker.finishResponse();
                    finishSubPath(currentRequest, false);
                    currentRequest = requestTracker.getRequestForNextResponse();
                    if (currentRequest == null) {
                        return;
                    }
                }

                if (DebugFlags.debugNettyIntrospectionJava) {
                    if (isChunked) {
                        if (isContentLengthSet) {
                            Logger.logDebug("netty     ", Logger.Padding.INFO, "Sending response for request " + currentRequest + " (chunked + isContentLengthSet)");
                        }
                        else {
                            Logger.logDebug("netty     ", Logger.Padding.INFO, "Sending first part of response for request " + currentRequest);
                        }
                    }
                    else {
                        Logger.logDebug("netty     ", Logger.Padding.INFO, "Sending response for request " + currentRequest);
                    }
                }

                ReflectiveInvoker reflectiveInvoker = NettySensor.get().getReflectiveInvoker();

                AttachmentBuilder attachment = currentRequest.getAttachment();
                if(attachment != null) {
                    // The status object is read through getStatus or status, then its numeric code
                    // through getCode or code, covering the two accessor spellings passed to
                    // netty3or4reflectiveInvoke.
                    Object statusObj = NettyHttpIntrospectionUtil.netty3or4reflectiveInvoke(reflectiveInvoker.publicOnly(),
                            Object.class, response, "getStatus", "status");
                    Integer status = NettyHttpIntrospectionUtil.netty3or4reflectiveInvoke(reflectiveInvoker, Integer.class,
                            statusObj, "getCode", "code");
                    attachment.setInt(AttachmentConstants.WEBREQUEST_RESPONSE_STATUS, status);

                    Object headers = NettyHttpIntrospectionUtil.netty3or4reflectiveInvoke(reflectiveInvoker, Object.class,
                            response, "headers", "getheaders");
                    // Response headers are captured only when the headers object could be
                    // obtained; otherwise the attachment just keeps the status.
                    if(headers != null){
                        NettyHttpIntrospectionUtil.captureResponseHeaders(attachment,
                                new NettyRequestHeaderAccessor(headers, reflectiveInvoker));
                    }
                    else{
                        if(DebugFlags.debugNettyIntrospectionJava){
                            Logger.logDebug("netty     ", Logger.Padding.ABORT, "skip response headers capturing, headers object is null");
                        }
                    }
                }
                // Three cases arise here. Chunked without a content length waits for the last
                // chunk. Chunked with a content length, and any non-chunked response, finishes
                // now.
                if (isChunked && !isContentLengthSet) {
                    // chunked responses are finished in separate call of
                    // EncodeHttpChunk(..., last)
                    currentRequest.isChunkedResponse = true;
                } else {
                    finishResponse(requestTracker, currentRequest);
                }
            }
        }
    }

    /**
     * Counts each outgoing response chunk for the request currently awaiting its response and
     * finishes the response on the last one. Earlier chunks change nothing beyond the counter.
     */
    public void EncodeHttpChunk(TraceTag tag, Object channel, Object chunk, boolean isLast) throws Exception {
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Thread: " + ThreadNameSanitizer.getCurrent());
        }

        NettyRequestTracker requestTracker = dynatraceRequestTrackerField.getFieldValueOrDefault(null, channel);
        if (requestTracker != null) {
            NettyRequestInfo currentRequest = requestTracker.getRequestForNextResponse();
            if (currentRequest != null) {

                // Unlike on the request side, the response chunk counter is advanced on every call
                // and not only when debugging.
                currentRequest.incrementNumResponseChunks();
                if (DebugFlags.debugNettyIntrospectionJava) {
                    if (isLast){
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Sending chunk " + currentRequest.getCurrentResponseChunk() + " (" + readableBytes(chunk) + " B, last) for request " + currentRequest);
                    }
                    else {
                        Logger.logDebug("netty     ", Logger.Padding.INFO,
                                "Sending chunk " + currentRequest.getCurrentResponseChunk() + " (" + readableBytes(chunk) + " B) for request " + currentRequest);
                    }
                }

                if (isLast) {
                    finishResponse(requestTracker, currentRequest);
                }
            }
        }
    }

    /**
     * Response side of the completion handshake. Under the request's monitor it marks the response
     * as fully encoded. If the request is not being processed, it also marks the sub-path complete
     * and advances the tracker, then ends the sub-path outside the lock. Otherwise it leaves
     * ending the path to finishRequestProcessing.
     */
    private static void finishResponse(NettyRequestTracker requestTracker, NettyRequestInfo currentRequest) {
        if (DebugFlags.debugNettyIntrospectionJava) {
            // Elapsed milliseconds since the request info's startTime, computed only for the debug
            // log.
            long responseTime = System.currentTimeMillis() - currentRequest.startTime;
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Response time for request " + currentRequest + ": " + responseTime);
        }

        boolean isProcessing;
        synchronized (currentRequest) {
            // A sub-path already completed by another callback, for example ChannelClosed, is not
            // finished a second time.
            if (currentRequest.isSubPathComplete) {
                return;
            }
            isProcessing = currentRequest.isRequestProcessing;
            currentRequest.isResponseFullyEncoded = true;
            if (!isProcessing) {
                currentRequest.isSubPathComplete = true;
                // The tracker is advanced in the same locked step that sets isSubPathComplete, so
                // the flag and the tracker change together.
                requestTracker.finishResponse();
            }
        }

        if (!isProcessing) {
            // finishSubPath runs outside the monitor, after the flag has been set, so any other
            // callback that locks this request returns early.
            finishSubPath(currentRequest, false);
        } else {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT, "finishResponse for request " + currentRequest
                        + ", as still processing");
            }
        }
    }

    /**
     * Ends every still-open request of the closing channel. A request that is still being
     * processed is only marked as fully encoded, so its own finishRequestProcessing ends the path.
     * The others are marked complete and finished here, and the tracker's finishResponse is not
     * called on this path.
     */
    public void ChannelClosed(TraceTag tag, Object channel) throws Exception {
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ",
                    Logger.Padding.INFO,
                    "Thread: "
                            + ThreadNameSanitizer
                                    .getCurrent());
        }

        NettyRequestTracker requestTracker = dynatraceRequestTrackerField.getFieldValueOrDefault(null, channel);
        if (requestTracker != null) {
            List<NettyRequestInfo> toBeFinished = new ArrayList<NettyRequestInfo>();
            List<NettyRequestInfo> channelRequests = requestTracker.getRequests();
            for (NettyRequestInfo currentRequest : channelRequests) {
                synchronized (currentRequest) {
                    // Requests whose sub-path was already ended are skipped.
                    if (currentRequest.isSubPathComplete) {
                        continue;
                    }
                    if (currentRequest.isRequestProcessing) {
                        currentRequest.isResponseFullyEncoded = true;
                    } else {
                        currentRequest.isSubPathComplete = true;
                        toBeFinished.add(currentRequest);
                    }
                }
            }
            // Requests are finished only after every monitor has been released, and each was
            // already marked complete while its monitor was held.
            for (NettyRequestInfo request : toBeFinished) {
                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebug("netty     ", Logger.Padding.INFO,
                            "Closing channel with active request " + request);
                }
                finishSubPath(request, false);
            }
        }
    }

    /**
     * Ends a sub-path from whatever thread the caller runs on, using the sub-path reference stored
     * at request entry rather than the current tag. It resumes the suspended method, exits it,
     * with an exception exit when isError is true, and ends the path, all with the no-auto-sensor
     * variants.
     */
    private static void finishSubPath(NettyRequestInfo request, boolean isError) {
        request.subPathRef.methodResumeNoAutoSensor(request.serialNo);
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Resumed method");
        }
        if (isError) {
            request.subPathRef.methodException(request.serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
        } else {
            request.subPathRef.methodExit(request.serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
        }
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Exited method");
        }

        request.subPathRef.endPathNoAutoSensors();
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Ended path");
        }
    }

    /**
     * Reads the chunk's payload size for debug output. It tries the public getContent accessor,
     * then content, then calls readableBytes on the result. It returns -1 when neither accessor
     * exists or when any step throws; the exception is logged at WARNING level.
     */
    private static int readableBytes(Object chunk) {
        // defensive cascade of reflective calls
        try {
            Method getContent = Reflection.findPublicMethod(chunk.getClass(), "getContent");
            if (getContent == null) {
                getContent = Reflection.findPublicMethod(chunk.getClass(), "content");
            }
            if (getContent == null) {
                return -1;
            }
            Object content = getContent.invoke(chunk);

            Method readableBytes = ReflectionFacade.getMethod(content.getClass(), "readableBytes");

            return ((Integer)readableBytes.invoke(content)).intValue();
        } catch (Exception e) {
            NettySensor.get().logException(Logger.LogLevel.WARNING, "Exception in readableBytes:", e);
        }

        return -1;
    }
    
    // marks that Elasticsearch classes are present
    public void ElasticsearchMainEnter() {
        // Once set, the flag stays true for all later requests handled by this sensor.
        isElasticsearch = true;
    }

    /**
     * Switches on the sync-link and header insertion that request entry otherwise performs only
     * when the proxy-mode option is set.
     */
    public void LinkerdMainEnter() {
        Logger.log(Logger.LogLevel.INFO, "netty     ", "Enabled proxy mode for Linkerd");
        isLinkerd = true;
    }
    
    /**
     * Static flag shared by all instances; only the first exception is logged at WARNING level
     * with its stack trace.
     */
    private static boolean isFirstException = true;
    public void ExceptionInInstrumentedCode(Throwable t) {
        if (isFirstException) { // log first exception always
            isFirstException = false;
            Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "netty     ", "Exception in code instrumented by netty sensor:", t);
        } else {
            // Later exceptions are logged, at DEBUG level, only while Netty debug logging is on.
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "netty     ", "Exception in code instrumented by netty sensor:", t);
            }
        }
    }

}
