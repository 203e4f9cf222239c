package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Links;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.ReflectionHeaderSetter;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Apache Http v5.x
 */
public class ApacheAsyncHttp5xIntrospection {
    
    // ------------------------------------------------------------------------------------------------
    // holds the local async link handle and the async call of a request
    // ------------------------------------------------------------------------------------------------
    private static class DynatraceTraceContext {
    	/**
    	 * Handle returned by insertLocalAsyncLink; prepareAndStartAsyncApiCall passes it to
    	 * prepare so the async call is tied to that link.
    	 */
    	private final long localAsyncLinkHandle;
    	/**
    	 * Stays null until prepareAndStartAsyncApiCall succeeds, so every reader through
    	 * getAsyncCall or the future field must handle null.
    	 */
    	private ApacheAsyncHttpApiCall asyncHttpApiCall;

    	public DynatraceTraceContext(long localAsyncLinkHandle) {
			this.localAsyncLinkHandle = localAsyncLinkHandle;
    	}

		public long getLocalAsyncLinkHandle() {
			return localAsyncLinkHandle;
		}

		public void setAsyncHttpApiCall(ApacheAsyncHttpApiCall asyncHttpApiCall) {
			this.asyncHttpApiCall = asyncHttpApiCall;
		}

		public ApacheAsyncHttpApiCall getAsyncHttpApiCall() {
			return asyncHttpApiCall;
		}
    }

    /**
     * Does the following:
     * - Store the 'future' state for later use, associated with the tag for the current thread.
     * - Store the 'future' as attribute of the client context, if a context is given.
    */
	public void CloseableHttpAsyncClientDoExecute(TraceTag tag, Object future, Object clientContext) {
		// Kept in the tag's state so RequestChannelSendRequestInsertLink, when it runs with the
		// same tag, can give the future the trace context.
		HttpSensor.getState(tag).future = future;
		if (clientContext != null) {
			// Also stored on the client context as a fallback for when InsertLink finds no future
			// in its tag state.
			setContextAttribute(clientContext, DYNATRACE_FUTURE, future);
		}
	}

	public void CloseableHttpAsyncClientDoExecuteExit(TraceTag tag) {
		// Cleared on exit so a later request seen through the same state does not pick up this
		// request's future.
		HttpSensor.getState(tag).future = null;
	}

