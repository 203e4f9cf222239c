/*
 * Traces outgoing requests of the Apache asynchronous HTTP client, with separate hooks for client
 * versions 4.0 and 4.1 that feed shared helpers. A prepare-enter hook decides whether the request
 * is traced, using the URI filter and the current sub-path. The insert-link hook then creates an
 * ApacheAsyncHttpApiCall, starts it and stores it in MAP keyed by the exchange's handler object.
 * Later hooks look that call up by the same handler to add tracing headers, capture request
 * headers and record the status code and response headers. The call is removed from MAP and ended
 * on the final response, or ended with the exception on failure. Exchange-handler hooks also bind
 * the found call to the per-tag HttpSensorState for the completion and failure callbacks that
 * follow.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.ReflectionHeaderSetter;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.WeakIdentityHashMap;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Hook methods are instance methods, but all per-exchange data lives in the static MAP, so every
 * instance sees the same in-flight calls.
 */
public final class ApacheAsyncHttpIntrospection {

    /**
     * Its get() result is passed to each new ApacheAsyncHttpApiCall that doInsertLink creates.
     */
    final public static LazyMethodHash ASYNC_METHODHASH = new LazyMethodHash("Apache HTTP client", "Outgoing web request");
    /**
     * Holds in-flight calls from doInsertLink until final completion or failure removes them. The
     * key is the 4.1 ExchangeHandler or the 4.0 response consumer. Every read, put and remove
     * holds this map's monitor.
     */
    final private static WeakIdentityHashMap<Object, ApacheAsyncHttpApiCall> MAP = new WeakIdentityHashMap<Object, ApacheAsyncHttpApiCall>();

    /* HTTP Client 4.0 Hooks */

