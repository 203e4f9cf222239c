/*
 * Traces server-side HTTP/2 requests on Netty by hooking the frame listener callbacks (headers,
 * data, reset), the frame writer callbacks (response headers, response data) and channel-inactive.
 * On a request headers frame, it gets or creates a per-channel socket tracker stored in a field of
 * the channel context. It then checks tracing headers, the URI filter and the request method,
 * starts a subpath, registers a stream tracker under the stream id and fills a web-request
 * attachment. Listener exits suspend the stream's path and data-enter resumes it. Writer hooks
 * record response status, headers and completion flags, and the path is closed once the stream
 * tracker reports frame processing finished. Reset frames and channel-inactive force it closed.
 * Every hook other than headers-enter only looks up existing trackers, so a stream is traced only
 * if its headers-enter succeeded first.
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
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestIntrospectionUtil;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestSensorConfig;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.UemAttachmentUtils;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.util.CollectionUtils;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/*
 * This class implement the introspection for netty http2.
 */
public final class NettyH2Introspection {

    /**
     * Resolves, per context class, the field named here that holds the socket tracker. A null
     * result for a class means it lacks the field, and every lookup in this class then yields no
     * tracker.
     */
    private static final FieldClassValue<Object> dynatraceRequestTrackerField =
        new FieldClassValue<Object>("dynatraceHttp2RequestTracker");