    public IntrospectionResult RequestChannelSendRequestEnter(TraceTag tag, int serialNo, Object httpRequest) {

    	// Wrapped in a supplier, so the URI is read through getUri only if the common check calls
    	// get.
    	boolean isRequestURIIncluded = ApacheHttpIntrospectionCommon.isRequestURIIncluded(new ApacheHttpIntrospectionCommon.RequestURISupplier() {
    		@Override
            public String get() {
    			return getURIForAsyncRequest(httpRequest).toString();
    		}
		});

		// OFF reports that this request is not instrumented at all.
		if (!isRequestURIIncluded) {
			return IntrospectionResult.OFF;
		}

        // If we already have a subpath, we don't do anything in this specific method
        // ...but if we don't have it, and we are forbidden to create it, the current method will do nothing.
        if (!tag.isSubPathStarted()) { // no active mini path, check if we can create a new one
            // With no active subpath, one may be started only when async HTTP entry points are not
            // disabled, and only if startSubPath succeeds for this serial number.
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

        // Reached only when a subpath is active, either one that existed already or one started
        // just above.
        return IntrospectionResult.ON;
    }

	public void RequestChannelSendRequestInsertLink(TraceTag tag, final Object httpContext) {

		// NUM_ALLOWED_LOCAL_PATHS (0) is passed unchanged; the returned handle ends up in the
		// trace context.
		long localAsyncLinkHandle = tag.insertLocalAsyncLink(HttpSensor.get().getSensorId(), NUM_ALLOWED_LOCAL_PATHS);

		// Without a link, no trace context is stored, so PrepareAndStartAsyncCall later finds none
		// and returns early.
		if (localAsyncLinkHandle == Links.NO_LINK) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", Logger.Padding.ABORT, "Failed to insert async link to artificial subpath");
			}
			return;
		}

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug("httpclient", Logger.Padding.SUCCESS, "Inserted async link to artificial subpath");
		}

		// The future from the tag state wins; the context attribute set in
		// CloseableHttpAsyncClientDoExecute is only the fallback.
		Object future = HttpSensor.getState(tag).future;
		if (future == null) { // fall back to the future stored as context attribute
			future =  getContextAttribute(httpContext, DYNATRACE_FUTURE);
		}
		
		// Called even when future is null; the context attribute is then the only place the trace
		// context lives.
		addDynatraceTraceContext(httpContext, future, localAsyncLinkHandle);

	}

	public void RequestChannelSendRequestPrepareAndStartAsyncCall(TraceTag tag, Object httpRequest,
			final Object httpContext) throws Exception {

		// Present only if InsertLink inserted a link for this context; otherwise null and nothing
		// is recorded.
		DynatraceTraceContext traceContext = getDynatraceTraceContext(httpContext);

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug("httpclient", Logger.Padding.INFO, "http context: " + Reflection.getObjectId(httpContext));
			Logger.logDebug("httpclient", Logger.Padding.INFO, "trace context: " + Reflection.getObjectId(traceContext));
		}

		if (traceContext == null) {
			if (DebugFlags.debugHttpTaggingJava) {
				Logger.logDebug("httpclient", Logger.Padding.ABORT, "no trace context available");
			}
			return;
		}

		// Null when the request is null, its URI cannot become a URL, or prepare fails; in each
		// case no headers are tagged.
		ApacheAsyncHttpApiCall asyncCall = prepareAndStartAsyncApiCall(tag, httpRequest, traceContext.getLocalAsyncLinkHandle());
		if (asyncCall == null) {
			return;
		}

		// Stored on the shared trace context object, so response hooks reading the context
		// attribute and the cancel hook reading the future field both see this call.
		traceContext.setAsyncHttpApiCall(asyncCall);

		// Runs after the call has started, because the serialized link written into the headers
		// comes from the started call; reflection errors are thrown to the caller.
		doTagHttpHeader(httpRequest, asyncCall);
	}

	/**
	 * Captures the request headers into the attachment of the async call.
	 */
	public void RequestChannelSendRequestExit(Object httpRequest, Object httpContext) {

		// Same lookup as in PrepareAndStartAsyncCall; it yields a call only if that method
		// succeeded for this context.
		DynatraceTraceContext traceContext = getDynatraceTraceContext(httpContext);

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug("httpclient", Logger.Padding.INFO, "http context: " + Reflection.getObjectId(httpContext));
			Logger.logDebug("httpclient", Logger.Padding.INFO, "trace context: " + Reflection.getObjectId(traceContext));
		}

		if (traceContext == null) {
			if (DebugFlags.debugHttpTaggingJava) {
	   			Logger.logDebug("httpclient", Logger.Padding.ABORT, "no trace context available");
	   		}
			return;
		}

		ApacheAsyncHttpApiCall asyncCall = traceContext.getAsyncHttpApiCall();
		if (asyncCall == null) {
			if (DebugFlags.debugHttpTaggingJava) {
	   			Logger.logDebug("httpclient", Logger.Padding.ABORT, "no async call available");
	   		}
			return;
		}

		// Writes the configured request headers into the attachment that
		// prepareAndStartAsyncApiCall built for this call.
		ApacheHttpIntrospectionCommon.captureRequestHeaders(HttpSensor.get().getConfig(), asyncCall.getAttachment(), httpRequest, "getHeaders", "getHeaders");

	}

	public void ClientH2StreamHandlerConsumeHeaderEnter(TraceTag tag, Object httpContext) {
		// Parked in the tag state because the HTTP/2 header-state hooks receive only the tag;
		// ConsumeHeaderExit clears it again.
		HttpSensor.getState(tag).asyncApiCall = getAsyncCall(httpContext);
	}
	
	public void ClientH2StreamHandlerConsumeHeaderExit(TraceTag tag) {
		HttpSensor.getState(tag).asyncApiCall = null;
	}

	/**
	 * Watching the 'consumeHeader' state
	 */
    public void ClientH2StreamHandlerConsumeHeaderStateHeaders(TraceTag tag, final Object httpResponse, boolean endStream) {
    	// Null if the enter hook found no trace context or no started call for this stream.
    	ApacheAsyncHttpApiCall asyncCall = (ApacheAsyncHttpApiCall) HttpSensor.getState(tag).asyncApiCall;
    	
        if (asyncCall == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF("httpclient", Logger.Padding.ABORT, "no async call available");
            }
            return;
        }

        Integer statusCode = null;
        Map<String, List<String>> responseHeaders = null;
        Map<String, List<String>> responseTaggingHeaders = null;

        // Any reflection failure is only logged and leaves the remaining values null; the code
        // below skips null values but still stores or ends the call.
        try {
            statusCode = (Integer) Reflection.getPropertyValue(httpResponse, "getCode");
            ApacheHttpHeaderAccessor responseHeaderAccessor = new ApacheHttpHeaderAccessor(httpResponse, "getHeaders", "getHeaders");
            responseHeaders = ApacheHttpIntrospectionCommon.captureResponseHeaders(HttpSensor.get().getConfig(), responseHeaderAccessor);

            if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
                responseTaggingHeaders = ResponseTaggingHeaders.captureResponseTaggingHeaders(responseHeaderAccessor);
            }

        } catch (Exception e) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logException(Logger.LogLevel.DEBUG, "httpclient", "ClientH2StreamHandlerConsumeHeaderStateHeaders", e);
            }
        }
    	
    	// A headers frame that ends the stream has no body, so the data goes straight into the
    	// attachment and the call ends here; otherwise it is kept on the call for dataEndCommon.
    	if (endStream) {
	        if (statusCode != null) {
	            HttpSensorState.setResponseCode(asyncCall.getAttachment(), statusCode);
	        }
	
	        if (responseHeaders != null) {
	            HttpSensorState.setResponseHeader(asyncCall.getAttachment(), responseHeaders);
	        }
	
	        // Tagging is checked again because it governs whether the headers are applied to the
	        // synthetic path, not just whether they were captured.
	        if (responseTaggingHeaders != null && ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
	            ResponseTaggingHeaders.setResponseTaggingHeaders(asyncCall.getSyntheticPath(), HttpSensor.get(), responseTaggingHeaders);
	        }
	
	        asyncCall.end();
    		
    	} else {
	        if (statusCode != null) {
	            asyncCall.setResponseCode(statusCode);
	        }
	
	        // Set even when null, so a failed capture replaces any headers stored earlier for this
	        // call.
	        asyncCall.setResponseHeaders(responseHeaders);
	
	        asyncCall.setResponseTaggingHeaders(responseTaggingHeaders);
    	}
    	
    }

	public void ClientH2StreamHandlerConsumeHeaderStateBody(TraceTag tag) {
    	// The body state after headers also ends the call through dataEndCommon, using values
    	// stored by the headers hook.
    	ApacheAsyncHttpApiCall asyncCall = (ApacheAsyncHttpApiCall) HttpSensor.getState(tag).asyncApiCall;
    	dataEndCommon(asyncCall);
    }
    
	public void ClientH2StreamHandlerConsumeDataEnter(TraceTag tag, Object httpContext) {
		HttpSensor.getState(tag).asyncApiCall = getAsyncCall(httpContext);
	}

	/**
	 * Watching the 'consumeData' state
	 */
	public void ClientH2StreamHandlerConsumeDataExit(TraceTag tag, boolean isStreamEnd) {
    	// Read and then cleared before the stream-end check, so the state is released whether or
    	// not this frame ends the stream.
    	ApacheAsyncHttpApiCall asyncCall = (ApacheAsyncHttpApiCall) HttpSensor.getState(tag).asyncApiCall;
		HttpSensor.getState(tag).asyncApiCall = null;

		// Intermediate data frames do not finish the call; only the last one does.
		if (!isStreamEnd) {
			return;
		}

		dataEndCommon(asyncCall);
	}

    public void ClientH2StreamHandlerFailed(final Exception cause, Object httpContext) {
        streamHandlerFailedCommon(cause, httpContext);
    }

    public void ClientHttp1StreamHandlerConsumeHeaderEnter(TraceTag tag, final Object httpResponse, Object httpContext) {
    	
    	// For HTTP/1 the response values are stored on the call right away, and
    	// ClientHttp1StreamHandlerDataEndExit later writes them and ends the call.
    	ApacheAsyncHttpApiCall asyncCall = getAsyncCall(httpContext);
		HttpSensor.getState(tag).asyncApiCall = asyncCall;
    	
    	consumeHeaderCommon(httpResponse, asyncCall);
        
    }

	public void ClientHttp1StreamHandlerConsumeHeaderExit(TraceTag tag) {
		HttpSensor.getState(tag).asyncApiCall = null;
	}

	public void ClientHttp1StreamHandlerDataEndEnter(TraceTag tag, Object httpContext) {
		HttpSensor.getState(tag).asyncApiCall = getAsyncCall(httpContext);
	}

	public void ClientHttp1StreamHandlerDataEndExit(TraceTag tag) {
		// Read and cleared in one place, so dataEndCommon runs without leaving the call in the tag
		// state.
		ApacheAsyncHttpApiCall asyncCall = (ApacheAsyncHttpApiCall) HttpSensor.getState(tag).asyncApiCall;
		HttpSensor.getState(tag).asyncApiCall = null;
		dataEndCommon(asyncCall);
	}

    public void ClientHttp1StreamHandlerFailedEnter(final Exception cause, Object httpContext) {
        streamHandlerFailedCommon(cause, httpContext);
    }

    public void AsyncExecCallbackFailedEnter(TraceTag tag, final Exception cause, Object httpContext) {
		// Parked in the tag state for the duration of the callback; AsyncExecCallbackFailedExit
		// clears it.
		ApacheAsyncHttpApiCall asyncCall = getAsyncCall(httpContext);
		HttpSensor.getState(tag).asyncApiCall = asyncCall;
        // failedCommon ignores the failure if the call has already ended.
        failedCommon(cause, asyncCall);
    }

	public void AsyncExecCallbackFailedExit(TraceTag tag) {
		HttpSensor.getState(tag).asyncApiCall = null;
	}

    // -------------------------------------------

    public IntrospectionResult AsyncResponseConsumerConsumeResponseEnter(TraceTag tag, int serialNo) {
        // Starts a subpath for async call handling only when none is active; ON means this hook
        // started it, OFF that one already existed.
        if (!tag.isSubPathStarted()) {
            ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
            return IntrospectionResult.ON;
        } else {
            return IntrospectionResult.OFF;
        }
    }

    // -------------------------------------------
    
    public IntrospectionResult AsyncResponseConsumerInformationResponse(TraceTag tag, int serialNo) {
        // Same rule as AsyncResponseConsumerConsumeResponseEnter: a subpath is started only if
        // none is active.
        if (!tag.isSubPathStarted()) {
            ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
            return IntrospectionResult.ON;
        } else {
            return IntrospectionResult.OFF;
        }
    }
    
    // -------------------------------------------
    
    public IntrospectionResult AsyncResponseConsumerStreamEndEnter(TraceTag tag, int serialNo) {
        // Same rule: ON only when this hook started the subpath.
        if (!tag.isSubPathStarted()) {
            ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
            return IntrospectionResult.ON;
        } else {
            return IntrospectionResult.OFF;
        }
    }

    public IntrospectionResult AsyncResponseConsumerFailedEnter(TraceTag tag, int serialNo) {
        // Same rule applied to the consumer's failure hook.
        if (!tag.isSubPathStarted()) {
            ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
            return IntrospectionResult.ON;
        } else {
            return IntrospectionResult.OFF;
        }
    }

    // -------------------------------------------

    public IntrospectionResult FutureCallbackFailedEnter(TraceTag tag, int serialNo) {
        // Same rule applied to the future callback's failure hook.
        if (!tag.isSubPathStarted()) {
            ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
            return IntrospectionResult.ON;
        } else {
            return IntrospectionResult.OFF;
        }
    }

    public void ComplexFutureCancelEnter(TraceTag tag, Object future) {
    	// Cancel has no HTTP context, so the call is taken from the trace context injected into
    	// the future's field and parked in the tag state until ComplexFutureCancelExit.
    	complexFutureEnterCommon(tag, future);
    }

    public void ComplexFutureCancelExit(TraceTag tag) {
    	HttpSensor.getState(tag).asyncApiCall = null;
    }

    public IntrospectionResult FutureCallbackCancelled(TraceTag tag, int serialNo) {
        // Same subpath rule for the cancellation callback.
        if (!tag.isSubPathStarted()) {
            ApacheHttpIntrospectionCommon.startSubPathOfAsyncApiCall(tag, serialNo);
            return IntrospectionResult.ON;
        } else {
            return IntrospectionResult.OFF;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------- HELPER --------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------

    private static final ReflectiveInvoker reflectiveInvoker = HttpSensor.get().getReflectiveInvoker();

	/**
	 * Attribute key under which addDynatraceTraceContext stores the trace context on the HTTP
	 * context.
	 */
	private static final String DYNATRACE_TRACE_CONTEXT = "DynatraceTraceContext";
    /**
     * Attribute key for the future, written in CloseableHttpAsyncClientDoExecute and read as a
     * fallback in InsertLink.
     */
    private static final String DYNATRACE_FUTURE = "DynatraceFuture";
	/**
	 * Name of the field the future's runtime class must declare; without it the cancel hook cannot
	 * find the call.
	 */
	private static final String DYNATRACE_TRACE_CONTEXT_FIELD_NAME = "dynatraceTraceContext";
 
	/**
	 * Passed unchanged to insertLocalAsyncLink.
	 */
	public static final int NUM_ALLOWED_LOCAL_PATHS = 0;

    private void setContextAttribute(final Object httpContext, final String attributeKey, final Object attributeValue) {
        // Resolved by reflection on the runtime class of the context, so any context type with
        // setAttribute(String, Object) works.
        MethodAccessorInterface<Object> contextSetAttributeMethod = reflectiveInvoker.getMethod(Object.class, httpContext, "setAttribute", String.class, Object.class);

        if (!contextSetAttributeMethod.exists()) {
            HttpSensor.get().logThrottledWarning ("  - class '%s' has no method 'setAttribute(String, Object)'", httpContext.getClass().getName());
            return;
        }

        // The value returned is the attribute that was replaced; non-null means this context
        // already held a value under the same key, for example from a second request on the same
        // context object.
        Object previousAttributeValue = contextSetAttributeMethod.invoke(attributeKey, attributeValue);

        if (previousAttributeValue != null) {
            HttpSensor.get().logThrottledWarning ("  - overwriting previous attribute '%s' of http context '%s' with '%s'",
                    Reflection.getObjectId(previousAttributeValue), Reflection.getObjectId(httpContext), Reflection.getObjectId(attributeValue));
        }

    }
    
    private Object getContextAttribute(final Object httpContext, final String attributeKey) {

        MethodAccessorInterface<Object> contextGetAttributeMethod = reflectiveInvoker.getMethod(Object.class, httpContext, "getAttribute", String.class);

        // A missing getAttribute yields null, which callers treat the same as an absent attribute.
        if (!contextGetAttributeMethod.exists()) {
            HttpSensor.get().logThrottledWarning ("  - class '%s' has no method 'getAttribute(String)'", httpContext.getClass().getName());
            return null;
        }

        return contextGetAttributeMethod.invoke(attributeKey);
        
    }

	private void addDynatraceTraceContext(final Object httpContext, final Object future, long localAsyncLinkHandle) {

		// store the trace context as attribute of the http context
		DynatraceTraceContext traceContext = new DynatraceTraceContext(localAsyncLinkHandle);
        // One trace context object is shared by the context attribute and the future field, so the
        // async call set on it later is visible from both.
        setContextAttribute(httpContext, DYNATRACE_TRACE_CONTEXT, traceContext);

		// also store it in the instance field of the returned future
		if (future == null) {
			return;
		}

		// Looked up on the future's runtime class; when absent only the context attribute carries
		// the trace context.
		FieldAccessorInterface<Object> dynatraceTraceContextField = reflectiveInvoker.getField(Object.class, future, DYNATRACE_TRACE_CONTEXT_FIELD_NAME);

		if (!dynatraceTraceContextField.exists()) {
			HttpSensor.get().logThrottledWarning("  - class '%s' has no field '%s'", future.getClass().getName(), DYNATRACE_TRACE_CONTEXT_FIELD_NAME);
			return;
		}

		dynatraceTraceContextField.set(traceContext);

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebugF("httpclient", Logger.Padding.INFO, "set '%s' field of '%s' to '%s'",
					DYNATRACE_TRACE_CONTEXT_FIELD_NAME, Reflection.getObjectId(future), Reflection.getObjectId(traceContext));
		}
	}

	private DynatraceTraceContext getDynatraceTraceContext(Object httpContext) {
		// Null when the attribute is absent or the context has no getAttribute method.
		return (DynatraceTraceContext) getContextAttribute(httpContext, DYNATRACE_TRACE_CONTEXT);
	}
    
    private ApacheAsyncHttpApiCall getAsyncCall(final Object httpContext) {

		// Null here, or a trace context whose call is still null, both end up as a null call for
		// the caller.
		DynatraceTraceContext traceContext = getDynatraceTraceContext(httpContext);

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug("httpclient", Logger.Padding.INFO, "http context: " + Reflection.getObjectId(httpContext));
			Logger.logDebug("httpclient", Logger.Padding.INFO, "trace context: " + Reflection.getObjectId(traceContext));
		}

		if (traceContext == null) {
			if (DebugFlags.debugHttpTaggingJava) {
	   			Logger.logDebugF("httpclient", Logger.Padding.ABORT, "no trace context available");
	   		}
			return null;
		}

		return traceContext.getAsyncHttpApiCall();
    }


    // ---------------------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------- HELPER --------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------------


    private static URI getURIForAsyncRequest(Object httpRequest) {
    	// Reads getUri by reflection from the request object.
    	return HttpSensor.get().getReflectiveInvoker().invokeGetter(URI.class, httpRequest, "getUri");
    }

    private static ApacheAsyncHttpApiCall prepareAndStartAsyncApiCall(TraceTag tag, Object httpRequest, long localAsyncLinkHandle) {

        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "request: " + Reflection.getObjectId(httpRequest));
        }

        // Null here means no call is created and the request is not tagged.
        if (httpRequest == null) {
            // this should never happen but since we are doing reflection
            // it can't hurt to do some basic checks before proceeding
            HttpSensor.get().logThrottledWarning("request is null");
            return null;
        }

        URI uri = getURIForAsyncRequest(httpRequest);

        URL url;
        
        try {
            // toURL throws MalformedURLException when no protocol handler exists for the scheme;
            // the request then goes unmonitored.
            url = uri.toURL();
        } catch (MalformedURLException e) {
            if (DebugFlags.debugHttpTaggingJava) {
    			Logger.logDebug("httpclient", Logger.Padding.ABORT, "Skip: !URI is not parsable: " + uri);
    		}
            return null;
        }

        String httpRequestMethod = HttpSensor.get().getReflectiveInvoker().invokeGetter(String.class, httpRequest, "getMethod");

        // Uses the method hash from ApacheAsyncHttpIntrospection, so these calls share its
        // identity.
        ApacheAsyncHttpApiCall asyncCall = new ApacheAsyncHttpApiCall(HttpSensor.get(), ApacheAsyncHttpIntrospection.ASYNC_METHODHASH.get(), 0);

        // prepare ties the call to the tag and link handle; false means nothing is attached or
        // started.
        if (!asyncCall.prepare(tag, localAsyncLinkHandle)) {
            return null;
        }

        // The attachment must be set before start, and it is later filled with request headers,
        // response code and response headers.
        AttachmentBuilder attachment = HttpSensorState.createAttachment(asyncCall.getSyntheticPath(), asyncCall.getSerialNo(), httpRequestMethod, url);

        asyncCall.setAttachment(attachment);

        asyncCall.start();

        return asyncCall;
    }

    private static void doTagHttpHeader(final Object httpRequest, final ApacheAsyncHttpApiCall asyncCall) throws Exception {

        // Looked up on each request; if it is missing the call still runs, but no tracing headers
        // are added.
        Method requestSetHeader = Reflection.findMethod(httpRequest.getClass(), "setHeader", String.class, Object.class);
        if (requestSetHeader == null) {
            HttpSensor.get().logThrottledWarning("  - doTagHttpHeader: '%s' has no method 'setHeader(String, Object)'", httpRequest.getClass().getName());
            return;
        }

        if (asyncCall == null) {
            if (DebugFlags.debugHttpTaggingJava) {
    			Logger.logDebug("httpclient", Logger.Padding.ABORT, "doTagHttpHeader: no async call");
    		}
            return;
        }

        DistributedTracingHeaders serializedLink = asyncCall.getSerializedLinkToServer();

        // Null means the call provides no link to send, and the request headers are left
        // untouched.
        if (serializedLink != null) {
            // The setter writes through setHeader, and the accessor exposes the request's current
            // headers.
            serializedLink.setHttpHeaders(HttpSensor.get(), new ReflectionHeaderSetter(httpRequest, requestSetHeader),
                    new ApacheHttpHeaderAccessor(httpRequest, "getHeaders", "getHeaders"));
        }
    }
	
	private void complexFutureEnterCommon(TraceTag tag, Object future) {

		if (DebugFlags.debugHttpTaggingJava) {
			Logger.logDebug("httpclient", Logger.Padding.INFO, "future: " + Reflection.getObjectId(future));
		}
		
		// Reads the field that addDynatraceTraceContext set on this future when the request was
		// sent.
		FieldAccessorInterface<Object> dynatraceTraceContextField = reflectiveInvoker.getField(Object.class, future, DYNATRACE_TRACE_CONTEXT_FIELD_NAME);
		if (!dynatraceTraceContextField.exists()) {
			HttpSensor.get().logThrottledWarning ("  - class '%s' has no field '%s'", future.getClass().getName(), DYNATRACE_TRACE_CONTEXT_FIELD_NAME);
			return;
		}

		/*
		 * set async call thread local to the asyncCall of the future
		 */
		DynatraceTraceContext traceContext = (DynatraceTraceContext) dynatraceTraceContextField.get();

		// Null when InsertLink had no future or failed to insert the link, so no call is parked
		// for the cancel.
		if (traceContext == null) {
			Logger.logDebug ("httpclient", Logger.Padding.INFO, "cannot set thread-local async call: trace context is null");
		   	return;
		}

		HttpSensor.getState(tag).asyncApiCall = traceContext.getAsyncHttpApiCall();
	}

	/**
	 * Synchronized on this instance, like dataEndCommon and failedCommon, so storing response
	 * values never interleaves with ending or failing a call.
	 */
	private synchronized void consumeHeaderCommon(Object httpResponse, ApacheAsyncHttpApiCall asyncCall) {
        if (asyncCall == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF("httpclient", Logger.Padding.ABORT, "no async call available");
            }
            return;
        }
        
        try {
            // A failure in any reflective read stops the remaining reads; values already set stay
            // on the call.
            Integer statusCode = (Integer) Reflection.getPropertyValue(httpResponse, "getCode");
            if (statusCode != null) {
            	asyncCall.setResponseCode(statusCode);
            }

            ApacheHttpHeaderAccessor responseHeaderAccessor = new ApacheHttpHeaderAccessor(httpResponse, "getHeaders", "getHeaders");
            asyncCall.setResponseHeaders(ApacheHttpIntrospectionCommon.captureResponseHeaders(HttpSensor.get().getConfig(), responseHeaderAccessor));
            if (ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
            	asyncCall.setResponseTaggingHeaders(ResponseTaggingHeaders.captureResponseTaggingHeaders(responseHeaderAccessor));
            } 
    	} catch (Exception e) {
    		if (DebugFlags.debugHttpTaggingJava) {
        		Logger.logException(Logger.LogLevel.DEBUG, "httpclient", "streamHandlerConsumeHeaderCommon", e);
        	}
    	}
    }

	/**
	 * Both watching the 'consumeData' and the 'consumeHeader' state, if body is empty.
	 */
	private synchronized void dataEndCommon(ApacheAsyncHttpApiCall asyncCall) {
		
        // The call is null whenever the enter hook found no trace context or no started call.
        if (asyncCall == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF("httpclient", Logger.Padding.ABORT, "no async call available");
            }
            return;
        }
        
        // Copies values stored earlier on the call by consumeHeaderCommon or the HTTP/2 headers
        // hook into the attachment before ending.
        if (asyncCall.getResponseCode() != null) {
            HttpSensorState.setResponseCode(asyncCall.getAttachment(), asyncCall.getResponseCode());
        }

        if (asyncCall.getResponseHeaders() != null) {
            HttpSensorState.setResponseHeader(asyncCall.getAttachment(), asyncCall.getResponseHeaders());
        }

        if (asyncCall.getResponseTaggingHeaders() != null && ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
            ResponseTaggingHeaders.setResponseTaggingHeaders(asyncCall.getSyntheticPath(), HttpSensor.get(), asyncCall.getResponseTaggingHeaders());
        }
        
    	// Ends the call; failedCommon later sees isEnded and ignores a failure that comes
    	// afterwards.
    	asyncCall.end();
	}

	private void streamHandlerFailedCommon(final Exception cause, Object httpContext) {
		// Looks up the call through the HTTP context, because stream handler failures receive no
		// tag.
		failedCommon(cause, getAsyncCall(httpContext));
	}
	
	private synchronized void failedCommon(final Exception cause, ApacheAsyncHttpApiCall asyncCall) {

        if (asyncCall == null) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF("httpclient", Logger.Padding.ABORT, "no async call available");
            }
            return;
        }

        // Prevents a call that already ended normally from also being marked as failed.
        if (asyncCall.isEnded()) {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebugF("httpclient", Logger.Padding.ABORT, "async call has already been ended");
            }
            return;
        }

        // collect basic data for failure case
        if (asyncCall.getResponseCode() != null) {
            HttpSensorState.setResponseCode(asyncCall.getAttachment(), asyncCall.getResponseCode());
        }
        if (asyncCall.getResponseHeaders() != null) {
            HttpSensorState.setResponseHeader(asyncCall.getAttachment(), asyncCall.getResponseHeaders());
        }

        if (asyncCall.getResponseTaggingHeaders() != null && ResponseTaggingHeaders.isResponseTaggingEnabled(HttpSensor.get())) {
            ResponseTaggingHeaders.setResponseTaggingHeaders(asyncCall.getSyntheticPath(), HttpSensor.get(), asyncCall.getResponseTaggingHeaders());
        }

        // Records the cause on the call, which finishes it as a failure.
        asyncCall.exception(cause);
        
	}

}