    public IntrospectionResult ClientExecPrepareEnter40(TraceTag tag, int serialNo, /*ClientExchangeHandlerImpl*/ Object state, /*HttpHost*/ Object httpHost, /*Object*/ Object request) {
        // The supplier builds the URI only when the filter asks for it, so requests rejected
        // earlier pay no reflection cost. OFF stops tracing of this request here.
        if (!ApacheHttpIntrospectionCommon.isRequestURIIncluded(new ApacheAsyncRequestURISupplier(httpHost, request))) {
            return IntrospectionResult.OFF;
        }

        // With no sub-path on this tag, the request is either skipped because of the option or
        // becomes the start of a new sub-path under serialNo. A failed start is also treated as
        // OFF.
        if (!tag.isSubPathStarted()) {
            if (AgentOptions.optionDisableAsyncHttpPurePathEntryPointsJava) {
                if (DebugFlags.debugHttpTaggingJava) {
                    Logger.logDebugF("httpclient", Logger.Padding.ABORT, "Skip: !tag.isSubPathStarted()");
                }
                return IntrospectionResult.OFF;
            } else {
                if (!tag.startSubPath(HttpSensor.get(), serialNo)) {
                    return IntrospectionResult.OFF;
                }
            }
        }

        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebugF("httpclient", Logger.Padding.INFO, "state " + Reflection.getObjectId(state));
        }
        // Reaching here means the URI passed the filter and a sub-path is active for the tag.
        return IntrospectionResult.ON;
    }

    public void ClientExecPrepareInsertLink40(TraceTag tag, /*ClientExchangeHandlerImpl*/ Object state, /*HttpHost*/ Object httpHost, /*Object*/ Object request) {
        // try to find the response-consumer
        final Object handler = Reflection.getPropertyValue(state, "getResponseConsumer");
        doInsertLink(tag, httpHost, request, handler);
    }

    public void ClientExecPrepareExit40(long sensors,
            Object tagO,
            /*ClientExchangeHandlerImpl*/ Object state,
            /*HttpHost*/ Object httpHost,
            /*Object*/ Object request) {
        // A null state gives a null handler, so the shared exit code looks up MAP with null.
        final Object handler = (state == null) ? null : Reflection.getPropertyValue(state, "getResponseConsumer");
        ApacheAsyncHttpIntrospectionWrapper.ClientExecPrepareExitCommon(sensors, tagO, httpHost, request, handler);
    }

    /**
     * In 4.0, headers are added in this separate hook when the current request is prepared.
     * Passing null as the existing call makes doTagHttpHeader find the call through MAP by the
     * consumer.
     */
    public void ClientExecPrepareRequestEnter40(/*ClientExchangeHandlerImpl*/ Object state) throws Exception {
        final Object request = Reflection.getPropertyValue(state, "getCurrentRequest");
        final Object handler = Reflection.getPropertyValue(state, "getResponseConsumer");
        doTagHttpHeader(request, handler, null);
    }

    public void ClientExecResponseReceivedEnter40(/*ClientExchangeHandlerImpl*/ Object state, /*Object*/ Object response) {
        final Object handler = (state == null) ? null : Reflection.getPropertyValue(state, "getResponseConsumer");
        ClientExecResponseReceivedEnterCommon(response, handler);
    }
    
    public void ClientExecResponseCompletedEnter40(/*ClientExchangeHandlerImpl*/ Object state) {
        final Object handler = (state == null) ? null : Reflection.getPropertyValue(state, "getResponseConsumer");
        // A null state counts as a final response so the call can still be ended. Otherwise a
        // response is final only when the state reports a final response; earlier responses leave
        // the entry in MAP.
        final boolean isFinalResponse = (state == null) ? true : (Reflection.getPropertyValue(state, "getFinalResponse") != null);
        ClientExecResponseCompletedEnterCommon(handler, isFinalResponse);
    }

    public void ClientExchangeHandlerFailedEnter40(/*DefaultClientExchangeHandlerImpl*/ Object outerHandler, /*Exception*/ Exception exception) {
        // The consumer is read from the outer handler's responseConsumer field rather than through
        // a getter, and is used as the MAP key for removal.
        final Object handler = Reflection.getFieldValue(outerHandler, "responseConsumer");
        clientExchangeHandlerFailedEnterCommon(handler, exception);
    }
 
    /* HTTP Client 4.1 Hooks */

    public IntrospectionResult ClientExecPrepareEnter41(long sensors,
            TraceTag tag,
            int serialNo,
            /*HttpHost*/ Object httpHost,
            /*Object*/ Object request,
            /*ExchangeHandler<Object>*/ Object handler) {
        // Same decision as ClientExecPrepareEnter40, without the state debug output.
        if (!ApacheHttpIntrospectionCommon.isRequestURIIncluded(new ApacheAsyncRequestURISupplier(httpHost, request))) {
            return IntrospectionResult.OFF;            
        }
        
        if (!tag.isSubPathStarted()) {
            if (AgentOptions.optionDisableAsyncHttpPurePathEntryPointsJava) {
                if (DebugFlags.debugHttpTaggingJava) {
        		    Logger.logDebugF("httpclient", Logger.Padding.ABORT, "Skip: !tag.isSubPathStarted()");
        		}
                return IntrospectionResult.OFF;
            } else {
        		if (!tag.startSubPath(HttpSensor.get(), serialNo)) {
                    return IntrospectionResult.OFF;
                }
        	}
        }

        return IntrospectionResult.ON;
    }

    /**
     * In 4.1, linking and tagging happen in one hook, and the new call is handed straight to
     * doTagHttpHeader without a map lookup. Null arguments or an unparsable URL give null, and
     * then no headers are set.
     */
    public void ClientExecPrepareInsertLink41(TraceTag tag, /*HttpHost*/ Object httpHost, /*Object*/ Object request, /*ExchangeHandler<Object>*/ Object handler) throws Exception {
        final ApacheAsyncHttpApiCall asyncCall =
            doInsertLink(tag, httpHost, request, handler);
        if (asyncCall == null) {
            return;
        }
        doTagHttpHeader(request, handler, asyncCall);
    }
    
    public void ClientExecPrepareExit41(long sensors,
            Object tagO,
            /*HttpHost*/ Object httpHost,
            /*Object*/ Object request,
            /*ExchangeHandler<Object>*/ Object handler) {
        // The handler here is the 4.1 ExchangeHandler, which is the same key doInsertLink used for
        // this version.
        ApacheAsyncHttpIntrospectionWrapper.ClientExecPrepareExitCommon(sensors, tagO, httpHost, request, handler);
    }

    public void ClientExecResponseReceivedEnter41(/*Object*/ Object response, /*ExchangeHandler<Object>*/ Object handler) {
        ClientExecResponseReceivedEnterCommon(response, handler);
    }
    
    public void ClientExecResponseCompletedEnter41(/*HttpProcessorState*/ Object state, /*ExchangeHandler<Object>*/ Object handler) {
        // Unlike the 4.0 variant, a null state is not guarded here. A missing final response means
        // the exchange is not yet done.
        final boolean isFinalResponse = (Reflection.getPropertyValue(state, "getFinalResponse") != null);
        ClientExecResponseCompletedEnterCommon(handler, isFinalResponse);
    }

    public void ClientExchangeHandlerFailedEnter41(/*DefaultClientExchangeHandler<Object>*/ Object handler, /*Exception*/ Exception exception) {
        clientExchangeHandlerFailedEnterCommon(handler, exception);
    }

    /*
     * Non Version Specific Hooks
     */

    // DefaultClientExchangeHandler.responseCompleted(HttpResponse)
    public void ClientExchangeHandlerResponseCompletedEnter(/*PlainTraceTag*/ TraceTag tag,
            /*DefaultClientExchangeHandler<Object>*/ Object handler) {
        // Binds the call for this handler to the tag's sensor state for the duration of the
        // response-completed callback.
        findAsyncApiCallForHandler(tag, handler);
    }

    public void ClientExchangeHandlerResponseCompletedExit(/*PlainTraceTag*/ TraceTag tag) {
        // drop the reference found on enter once the response is completed
        final HttpSensorState state = HttpSensor.getState(tag);
        // Clearing the binding stops a later exchange on the same tag from seeing this call.
        state.asyncApiCall = null;
    }

    public void FutureCallbackCompletedEnter(TraceTag tag, int serialNo) {
        // The completed and failed callbacks, and the three response-consumer hooks below, all
        // start the async call's sub-path through the shared helper with this tag and serial
        // number.
        ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
    }
    
    public void FutureCallbackFailedEnter(TraceTag tag, int serialNo) {
        ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
    }

    // DefaultClientExchangeHandlerImpl.responseReceived(HttpResponse)
    // DefaultClientExchangeHandler.responseReceived(HttpResponse)
    public void ClientExchangeHandlerResponseReceivedEnter(/*PlainTraceTag*/ TraceTag tag, /*DefaultClientExchangeHandler*/ Object handler) {
        findAsyncApiCallForHandler(tag, handler);
    }

    /* ResponseConsumer hooks */
    
    public void ResponseConsumerResponseReceivedEnter(TraceTag tag, int serialNo) {
        ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
    }
    
    public void ResponseConsumerResponseCompletedEnter(TraceTag tag, int serialNo) {
        ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
    }
    
    public void ResponseConsumerFailedEnter(TraceTag tag, int serialNo) {
        ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
    }
    
    /*
     * Internals
     */

    private static String getURIForAsyncRequest(Object httpHost, Object request) {
        // The request line is fetched reflectively, and getURI combines it with the host to build
        // the full URI string.
        final Object requestLine = HttpSensor.get().getReflectiveInvoker().invokeGetter(Object.class, request, "getRequestLine");
        return ApacheHttpIntrospection.getURI(httpHost, requestLine);
    }
    
    /**
     * Wraps host and request so the URI is computed only when get() is called.
     */
    private static class ApacheAsyncRequestURISupplier implements ApacheHttpIntrospectionCommon.RequestURISupplier {
    	final private Object httpHost;
    	final private Object request;
    	
    	public ApacheAsyncRequestURISupplier(Object httpHost, Object request) {
    		this.httpHost = httpHost;
    		this.request = request;
    	}
    	
		@Override
		public String get() {
			return getURIForAsyncRequest(httpHost, request);
		}
    	
    }

    /*
     * Common Helper Methods Split By Responsibilities
     */
    
    public void ClientExecPrepareExitCommon(/*HttpHost*/ Object httpHost,
            /*Object*/ Object request,
            /*ExchangeHandler<Object>|ClientExchangeHandlerImpl*/ Object handler) {
        // Shared by both versions through the wrapper. It copies request headers into the call's
        // attachment after the request is prepared, but only for handlers that have a call in MAP.
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Request: " + Reflection.getObjectId(request));
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
        }

        ApacheAsyncHttpApiCall asyncCall;
        synchronized (MAP) {
            asyncCall = MAP.get(handler);
        }
        if (asyncCall == null) {
            return;
        }

        ApacheHttpIntrospectionCommon.captureRequestHeaders(HttpSensor.get().getConfig(), asyncCall.getAttachment(), request, "getAllHeaders", "getHeaders");
    }
    
    private static ApacheAsyncHttpApiCall doInsertLink(TraceTag tag, /*HttpHost*/ Object httpHost, /*Object*/ Object request, /*ExchangeHandler<Object>|ClientExchangeHandlerImpl*/ Object handler) {
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Request: " + Reflection.getObjectId(request));
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
        }

        // Without a request there is nothing to describe, and without a handler no later hook
        // could find the call, so both cases are warned about with throttling and skipped.
        if ((request == null) || (handler == null)) {
            HttpSensor.get().logThrottledWarning("request or handler is null");
            return null;
        }

        // - Create URL
        // - Get method
        // - Create ApiCall for PurePath
        // - Build ATT_HTTP_REQUEST dataContainer
        // - Start sub-path
        // - Add ATT_HTTP_REQUEST to dataContainer
        // - Store sub-path and dataContainer in map

        final String strURI = getURIForAsyncRequest(httpHost, request);
        final URL url;
        try {
            // java.net.URL rejects strings it cannot parse, for example one with no protocol. Such
            // a request gets no call at all.
            url = new URL(strURI);
        } catch (MalformedURLException e) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !URI is not parsable: " + strURI);
            }
            return null;
        }

        final String httpRequestMethod =
            HttpSensor.get().getReflectiveInvoker().invokeGetter(String.class, request, "getMethod");
        // The call is created before prepare is checked. If prepare fails, it is still returned,
        // but it is never started or stored.
        final ApacheAsyncHttpApiCall asyncCall  =
            new ApacheAsyncHttpApiCall(HttpSensor.get(), ASYNC_METHODHASH.get(), 4);
        // The attachment carries the synthetic path, serial number, method and URL. It is set
        // before start so the started call already holds it.
        if (asyncCall.prepare(tag)) {
            final AttachmentBuilder attachment =
                HttpSensorState.createAttachment(asyncCall.getSyntheticPath(), asyncCall.getSerialNo(), httpRequestMethod, url);
            asyncCall.setAttachment(attachment);
            asyncCall.start();
    
            // The call is stored only after start, so a lookup never finds an unstarted call. A
            // second insert for the same handler replaces the earlier entry.
            synchronized (MAP) {
                MAP.put(handler, asyncCall);
            }
        }
        
        return asyncCall;
    }

    private static void doTagHttpHeader(/*Object*/ Object request, /*ExchangeHandler<Object>|ClientExchangeHandlerImpl*/ Object handler, ApacheAsyncHttpApiCall existingAsyncCall) throws Exception {
        // Add the tracing headers to the request via its setHeader(String, String) method
        final Method requestSetHeader =
            Reflection.findMethod(request.getClass(), "setHeader", String.class, String.class);
        if (requestSetHeader == null) {
            HttpSensor.get().logThrottledWarning("  - ApacheAsyncHttpInstrospection.doTagHttpHeader: '%s' has no method 'setHeader(String, String)'", request.getClass().getName());
            return;
        }

        // 4.1 passes the call it has just created, while 4.0 passes null and relies on the entry
        // that doInsertLink stored for the consumer.
        ApacheAsyncHttpApiCall asyncCall = existingAsyncCall;
        if (asyncCall == null) {
            synchronized (MAP) {
                asyncCall = MAP.get(handler);
            }
        }

        if (asyncCall == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF("httpclient", Logger.Padding.ABORT, "ApacheAsyncHttpInstrospection.doTagHttpHeader: No AsyncCall for handler %s", Reflection.getObjectId(handler));
            }
            return;
        }

        // A null link means nothing is written. The header accessor lets the setter read the
        // request's existing headers while adding its own.
        final DistributedTracingHeaders serializedLink = asyncCall.getSerializedLinkToServer();
        if (serializedLink != null) {
            serializedLink.setHttpHeaders(HttpSensor.get(), 
            		new ReflectionHeaderSetter(request, requestSetHeader), 
            		new ApacheHttpHeaderAccessor(request, "getAllHeaders", "getHeaders"));
        }
    }

    private static void ClientExecResponseReceivedEnterCommon(/*Object*/ Object response, /*ExchangeHandler<Object>|ClientExchangeHandlerImpl*/ Object handler) {
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Response: " + Reflection.getObjectId(response));
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
        }

        ApacheAsyncHttpApiCall asyncApi;
        synchronized (MAP) {
            asyncApi = MAP.get(handler);
        }
        if (asyncApi != null) {
            // A null response records nothing, and the call stays in MAP for the completion or
            // failure hooks.
            if (response != null) {
                // ATT_HTTP_RESPONSE
                try {
                    final Object statusLine = Reflection.getPropertyValue(response, "getStatusLine");
                    if (statusLine != null) {
                        final Object statusCode =
                            Reflection.getPropertyValue(statusLine, "getStatusCode");
                        if (statusCode != null) {
                            // The reflective getter returns the int status code boxed, which is
                            // why it is cast to Integer. The value is only stored on the call here
                            // and written to the attachment at completion.
                            asyncApi.setResponseCode((Integer)statusCode);
                        }
                    }

                    final ApacheHttpHeaderAccessor responseHeaderAccessor = new ApacheHttpHeaderAccessor(response, "getAllHeaders", "getHeaders");
                    asyncApi.setResponseHeaders(ApacheHttpIntrospectionCommon.captureResponseHeaders(HttpSensor.get().getConfig(), responseHeaderAccessor));
                    // Response-tagging headers are captured only when the sensor enables response
                    // tagging, and the same check is repeated when they are written out.
                    if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
                    	asyncApi.setResponseTaggingHeaders(ResponseTaggingHeaders.captureResponseTaggingHeaders(responseHeaderAccessor));
                    }

                } catch (Exception e) {
                    if (DebugFlags.debugHttpTaggingJava) {
                        Logger.logException(Logger.LogLevel.DEBUG, "httpclient", "CompletionHandlerStatusReceived", e);
                    }
                }
            }
        } else {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF("httpclient", Logger.Padding.ABORT, "ApacheAsyncHttpInstrospection.ClientExecResponseReceivedEnterCommon: No AsyncCall for handler %s", Reflection.getObjectId(handler));
            }
        }
    }
    
    private static void ClientExecResponseCompletedEnterCommon(/*ExchangeHandler<Object>|ClientExchangeHandlerImpl*/ Object handler, final boolean isFinalResponse) {
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
            Logger.logDebug("httpclient", Logger.Padding.INFO, "isFinalResponse: " + isFinalResponse);
        }

        // Only the final response removes the entry. Because the entry is removed, a second
        // completion for the same handler finds nothing and cannot end the call twice.
        if (isFinalResponse) {
            ApacheAsyncHttpApiCall asyncApi;
            synchronized (MAP) {
                asyncApi = MAP.remove(handler);
            }
            if (asyncApi != null) {
                // Values stored during ResponseReceived are copied into the attachment before end.
                // For example, a 404 seen on receipt is written here as the response code.
                if (asyncApi.getResponseCode() != null) {
                    HttpSensorState.setResponseCode(asyncApi.getAttachment(), asyncApi.getResponseCode().intValue());
                }
                if (asyncApi.getResponseHeaders() != null) {
                    HttpSensorState.setResponseHeader(asyncApi.getAttachment(), asyncApi.getResponseHeaders());
                }
                if ((asyncApi.getResponseTaggingHeaders() != null) && ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
                	ResponseTaggingHeaders.setResponseTaggingHeaders(asyncApi.getSyntheticPath(), HttpSensor.get(), asyncApi.getResponseTaggingHeaders());
                }
                // end() runs only for a call that was actually removed from MAP.
                asyncApi.end();
            }
        }
    }

    private static void clientExchangeHandlerFailedEnterCommon(/*ExchangeHandler<Object>|ClientExchangeHandlerImpl*/ Object handler, /*Exception*/ Exception exception) {
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Exception: " + Reflection.getObjectId(exception));
        }

        ApacheAsyncHttpApiCall asyncApi;
        synchronized (MAP) {
            // Failure removes the entry even without a final response. Any status code or headers
            // received before the failure are still copied, and the call is closed through
            // exception() instead of end().
            asyncApi = MAP.remove(handler);
        }
        if (asyncApi != null) {
            if (asyncApi.getResponseCode() != null) {
                HttpSensorState.setResponseCode(asyncApi.getAttachment(), asyncApi.getResponseCode().intValue());
            }
            if (asyncApi.getResponseHeaders() != null) {
                HttpSensorState.setResponseHeader(asyncApi.getAttachment(), asyncApi.getResponseHeaders());
            }
            if ((asyncApi.getResponseTaggingHeaders() != null) && ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
            	ResponseTaggingHeaders.setResponseTaggingHeaders(asyncApi.getSyntheticPath(), HttpSensor.get(), asyncApi.getResponseTaggingHeaders());
            }
            asyncApi.exception(exception);
        }
    }

    private void findAsyncApiCallForHandler(TraceTag tag, Object handler) {
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "Handler: " + Reflection.getObjectId(handler));
        }
        final HttpSensorState state = HttpSensor.getState(tag);
        // A call still bound from an earlier exchange is dropped before the lookup, so only the
        // call of this handler is bound; the binding is cleared again in
        // ClientExchangeHandlerResponseCompletedExit.
        if (state.asyncApiCall != null) {
            // an async call is already bound to this thread's state
            state.asyncApiCall = null;
        }

        // The lookup first tries the handler itself, which matches the 4.1 key.
        ApacheAsyncHttpApiCall asyncApiCall;
        synchronized (MAP) {
            asyncApiCall = MAP.get(handler);
        }

        // A 4.0 handler is not itself a key, because doInsertLink stored the call under its
        // response consumer. Reading that field gives the 4.0 key.
        if (asyncApiCall == null) {
            // no binding for the handler itself, try its response consumer instead
            final Object responseConsumer =
                Reflection.getFieldValue(handler, "responseConsumer");
            synchronized (MAP) {
                asyncApiCall = MAP.get(responseConsumer);
            }
        }

        if (asyncApiCall != null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.SUCCESS, "Found ApacheAsyncHttpApiCall for handler");
            }
            // The binding stays on the tag's state until
            // ClientExchangeHandlerResponseCompletedExit clears it or a later lookup replaces it.
            state.asyncApiCall = asyncApiCall;
        }
    }

}