    /**
     * @param instr tag
     * @param serialNo method enter serial number
     * @param methodHashId internal method id
     * @param ctx netty's channel context
     * @param streamId id of the stream associated with this headers
     * @param http2Headers netty's headers object
     */
    public IntrospectionResult Http2FrameListenerOnHeadersEnter(TraceTag instr, int serialNo, long methodHashId,
        Object ctx, int streamId, Object http2Headers) throws Exception {

        // The per-tag sensor state gates this enter by serial number; when it refuses, the hook is
        // off before any tracker is looked up or created.
        if (!NettySensor.getState(instr).enterFrameListenerOnHeaders(serialNo)) {
            return IntrospectionResult.OFF;
        }
        debuglogContextAndStream(ctx, streamId);

        // Only this hook may create the per-channel tracker; all other hooks use lookup-only, so
        // channels that never saw a handled request headers frame carry no tracker.
        NettyH2SocketTracker requestTracker = lookupOrCreateH2RequstTracker(ctx);

        if (requestTracker == null) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF("netty     ", Logger.Padding.ABORT, "no request tracker for %s",
                    Reflection.getObjectId(ctx));
            }
            return IntrospectionResult.OFF;
        }
        // A stream id that is already tracked is not started again, so a later headers call for
        // the same stream cannot create a second attachment or path.
        NettyH2StreamTracker currentRequest = requestTracker.lookUpTrackedStream(streamId);

        if (currentRequest != null) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF("netty     ", Logger.Padding.ABORT, "no tracked request - streamId %d", streamId);
            }
            return IntrospectionResult.OFF;
        }

        // The wrapper adapts the Netty headers and context to the request accessors used below,
        // such as URL, method, channel, headers and captured client info.
        NettyH2RequestWrapper wrapper =
            NettyH2RequestWrapper.create(http2Headers, ctx, UemConfigurationManager.instance().getUemConfiguration(),
                DebugFlags.debugNettyIntrospectionJava);

        DistributedTracingHeaders tracingHeaders = DistributedTracingHeaders.fromHttp2Request(NettySensor.get(),
            wrapper);
        if (tracingHeaders != null) {
            tracingHeaders.logHeaders(NettySensor.get());
        }
        // Without valid incoming tracing headers, a new trace may only begin here if the sensor is
        // configured as an entry point; otherwise the request is left untraced.
        if ((tracingHeaders == null || !tracingHeaders.isValid()) && !NettySensor.get().isEntryPoint()) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT, "Sensor is not allowed to start a root path");
            }
            return IntrospectionResult.OFF;
        }

        RequestURL requestURL = wrapper.getRequestURL();

        // A missing path aborts before any subpath is started, so no empty attachment is produced.
        if (requestURL.getPath() == null) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT, "Could not detect URI");
            }
            return IntrospectionResult.OFF;
        }
        String uri = requestURL.getPath();
        String queryString = requestURL.getQueryString();

        // The configured URI filter sees both path and query string; an excluded request returns
        // before the subpath or stream tracker is created.
        if (!NettySensor.get().getConfig().getURIFilter().isURIIncluded(uri, queryString,
            DebugFlags.debugNettyIntrospectionJava, "netty     ")) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF("netty     ", Logger.Padding.ABORT,
                    "Abort. request URI '%s' should not be tracked according to config", uri);
            }
            return IntrospectionResult.OFF;
        }
        Object channel = wrapper.getChannel();
        if (channel == null) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT, "Channel is null");
            }
            return IntrospectionResult.OFF;
        }

        String serverNameAndPort = wrapper.getServerNameAndPort();

        // The application id combines the detected application type with the server name and port,
        // and it is stored in the attachment below.
        String applicationId =
            NettyHttpIntrospectionUtil.getApplicationType(false, channel, null) + " on " + serverNameAndPort;

        String requestMethod = wrapper.getMethod();
        if (requestMethod == null) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT, "Could not detect request method");
            }
            return IntrospectionResult.OFF;
        }

        // The server id is computed once and reused both for starting the subpath and for the
        // optional UEM web-request attachment further down.
        int serverId =
            WebRequestIntrospectionUtil.determineServerId(NettySensor.get(), instr, tracingHeaders, wrapper, false);

        // An already running subpath on this thread is reused; only when none exists is one
        // started, and a failed start aborts without tracking the stream.
        if (!instr.isSubPathStarted()) {
            if (!WebRequestIntrospectionUtil.startSubPath(NettySensor.get(), instr, tracingHeaders, serialNo,
                serverId)) {
                return IntrospectionResult.OFF;
            }
        }

        // Registering the stream with the current subpath reference and this serial number lets
        // the later data, writer, reset and inactive hooks find this request through the stream id
        // alone.
        currentRequest = requestTracker.startTrackingRequest(streamId, instr.subPath.getSubPathRef(), serialNo);

        String forwardedFor = wrapper.getHeader("x-forwarded-for");
        if (DebugFlags.debugNettyIntrospectionJava && forwardedFor != null) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Captured X-Forwarded-For: " + forwardedFor);
        }

        String clientIp = wrapper.getCapturedInfo().getClientIP();
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Captured client IP: " + clientIp);
        }

        String referrer = wrapper.getHeader("referer");
        if (DebugFlags.debugNettyIntrospectionJava && referrer != null) {
            Logger.logDebug("netty     ", Logger.Padding.INFO, "Captured Referrer: " + referrer);
        }

        // One truncation limit from the agent config applies to every string and header value
        // written below.
        int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
        // fill WebRequestAttachment
        AttachmentBuilder attachment = instr.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_WEBREQUEST_ID);
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ", Logger.Padding.SUCCESS, "Created WebRequestAttachment");
        }

        // Fast access is enabled only around the batch of setters, and the finally block turns it
        // off even if a setter or header capture throws.
        attachment.enableFastAccess();
        try {
            attachment.setString(AttachmentConstants.WEBREQUEST_REQUEST_METHOD, requestMethod, stringLimit);
            attachment.setCachedString(AttachmentConstants.WEBREQUEST_URI, uri, stringLimit);
            attachment.setCachedString(AttachmentConstants.WEBREQUEST_QUERY_STRING, queryString, stringLimit);
            attachment.setCachedString(AttachmentConstants.WEBREQUEST_REQUESTED_HOSTNAME,
                wrapper.getCapturedInfo().getRequestedHostName(), stringLimit);
            attachment.setCachedString(AttachmentConstants.WEBREQUEST_APPLICATION_ID, applicationId, stringLimit);
            attachment.setCachedString(AttachmentConstants.WEBREQUEST_SERVERNAME, serverNameAndPort, stringLimit);
            attachment.setCachedString(AttachmentConstants.WEBREQUEST_CONTEXTROOT, wrapper.getContextPath(), stringLimit);
            attachment.setString(AttachmentConstants.WEBREQUEST_REMOTE_ADDRESS, wrapper.getRemoteAddr());

            if (forwardedFor != null) {
                attachment.setString(AttachmentConstants.WEBREQUEST_FORWARDED_FOR, forwardedFor);
            }

            attachment.setString(AttachmentConstants.WEBREQUEST_CLIENT_IP, clientIp, stringLimit);

            // A TreeMap keeps header names in natural string order. The referer entry is put
            // first, so a captured header under the same key replaces it through putAll.
            Map<String, Collection<Object>> requestHeaders = new TreeMap<>();
            if (referrer != null) {
                requestHeaders.put("referer", Collections.singletonList((Object) referrer));
            }

            WebRequestSensorConfig config = NettySensor.get().getConfig();

            // Configured request headers are captured only when header capturing is active;
            // otherwise only the referer, if present, is recorded.
            if (config.getRequestHeaderCapturingSettings().isActive()) {

                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebug("netty     ", Logger.Padding.INFO,
                        "Request headers to capture: " + config.getRequestHeaderCapturingSettings());
                }

                requestHeaders.putAll(CapturingUtil.captureHttpHeaders(NettySensor.get(),
                    config.getRequestHeaderCapturingSettings(), wrapper.getHeaderAccessor()));
            }

            // The header multimap is written only when at least one header was collected, so a
            // request without referer or captured headers adds no empty entry.
            if (CollectionUtils.isNotEmpty(requestHeaders)) {
                attachment.setMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_HEADERS, requestHeaders, stringLimit);
            }

            // Query string parameters are filtered by the parameter capturing settings inside the
            // capturing helper before they reach the attachment.
            Map<String, List<String>> parameters = wrapper.getQueryStringParameters().getParameters();
            if (CollectionUtils.isNotEmpty(parameters)) {
                CapturingUtil.captureRequestParameters(parameters, config.getParameterCapturingSettings(), attachment,
                    stringLimit);
            }
        } finally {
            attachment.disableFastAccess();
        }
        // The attachment is kept on the stream tracker so the writer hooks can later add response
        // status and response headers to the same node.
        currentRequest.setAttachment(attachment);

        // UEM attachments are added only when both the agent option and UEM capture are on, and
        // they reuse the server id and captured info computed above.
        if (AgentOptions.optionEnableNettyUemAttachmentsJava && UemSensor.get().isCapture()) {
            UemAttachmentUtils.createUemWebRequestAttachment(instr, serialNo, serverId, wrapper);
            UemAttachmentUtils.createApplicationAttachment(instr, serialNo, wrapper.getCapturedInfo(), wrapper);
        }

        // The method is entered last, after all aborts are past, so every early OFF return leaves
        // no entered method behind; the call then returns ON.
        instr.subPath.methodEnter(methodHashId, serialNo, CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
        return IntrospectionResult.ON;
    }

    /**
     * @param ctx netty's channel context
     * @param streamId id of the stream associated with this headers
     * @param endOfStream true if this header completes the stream processing
     */
    public void Http2FrameListenerOnHeadersExit(TraceTag instr, int serialNo, Object ctx, int streamId,
        boolean endOfStream) {

        // The matching leave check on the per-tag state gates the exit the same way the enter was
        // gated.
        if (!NettySensor.getState(instr).leaveFrameListenerOnHeaders(serialNo)) {
            return;
        }

        NettyH2StreamTracker currentRequest = lookupH2RequstTracker(ctx, streamId);
        if ((currentRequest == null) || (currentRequest.isEnded())) {
            // we can safely ignore this call for unknown or completed requests.
            return;
        }

        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebugF("netty     ", Logger.Padding.INFO, "mark onHeadersComplete request %s, endOfStream=%b",
                currentRequest, endOfStream);
        }
        // Suspending at the stream's artificial serial number detaches the request path from this
        // thread, so later frames for the stream can resume it possibly on another call. A failure
        // is only logged under debug.
        boolean suspended = instr.subPath.methodSuspend(currentRequest.getArtificialSerialNo(), CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
        if (!suspended && DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebug("netty     ",
                "Failed to suspend method Http2FrameListenerOnHeadersExit serialNo=" + serialNo + ", cr.sNo="
                    + currentRequest.getArtificialSerialNo());
        }
        // An end-of-stream headers frame means the request side is complete, which is one of the
        // conditions the stream tracker uses to decide the stream is finished.
        if (endOfStream) {
            currentRequest.setOnHeadersHandled(true);
        }

        // The path is closed here only if the response side has also completed; otherwise a writer
        // hook closes it later.
        if (currentRequest.isFrameProcessingFinished()) {
            currentRequest.closeArtificalPath();
        }
    }

    /**
     * @param ctx netty's channel context
     * @param streamId id of the stream associated with this data
     */
    public IntrospectionResult Http2FrameListenerOnDataEnter(TraceTag instr, int serialNo, Object ctx, int streamId) {

        if (!NettySensor.getState(instr).enterFrameListenerOnData(serialNo)) {
            return IntrospectionResult.OFF;
        }
        // Resuming is skipped when a subpath is already active on this thread, so an unrelated
        // running path is never replaced by the stream's path.
        if (instr.isSubPathStarted()) {
            return IntrospectionResult.OFF;
        }

        NettyH2StreamTracker currentRequest = lookupH2RequstTracker(ctx, streamId);
        if ((currentRequest == null) || (currentRequest.isEnded())) {
            // we can safely ignore this call for unknown or completed requests.
            return IntrospectionResult.OFF;
        }
        // The stored artificial path is resumed with its artificial serial number passed twice and
        // -1 as the last argument; a failed resume leaves the hook off.
        boolean hasResumedMethod =
            instr.subPath.methodResume(currentRequest.getArtificialPath(), currentRequest.getArtificialSerialNo(),
                currentRequest.getArtificialSerialNo(), -1L);
        if (!hasResumedMethod) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.INFO, "failed resuming method");
            }
            return IntrospectionResult.OFF;
        }
        return IntrospectionResult.ON;
    }

    /**
     * @param endOfStream true if this data complete the stream processing
     */
    public void Http2FrameListenerOnDataExit(TraceTag instr, int serialNo, Object ctx, int streamId,
        boolean endOfStream) {

        // Gated by the per-tag leave check, matching the enter gate of the data hook.
        if (!NettySensor.getState(instr).leaveFrameListenerOnData(serialNo)) {
            return;
        }

        NettyH2StreamTracker currentStream = lookupH2RequstTracker(ctx, streamId);
        if ((currentStream == null) || (currentStream.isEnded())) {
            // we can safely ignore this call for unknown or completed requests.
            return;
        }

        // Unlike the headers exit, a failed suspend here is always logged as a warning, not only
        // under debug.
        boolean suspended = instr.subPath.methodSuspend(currentStream.getArtificialSerialNo(), CorrelationInterface.THREAD_ALLOCATED_MEMORY_UNAVAILABLE);
        if (!suspended) {
            Logger.log(Logger.LogLevel.WARNING, "netty     ",
                "Failed to suspend method Http2FrameListenerOnDataExit stream.sNo="
                    + currentStream.getArtificialSerialNo());
        }

        // A data frame ending the stream completes the request side through the same flag used by
        // the headers exit.
        if (endOfStream) {
            currentStream.setOnHeadersHandled(true);
        }

        if (currentStream.isFrameProcessingFinished()) {
            currentStream.closeArtificalPath();
        }
    }

    /**
     * @param errorCode http2 error code
     */
    public void Http2FrameListenerOnRstStreamReadEnter(int serialNo, Object ctx, int streamId, long errorCode) {

        // Reset frames are not gated by per-tag state and do not check whether the stream already
        // ended; any tracked stream is force-closed.
        NettyH2StreamTracker currentStream = lookupH2RequstTracker(ctx, streamId);
        if (currentStream == null) {
            // we can safely ignore this call for unknown requests.
            return;
        }

        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebugF("netty     ", Logger.Padding.INFO,
                "finish processing request %s, serialNo=%d, errorCode=%d", currentStream, serialNo, errorCode);
        }
        // Force-closing ends the path regardless of the completion flags, since a reset stream
        // will not deliver its remaining frames.
        currentStream.forceCloseArtificalPath();

    }

    /**
     * Called after a response headers frame is written; it records status and headers on the
     * stream's attachment once, then updates completion flags.
     */
    public void Http2FrameWriterWriteHeadersExit(Object ctx, int streamId, Object http2Headers, boolean endOfStream) {
        debuglogContextAndStream(ctx, streamId);
        NettyH2StreamTracker currentStream = lookupH2RequstTracker(ctx, streamId);
        if (currentStream == null) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT, "Skip already currentstream is null");
            }
            return;
        }
        if (currentStream.isEnded()) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF("netty     ", Logger.Padding.ABORT, "Skip already completed request %s", currentStream);
            }
            return;
        }
        // Only the first response headers write per stream is captured; any later headers write on
        // the same stream is skipped by this flag.
        if (currentStream.isHeadersWritten()) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF("netty     ", Logger.Padding.ABORT, "Skip already marked as header written %s",
                    currentStream);
            }
            return;
        }
        // The status is read from the headers object and stored before the written flag is set
        // below.
        captureResponseStatus(http2Headers, currentStream);

        if (http2Headers != null) {
            NettyHttpIntrospectionUtil.captureResponseHeaders(currentStream.getAttachment(),
                new NettyH2RequestHeaderAccessor(http2Headers, NettySensor.get().getReflectiveInvoker()));
        } else {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.ABORT,
                    "skip response headers capturing, headers object is null");
            }
        }

        currentStream.setHeadersWritten(true);

        // End of stream on the headers frame means no response data frame will follow, so response
        // data is marked as written at once.
        if (endOfStream) {
            currentStream.setResponseDataWritten(true);
        }

        // This close succeeds only if the request side was already handled; otherwise the listener
        // exits close the path.
        if (currentStream.isFrameProcessingFinished()) {
            currentStream.closeArtificalPath();
        }
    }

    /**
     * @param endOfStream true if this data complete the stream processing
     */
    public void Http2DataWriterWriteDataExit(Object ctx, int streamId, boolean endOfStream) {
        // Intermediate data frames are ignored; only the write carrying end of stream marks the
        // response body complete.
        if (!endOfStream) {
            // skip as we are only interested in completed data
            if (DebugFlags.debugNettyIntrospectionVerboseJava) {
                Logger.logDebugF("netty     ", Logger.Padding.ABORT, "endOfStream == false, streamId=%d", streamId);
            }
            return;
        }
        debuglogContextAndStream(ctx, streamId);

        NettyH2StreamTracker currentStream = lookupH2RequstTracker(ctx, streamId);
        if ((currentStream == null) || (currentStream.isEnded())) {
            // we can safely ignore this call for unknown or completed requests.
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF("netty     ", Logger.Padding.ABORT, "tracked stream %d not found, stream=%s", streamId,
                    currentStream);
            }
            return;
        }
        // The flag is set before the finished check so that a stream whose headers were already
        // written and whose request side is handled closes right here.
        currentStream.setResponseDataWritten(true);
        if (currentStream.isFrameProcessingFinished()) {
            currentStream.closeArtificalPath();
        } else {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF("netty     ", Logger.Padding.INFO,
                    "frameProcessing not finished headersWritten=%b, responseDataWritten=%b, onHeadersHandled=%b",
                    currentStream.isHeadersWritten(), currentStream.isResponseDataWritten(),
                    currentStream.isOnHeadersHandled());
            }
        }
    }

    /**
     * When the channel goes inactive, no more frames arrive, so every stream still open on its
     * tracker must be closed here or its path would stay open.
     */
    public void Http2ChannelHandlerFireChannelInactiveEnter(Object ctx) {

        // close all streams of this channel that are still active
        NettyH2SocketTracker requestTracker = internalLookupH2RequstTracker(ctx, false);
        if (requestTracker == null) {
            return;
        }

        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebugF("netty     ", Logger.Padding.INFO, "number of tracked requests %d", requestTracker.size());
        }

        // Streams that already ended are skipped; every other tracked stream is force-closed
        // regardless of its flags.
        List<NettyH2StreamTracker> trackedStreams = requestTracker.getTrackedStreams();
        for (NettyH2StreamTracker request : trackedStreams) {
            if (request.isEnded()) {
                continue;
            }
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebug("netty     ", Logger.Padding.INFO, "Closing channel with active stream " + request);
            }
            request.forceCloseArtificalPath();
        }
    }

    /**
     * Lookup-only variant: returns null when the channel has no tracker or the stream id is not
     * tracked, without creating anything.
     */
    private NettyH2StreamTracker lookupH2RequstTracker(Object ctx, int streamId) {
        NettyH2SocketTracker socketTracker = internalLookupH2RequstTracker(ctx, false);
        if (socketTracker != null) {
            return socketTracker.lookUpTrackedStream(streamId);
        }
        return null;
    }

    /**
     * The creating variant, used only by the headers-enter hook.
     */
    private NettyH2SocketTracker lookupOrCreateH2RequstTracker(Object ctx) {
        return internalLookupH2RequstTracker(ctx, true);
    }

    /**
     * Returns null when the context class lacks the field, when the field is empty and creation is
     * off, when it holds an object of another type, or when reflective access throws. For example,
     * an empty field with createIfMissing true yields a new tracker stored in the field.
     */
    private NettyH2SocketTracker internalLookupH2RequstTracker(Object ctx, boolean createIfMissing) {
        // The field is resolved from the runtime class of the context, so the caller must pass a
        // non-null context.
        Field dynatraceRequestTrackerField = NettyH2Introspection.dynatraceRequestTrackerField.get(ctx.getClass());
        try {
            if (dynatraceRequestTrackerField == null) {
                if (DebugFlags.debugNettyIntrospectionJava) {
                    Logger.logDebug("netty     ", Logger.Padding.ABORT, "ctx has no request tracker field");
                }
                return null;
            }
            NettyH2SocketTracker requestTracker = null;
            Object value = dynatraceRequestTrackerField.get(ctx);
            if (value == null) {
                if (createIfMissing) {
                    requestTracker = createRequestTracker(dynatraceRequestTrackerField, ctx);
                }
            } else {
                // A foreign object in the field is neither used nor overwritten; the lookup then
                // reports no tracker.
                if (value instanceof NettyH2SocketTracker) {
                    requestTracker = (NettyH2SocketTracker)value;
                } else {
                    if (DebugFlags.debugNettyIntrospectionJava) {
                        Logger.logDebug("netty     ", Logger.Padding.ABORT,
                            "requestTracker obj is " + Reflection.getObjectId(value));
                    }
                }
            }
            return requestTracker;
        } catch (IllegalArgumentException e) {
            NettySensor.get().logException(Logger.LogLevel.WARNING,
                "Caught exception in Netty#lookupH2RequstTracker", e);
        } catch (IllegalAccessException e) {
            NettySensor.get().logException(Logger.LogLevel.WARNING,
                "Caught exception in Netty#lookupH2RequstTracker", e);
        }
        // Reached only after one of the two reflective exceptions was logged as a warning.
        return null;
    }

    /**
     * @throws IllegalAccessException if the field cannot be written
     */
    private NettyH2SocketTracker createRequestTracker(Field dynatraceRequestTracker, Object ctx)
            throws IllegalAccessException {
        NettyH2SocketTracker requestTracker;
        requestTracker = new NettyH2SocketTracker();
        // Storing the tracker in the context field makes later lookups on the same context return
        // this same instance for all its streams.
        dynatraceRequestTracker.set(ctx, requestTracker);
        return requestTracker;
    }

    private void debuglogContextAndStream(Object ctx, int streamId) {
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebugF("netty     ", Logger.Padding.INFO, "ctx=%s, streamId=%d", ctx, streamId);
        }
    }

    private String convertToString(CharSequence squence) {
        if (squence != null) {
            return squence.toString();
        }
        return "";
    }

    /**
     * Response status is taken from the headers' public status method as a character sequence and
     * parsed as a decimal int. For example, "404" is stored as 404, while a null or non-numeric
     * value leaves the status unset. Nothing is read when the stream has no attachment.
     */
    private void captureResponseStatus(Object http2Headers, NettyH2StreamTracker currentStream) {
        AttachmentBuilder attachment = currentStream.getAttachment();
        if (attachment != null) {
            ReflectiveInvoker reflectiveInvoker = NettySensor.get().getReflectiveInvoker();
            CharSequence statusObj =
                reflectiveInvoker.publicOnly().getMethod(CharSequence.class, http2Headers, "status")
                        .invoke();
            if (statusObj != null) {
                try {
                    Integer status = Integer.parseInt(statusObj.toString());
                    attachment.setInt(AttachmentConstants.WEBREQUEST_RESPONSE_STATUS, status);
                } catch (NumberFormatException nfe) {
                    if (DebugFlags.debugKafkaIntrospectionJava) {
                        Logger.logDebug("kafka     ",
                            "NumberFormatException in netty introspection " + nfe.getMessage());
                    }
                }
            }
        }
    }

}
