/*
 * Static entry points that instrumented servlet-container code calls around each HTTP request to
 * drive user-experience monitoring on the jakarta servlet API. A per-trace UemState from
 * UemSensor.getState is shared by all of these calls: EnterServlet calls incrementDepth and
 * ExitServlet calls decrementDepth, and the depth separates the outermost servlet or filter from
 * nested or forwarded ones. IsTracingRequest computes the trace state and prepares the session
 * state and state cookie. The wrapping and hook-installation methods then use integer flag
 * arguments to decide whether to attach caching and agent-injecting wrappers or hooks, and the
 * unwrap methods strip this class's own wrappers again. The remaining methods handle special
 * requests, a one-time filter registration, gzip detection and health-check status.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.DebuggingState;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.MobileAdk;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.ServerTimingFeatureConfig;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.UemSessionState;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.configdetection.AppServerConfigDetection;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.jsagent.JavaScriptAgentHandler;
import com.dynatrace.agent.introspection.uem.specialrequests.AbstractSpecialRequest;
import com.dynatrace.agent.shaded.servlet.impl.JavaxHttpServletRequestWrapper;
import com.dynatrace.agent.util.HttpUtil;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.DynatraceUemRequestHook;
import jakarta.servlet.http.DynatraceUemResponseHook;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Final and made only of static members; userExperienceSensor, isDebug, STATE_TRACE_REQUEST and
 * the flag tests isInstrumentRequest, isInstrumentResponse, isTracingRequest, isInjectAgent and
 * isBlockInjectionInAllAgents are not declared here but come through UemIntrospectionHelper.
 */
public final class UemIntrospection extends UemIntrospectionHelper {

    /**
     * set once the UemFilter registration has been attempted
     */
    public static final AtomicBoolean applicationContextInitialized = new AtomicBoolean(false);

    /**
     * Handle special web requests like Health Checks and Cmc Proxy for the supported Java Application Servers.
     */
    public static boolean HandleSpecialWebRequests(TraceTag p_tag, Object p_request, Object p_response) {
        // Returns early when there is no trace tag, when both request and response are null, or
        // when the sensor may not capture. A null request alone passes this check and is then
        // rejected by the instanceof test below, which also returns false.
        if (p_tag == null || (p_request == null && p_response == null)
            || !userExperienceSensor.mayCapture()) {
            return false;
        }

        // The state is fetched before the type checks. The casts target the jakarta servlet
        // interfaces, so request or response objects of any other type return false here.
        UemState state = UemSensor.getState(p_tag);
        if (!(p_request instanceof HttpServletRequest)) {
            return false;
        }
        if (!(p_response instanceof HttpServletResponse)) {
            return false;
        }

        // Read from cluster time before any wrapping or checks, and handed to
        // createSpecialWebRequest as the request start time.
        final long requestStartTimeMillis = Agent.getClusterTimeMillis();
        final boolean logDebug = isDebug(); // would be done in the logging method as well, but this puts even the display of the debug message behind the debug category.
        if (logDebug) {
            Logger
                .logDebugF("uem       ", "UemIntrospection.HandleSpecialWebRequests request=%s, response=%s",
                    Reflection.getObjectId(p_request), Reflection.getObjectId(p_response));

        }

        HttpServletRequest httpRequest = (HttpServletRequest) p_request;
        HttpServletResponse httpResponse = (HttpServletResponse) p_response;

        // Request URIs that HttpUtil classifies as ignored are left to normal processing and never
        // reach the special-request handling below.
        if (HttpUtil.isSpecialIgnoredRequest(HttpServletRequestUtils.getRequestURI(httpRequest))) {
            return false;
        }

        // only clear the request / response wrappers on the outermost request
        if (state.getDepth() == 0) {
            state.clearRequestResponseWrappers();
        }

        // Wraps the raw request against the shared trace state. The debugging state and server id
        // derived from it are stored on that state, where later callbacks of the same trace read
        // them, for example processHttpRequest with serverId.
        UemServletRequestWrapperInterface uemRequest = HttpServletRequestUtils.toServletRequestWrapper(httpRequest, state);
        state.debuggingState = DebuggingState.createDebuggingState(uemRequest, state.getUemConfig());
        state.serverId = uemRequest.determineServerId();

        if (logDebug) {
            Logger.logDebugF("uem       ", "%s: %s, %s: %d", UemAttribute.class.getSimpleName(),
                uemRequest.getUemAttribute(), "HttpRequest (hash)", httpRequest.hashCode());
        }

        // This flag on the request's UemAttribute marks a request that was already answered as
        // special. Its properties are then cleared and true is returned, so the caller treats the
        // request as handled without a second handler being created.
        if (uemRequest.getUemAttribute().specialRequestHandled) {
            if (logDebug) {
                Logger.logDebug("uem       ", "request has already been handled as special web request (by special request attribute flag on UemAttribute)");
                Logger.logDebug("uem       ", "clearing " + UemAttribute.class.getSimpleName());
            }
            uemRequest.getUemAttribute().clearProperties();
            // no further processing is necessary.
            return true;
        }

        // nested requests are not handled as special requests
        if (state.getDepth() != 0) {
            return false;
        }

        // Health-check validation runs only for the outermost request and before the special
        // request is created. Its outcome is therefore recorded on the attribute even when no
        // special handler applies.
        HttpServletResponseUtils.validateHealthCheck(uemRequest.getUemAttribute(), httpResponse, logDebug);

        // Returns null when the request matches no special request type; false then lets normal
        // processing continue. Otherwise the handler writes through a
        // UemServletResponseWrapperImpl around the response, and its boolean result goes straight
        // back to the caller.
        AbstractSpecialRequest specialRequest = AbstractSpecialRequest.createSpecialWebRequest(uemRequest, state, requestStartTimeMillis);
        if (specialRequest == null) {
            return false;
        }

        return specialRequest.handle(new UemServletResponseWrapperImpl(httpResponse));
    }

    /**
     * Determines the UEM trace state of the request and prepares the session state and state cookie.
     */
    public static int IsTracingRequest(TraceTag p_tag, Object p_request, Object p_response) {
        // Returns 0 when any argument is null. For request or response objects that are not
        // jakarta types, the trace's existing uemTraceState is returned unchanged and nothing else
        // is prepared.
        if (p_tag == null || p_request == null || p_response == null) {
            return 0;
        }

        final UemState taggingState = UemSensor.getState(p_tag);
        if (!(p_request instanceof HttpServletRequest)) {
            return taggingState.uemTraceState;
        }
        if (!(p_response instanceof HttpServletResponse)) {
            return taggingState.uemTraceState;
        }

        HttpServletRequest httpRequest = (HttpServletRequest) p_request;
        HttpServletResponse httpResponse = (HttpServletResponse) p_response;

        final UemServletRequestWrapperInterface uemRequest = HttpServletRequestUtils.toServletRequestWrapper(httpRequest, taggingState);
        UemAttribute uemAttribute = uemRequest.getUemAttribute();
        // Debug logging is decided per request from its UemAttribute here, unlike the
        // attribute-less isDebug() used in HandleSpecialWebRequests.
        final boolean isDebug = isDebug(uemAttribute);

        if (isDebug) {
            Logger.logDebug("uem       ", "UemIntrospection.IsTracingRequest");
        }

        // request was already processed (forwarded) -> check for injection
        if (taggingState.getDepth() != 0) {
            // update forward-uri
            if (uemAttribute.updateForwardUri(httpRequest.getAttribute("jakarta.servlet.forward.request_uri"), isDebug)) {
                // recalculate injection rules with the new forward-uri attribute
                RequestURL currentRequestURL = RequestURL.fromRequest(new JavaxHttpServletRequestWrapper(httpRequest), isDebug);
                // Injection rules are recalculated only when updateForwardUri reports a changed
                // forward URI. The RequestURL is rebuilt through JavaxHttpServletRequestWrapper
                // around the jakarta request so the check uses the new forward URI.
                uemRequest.checkInjectionBehavior(taggingState, currentRequestURL);
            }

            // Nested or forwarded calls never prepare cookies, session ids or health checks again.
            // They return the trace state that the outermost call computed.
            return taggingState.uemTraceState;
        }

        // Only the outermost call gets here. Common request data is prepared and the health check
        // validated before the incoming state cookie is read.
        UemUtils.prepareCommonRequest(uemRequest, isDebug);

        HttpServletResponseUtils.validateHealthCheck(uemAttribute, httpResponse, isDebug);

        String stateCookieString = uemRequest.getStateCookie();
        // A missing or empty state cookie leaves the attribute's state cookie untouched. A
        // non-empty one becomes its value before the session id is generated on the next step.
        if (!StringUtils.isNullOrEmpty(stateCookieString)) {
            uemRequest.getUemAttribute().getStateCookie().setCookieValue(stateCookieString);
        }

        // generate and set the session id
        UemUtils.generateAndSetSessionId(uemRequest, taggingState.serverId, isDebug);

        final MobileAdk mobileAdk = uemRequest.getMobileAdk();
        // Mobile ADK data reaches the state cookie only when isValid accepts it. Invalid data is
        // dropped without any log entry.
        if (mobileAdk.isValid()) {
            if (isDebug) {
                Logger.logDebug("uem       ", "Found mobile ADK: " + mobileAdk.toString());
            }

            uemAttribute.getStateCookie().setMobileAdk(mobileAdk);
        }

        // The session state decides injectability and collects the health-check results that each
        // return path below writes onto the response.
        final UemSessionState uemSessionState = new UemSessionState(uemRequest, uemAttribute, isDebug);
        ApplicationConfiguration app = uemAttribute.getApplication();

        // return if we don't have to inject
        if (!uemSessionState.isInjectable(taggingState, httpResponse.getClass(), app)) {
            // Non-injectable request: the health-check results are still written, but no state
            // cookie is added and STATE_TRACE_REQUEST is not set, so the unchanged trace state is
            // returned.
            for (final HealthCheckResult healthCheckResult : uemSessionState.getHealthCheckResults()) {
                HttpServletResponseUtils.setHealthCheckStatus(httpResponse, healthCheckResult, uemAttribute);
            }
            return taggingState.uemTraceState;
        }

        // check application level injection settings
        uemSessionState.prepareApplicationSessionState(uemAttribute.getApplication());

        // set the serverId of the taggingState to the uemAttribute before any cookies are set
        uemAttribute.getStateCookie().setServerId(taggingState.serverId);

        // The state cookie is added only for non-OPTIONS requests whose cookie says it must go
        // onto the response and whose application session state does not block injection.
        // setServerId runs just before, so the cookie carries this trace's server id.
        if ((uemAttribute.getStateCookie().shouldBePutOntoResponse()) && (uemRequest.getRequestMethod() != RequestMethod.OPTIONS)
            && !uemSessionState.getApplicationSessionState().isBlockingInjection()) {
            HttpServletResponseUtils.addStateCookie(uemAttribute.getApplication(), uemRequest, httpResponse);
        }

        // When the application blocks injection, the return value is the application session
        // state's own int form rather than the trace state. STATE_TRACE_REQUEST is never set on
        // the shared state on this path.
        if (uemSessionState.getApplicationSessionState().isBlockingInjection()) {
            for (final HealthCheckResult healthCheckResult : uemSessionState.getHealthCheckResults()) {
                HttpServletResponseUtils.setHealthCheckStatus(httpResponse, healthCheckResult, uemAttribute);
            }

            return uemSessionState.getApplicationSessionState().toIntState();
        }

        // we have to instrument the response

        // enable instrumentation of the http response before any user servlet code is running
        taggingState.uemTraceState |= STATE_TRACE_REQUEST;

        // check if we need to inject, before agent injection takes place
        uemSessionState.checkInjectionRelevance(uemAttribute.getApplication(), taggingState);

        // Health-check results are written only after checkInjectionRelevance has run against the
        // updated trace state.
        for (final HealthCheckResult healthCheckResult : uemSessionState.getHealthCheckResults()) {
            HttpServletResponseUtils.setHealthCheckStatus(httpResponse, healthCheckResult, uemAttribute);
        }

        // Example: for an injectable, non-blocked request whose trace state was 0, the result has
        // the STATE_TRACE_REQUEST bit set, plus any bits that checkInjectionRelevance may have
        // added to the shared state.
        return taggingState.uemTraceState;
    }

    /**
     * if needed wrap the request object with performance caching capabilities
     */
    public static Object InjectCacheHookingRequestWrapper(TraceTag p_tag, Object p_httpRequest, int p_uemTraceState) { // NO_UCD
        // Every path returns either the given request or a wrapper around it, so callers can pass
        // the return value on as the request. The request is returned unchanged unless the
        // request-instrumentation bit is set and tag and request are present.
        if (!isInstrumentRequest(p_uemTraceState) || p_tag == null || p_httpRequest == null) {
            return p_httpRequest;
        }

        try {

            final UemState state = UemSensor.getState(p_tag);
            if (!(p_httpRequest instanceof HttpServletRequest)) {
                return p_httpRequest;
            }
            HttpServletRequest httpRequest = (HttpServletRequest) p_httpRequest;

            // Only the outermost servlet or filter wraps. Nested calls get back exactly the object
            // they passed in.
            if (state.getDepth() == 0) {
                UemServletRequestWrapperInterface uemRequest = HttpServletRequestUtils.toServletRequestWrapper(httpRequest, state);
                // When shouldBeWrapped is false, httpRequest still holds the original request and
                // that object is returned.
                if (uemRequest.shouldBeWrapped()) {

                    ApplicationConfiguration applicationConfiguration = uemRequest.getUemAttribute().getApplication();
                    final boolean logDebug = isDebug(uemRequest.getUemAttribute());

                    if (logDebug) {
                        Logger.logDebug("uem       ", "Wrapping " + HttpServletRequest.class.getSimpleName() + " of class "
                            + p_httpRequest.getClass().getName() + " with CacheHookingRequestWrapper");
                    }
                    // The wrapper's caching switch comes from the application configuration,
                    // evaluated against the same int flags that passed isInstrumentRequest.
                    httpRequest =
                        new CacheHookingRequestWrapper(httpRequest, uemRequest, applicationConfiguration,
                            applicationConfiguration.isCachingEnabled(p_uemTraceState), logDebug);
                }
            }

            return httpRequest;
        }
        catch (Exception e) {
            // Any exception while wrapping is logged and the original request is returned, so the
            // instrumented call continues unwrapped.
            userExperienceSensor.logException(e, "InjectCacheHookingRequestWrapper");
        }

        return p_httpRequest;
    }

    /**
     * install the request hook. So that the request could be wrapped.
     */
    public static void InitializeHttpRequestInstrumentation(TraceTag p_tag, Object p_httpRequest, int p_uemAdditionalInfo) { // NO_UCD
        // Hook-based counterpart to InjectCacheHookingRequestWrapper: instead of returning a
        // wrapper, it stores a request hook in a field of the request object, and ExitServlet
        // clears that field again.
        if (!isInstrumentRequest(p_uemAdditionalInfo) || p_tag == null || p_httpRequest == null) {
            return;
        }
        try {
            final UemState state = UemSensor.getState(p_tag);
            if (!(p_httpRequest instanceof HttpServletRequest)) {
                return;
            }
            HttpServletRequest httpRequest = (HttpServletRequest) p_httpRequest;

            // Only the outermost call installs the hook. ExitServlet removes it when depth is back
            // at 0 and p_clearRequestHook is set.
            if (state.getDepth() != 0) {
                return;
            }
            UemServletRequestWrapperInterface uemRequest = HttpServletRequestUtils.toServletRequestWrapper(httpRequest, state);
            ApplicationConfiguration applicationConfiguration = uemRequest.getUemAttribute().getApplication();
            FieldAccessorInterface<Object> requestHookField =
                UemSensor.get().getReflectiveInvoker().getField(Object.class, p_httpRequest, "dynatraceRequestHook");
            // A null accessor means the request object has no hook field. Nothing is installed and
            // the request stays uninstrumented.
            if (requestHookField == null) {
                return;
            }

            // The caching flag is derived from the caller's int flags, the same way as on the
            // wrapper path.
            DynatraceUemRequestHook requestHook =
                new DynatraceUemRequestHook(uemRequest, applicationConfiguration, applicationConfiguration.isCachingEnabled(p_uemAdditionalInfo),
                    isDebug(uemRequest.getUemAttribute()));

            // Overwrites whatever value the hook field held before.
            requestHookField.set(requestHook);

        }
        catch (Exception e) {
            // Exceptions are logged and swallowed so they do not propagate into the application's
            // request processing.
            userExperienceSensor.logException(e, "InitializeHttpRequestInstrumentation");
            return;
        }
    }

    /**
     * if needed wrap the Response object with further caching and html injection capabilities
     */
    public static Object InjectCacheHookingResponseWrapper(TraceTag p_tag, Object p_httpRequest, Object p_httpResponse, int p_uemTraceState) { // NO_UCD
        // Same contract as the request variant: the given response is returned unless the
        // response-instrumentation bit is set and tag, request and response are all present.
        if (!isInstrumentResponse(p_uemTraceState) || p_tag == null || p_httpRequest == null || p_httpResponse == null) {
            return p_httpResponse;
        }

        try {
            UemState uemState = UemSensor.getState(p_tag);

            // only the outermost servlet / filter wraps the response
            if (uemState.getDepth() != 0) {
                return p_httpResponse;
            }

            // Both objects must be jakarta types. The request is needed only to look up the
            // per-request UemAttribute and the server-timing settings.
            if (!(p_httpResponse instanceof HttpServletResponse) || !(p_httpRequest instanceof HttpServletRequest)) {
                return p_httpResponse;
            }
            HttpServletResponse httpServletResponse = (HttpServletResponse) p_httpResponse;

            HttpServletRequest httpRequest = (HttpServletRequest) p_httpRequest;
            UemServletRequestWrapperInterface uemRequest = HttpServletRequestUtils.toServletRequestWrapper(httpRequest, uemState);
            final UemAttribute uemAttribute = uemRequest.getUemAttribute();
            final boolean logDebug = isDebug(uemAttribute);

            if (logDebug) {
                Logger.logDebug("uem       ", "Wrapping " + HttpServletResponse.class.getSimpleName() + " of class "
                    + p_httpResponse.getClass().getName() + " with CacheHookingResponseWrapper");
            }

            // false is passed in the position where installAgentInjector passes
            // installResponseHook, because this path wraps instead of installing a hook. A false
            // result hands back the plain response.
            if (!HttpServletResponseUtils.shouldBeInstrumented(httpServletResponse, uemState, false, uemAttribute)) {
                return httpServletResponse;
            }

            ApplicationConfiguration applicationConfiguration = uemAttribute.getApplication();
            // The wrapper gets the shared state, the caching flag and a server-timing
            // configuration computed from the global UEM config, the application and this request.
            return new CacheHookingResponseWrapper(httpServletResponse, uemState, applicationConfiguration,
                applicationConfiguration.isCachingEnabled(p_uemTraceState),
                ServerTimingFeatureConfig.getServerTimingFeatureConfig(uemState.getUemConfig(), applicationConfiguration,
                    uemRequest, logDebug));
        }
        catch (Exception e) {
            userExperienceSensor.logException(e, "InjectCacheHookingResponseWrapper");
        }

        return p_httpResponse;
    }

    /**
     * install the response hook. So that the response could be wrapped.
     */
    public static void InitializeHttpResponseInstrumentation(TraceTag p_tag, Object p_httpRequest, Object p_httpResponse, int p_uemAdditionalInfo) { // NO_UCD
        // Hook-based counterpart of InjectCacheHookingResponseWrapper. The same flag, null, depth
        // and type checks apply, but the result goes into the response's hook field instead of
        // being returned.
        if (!isInstrumentResponse(p_uemAdditionalInfo) || p_tag == null || p_httpRequest == null || p_httpResponse == null) {
            return;
        }

        try {
            UemState uemState = UemSensor.getState(p_tag);
            if (uemState.getDepth() != 0) {
                return;
            }
            if (!(p_httpResponse instanceof HttpServletResponse) || !(p_httpRequest instanceof HttpServletRequest)) {
                return;
            }

            UemServletRequestWrapperInterface uemRequest =
                HttpServletRequestUtils.toServletRequestWrapper((HttpServletRequest) p_httpRequest, uemState);
            final UemAttribute uemAttribute = uemRequest.getUemAttribute();
            final boolean logDebug = isDebug(uemAttribute);

            if (logDebug) {
                Logger.logDebugF("uem       ", "attempting to install HTTP response instrumentation hook on '%s'.",
                    p_httpResponse.getClass().getName());
            }

            HttpServletResponse httpServletResponse = (HttpServletResponse) p_httpResponse;

            FieldAccessorInterface<Object> responseHookField = HttpServletResponseUtils.getUemResponseHook(httpServletResponse);
            // Responses without a hook field are left uninstrumented.
            if (responseHookField == null) {
                return;
            }

            ApplicationConfiguration applicationConfiguration = uemAttribute.getApplication();
            // Builds the outer hook. installAgentInjector later finds it through
            // getUemResponseHook and adds the injector to it instead of creating a second hook.
            DynatraceUemResponseHook responseHook =
                DynatraceUemResponseHook.createOuterResponseHook(httpServletResponse, uemState, uemAttribute, applicationConfiguration,
                    applicationConfiguration.isCachingEnabled(p_uemAdditionalInfo),
                    ServerTimingFeatureConfig.getServerTimingFeatureConfig(uemState.getUemConfig(), applicationConfiguration, uemRequest, logDebug));

            responseHookField.set(responseHook);

        }
        catch (Exception e) {
            userExperienceSensor.logException(e, "InitializeHttpResponseInstrumentation");
        }
    }

    /**
     * Overload that passes no reference to fill. Because the reference is null, the other overload
     * also records ORIGINAL_RESPONSE_REQUIRED on the health check when the trace has a request
     * wrapper.
     */
    public static Object UnwrapResponse(Object p_httpResponse, TraceTag p_tag, boolean p_isResponseInstrumentationEnabled) {
        return UnwrapResponse(p_httpResponse, p_tag, null, p_isResponseInstrumentationEnabled);
    }

    /**
     * Try to get the JavaScriptAgentInjectable.
     */
    public static Object UnwrapResponse(Object p_httpResponse, TraceTag p_tag,
        Reference<JavaScriptAgentInjectable> p_javaScriptAgentInjectableReference, boolean isResponseInstrumentationEnabled) {

        final boolean isDebug = isDebug();

        // With response instrumentation enabled nothing is unwrapped. The given object is
        // returned, the injectable found by getJavaScriptAgentInjectable is stored only when both
        // it and the reference are non-null, and no health-check marking happens.
        if (isResponseInstrumentationEnabled) {
            JavaScriptAgentInjectable javaScriptAgentInjectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(p_httpResponse, true);
            if (javaScriptAgentInjectable != null && p_javaScriptAgentInjectableReference != null) {
                p_javaScriptAgentInjectableReference.set(javaScriptAgentInjectable);
            }
            return p_httpResponse;
        }

        if (isDebug) {
            Logger.logDebug("uem       ", "Trying to unwrap response object");
        }

        // Peels off this class's own wrappers from the outside in. It stops at the first foreign
        // wrapper or at the container response, so a third-party wrapper sitting outside ours is
        // not looked through.
        while ((p_httpResponse instanceof AgentInjectingResponseWrapper) || (p_httpResponse instanceof CacheHookingResponseWrapper)) {

            HttpServletResponseWrapper wrapper = (HttpServletResponseWrapper) p_httpResponse;

            // Only the first, outermost AgentInjectingResponseWrapper met is stored, because on
            // later iterations the reference is already present.
            if (p_javaScriptAgentInjectableReference != null && !p_javaScriptAgentInjectableReference.isPresent()) {
                if (wrapper instanceof AgentInjectingResponseWrapper) {
                    p_javaScriptAgentInjectableReference.set((AgentInjectingResponseWrapper) wrapper);
                    if (isDebug) {
                        if (p_javaScriptAgentInjectableReference.isPresent()) {
                            Logger.logDebugF("uem       ",
                                "found wrapper of type '%s'. Setting onto given OptionalReference (if not yet found)",
                                AgentInjectingResponseWrapper.class.getName());
                        }
                        else {
                            Logger.logDebugF("uem       ",
                                "given wrapper of type '%s' does not match required type '%s'. continuing search.",
                                wrapper.getClass().getName(), AgentInjectingResponseWrapper.class.getName());
                        }
                    }
                }
            }

            p_httpResponse = wrapper.getResponse();
        }

        UemState state = null;

        // With a null tag there is no state, and the health-check marking below is skipped.
        if (p_tag != null) {
            state = UemSensor.getState(p_tag);
        }

        // check if we require a different response -> or have to stop the filtering
        if (state != null && p_javaScriptAgentInjectableReference == null && state.requestWrapper != null) {
            // A caller that asks for the raw response without collecting the injectable gets the
            // unwrapped object. This is recorded as ORIGINAL_RESPONSE_REQUIRED, with the unwrapped
            // class name in the health-check log.
            state.requestWrapper.getUemAttribute().healthCheckInfo().setHealthCheckResult(HealthCheckResult.ORIGINAL_RESPONSE_REQUIRED);
            state.requestWrapper.getUemAttribute().healthCheckInfo()
                .setHealthCheckLog("original response required: " + p_httpResponse.getClass().getName());
        }

        return p_httpResponse;
    }

    /**
     * if the httpRequest was hooked by the CacheHookingRequestWrapper the method returns the original request
     */
    public static Object UnwrapRequest(Object p_httpRequest, TraceTag p_tag, boolean p_isRequestInstrumentationEnabled) {
        // Enabled request instrumentation returns the request untouched and ignores p_tag.
        // Otherwise the CacheHookingRequestWrapper layers at the top are removed.
        if (p_isRequestInstrumentationEnabled) {
            return p_httpRequest;
        }

        if (isDebug()) {
            Logger.logDebug("uem       ", "Trying to unwrap request object");
        }

        // Stops at the first object that is not a CacheHookingRequestWrapper, so wrappers added
        // outside ours by the application stay in place, along with everything below them.
        while (p_httpRequest instanceof CacheHookingRequestWrapper) {
            HttpServletRequestWrapper requestWrapper = (HttpServletRequestWrapper) p_httpRequest;
            p_httpRequest = requestWrapper.getRequest();
        }

        return p_httpRequest;
    }

    /**
     * Callback invoked when a Servlet / Filter starts its processing.
     */
    public static Object EnterServlet(TraceTag p_tag, Object p_servlet, Object p_httpRequest, Object p_httpResponse, int p_uemAdditionalInfo,
        boolean installResponseHook, boolean installServletOutputStreamHook) {
        // Returns before touching depth when an argument is null. ExitServlet returns on the same
        // null checks before its decrement, so increments and decrements stay paired.
        if (p_tag == null || p_httpRequest == null || p_httpResponse == null) {
            return p_httpResponse;
        }
        final UemState state = UemSensor.getState(p_tag);
        // Depth is raised for every call with non-null arguments, including non-jakarta objects
        // and non-traced requests. The returned value drives the depth == 0 and gzip depth checks
        // below.
        final int depth = state.incrementDepth();
        Object res = p_httpResponse;

        // Debug is decided from the request wrapper already stored on the shared state, if any,
        // because this call's wrapper is only obtained further down.
        final boolean debug = isDebug(state.requestWrapper != null ? state.requestWrapper.getUemAttribute() : null);
        try {

            if (debug) {
                Logger.logDebug("uem       ", "EnterServlet(" + depth + ")");
                Logger.logDebug("uem       ", p_servlet.getClass().getName());
            }

            if (!(p_httpRequest instanceof HttpServletRequest)) {
                return res;
            }

            if (!(p_httpResponse instanceof HttpServletResponse)) {
                return res;
            }

            HttpServletRequest httpRequest = (HttpServletRequest) p_httpRequest;
            HttpServletResponse httpResponse = (HttpServletResponse) p_httpResponse;

            UemServletRequestWrapperInterface uemRequest = HttpServletRequestUtils.toServletRequestWrapper(httpRequest, state);
            UemAttribute uemAttribute = uemRequest.getUemAttribute();

            // run the app server configuration detection
            AppServerConfigDetection.instance().performAppServerConfigDetection(UemSensor.getState(p_tag), p_servlet, uemAttribute.getContextPath(), debug);
            // Config detection runs on every call with this servlet and the context path before
            // the application configuration is read. ExitServlet disables detection when depth is
            // back at 0.
            ApplicationConfiguration applicationConfiguration = uemAttribute.getApplication();

            // Non-traced requests get no injector and no cookie. If the block-in-all-agents bit is
            // set, the injection header is written with the value block.
            if (!isTracingRequest(p_uemAdditionalInfo)) {
                if (isBlockInjectionInAllAgents(p_uemAdditionalInfo)) {
                    HttpServletResponseUtils.setResponseHeader(httpResponse, "X-OneAgent-JS-Injection", "block");
                }

                return p_httpResponse;
            }

            // check for server side includes
            uemRequest.checkServerSideIncludes(p_servlet, state.getDepth());

            // set the injection header and the state cookie on the outermost request
            if (depth == 0) {
                // Runs before any injector is installed below, so header and cookie are added to
                // the response before it can be replaced by a wrapper.
                processHttpRequest(p_tag, state, uemRequest, httpResponse, applicationConfiguration, debug);
            }

            // we have to instrument the response
            if (isInstrumentResponse(p_uemAdditionalInfo)) {
                // The injection point decides where the injector goes: BeforeOutmost only at depth
                // 0, BeforeInnermost at every depth, Automatic at depth 0 or right inside a
                // detected gzip filter, and Custom only in the servlet or filter whose class name
                // equals the configured class.
                SerializationConstants.InjectionPoint injectionPoint = applicationConfiguration.getInjectionSettings().getInjectionPoint();

                if (depth == 0 && injectionPoint.equals(SerializationConstants.InjectionPoint.BeforeOutmost)) {
                    res =
                        installAgentInjector(state, httpRequest, httpResponse, uemAttribute, installResponseHook, installServletOutputStreamHook, debug,
                            depth);
                }
                else if (injectionPoint.equals(SerializationConstants.InjectionPoint.BeforeInnermost)) {
                    // Called at each depth. installAgentInjector returns the response unchanged
                    // whenever isAgentInjecting already reports an injector for it.
                    res =
                        installAgentInjector(state, httpRequest, httpResponse, uemAttribute, installResponseHook, installServletOutputStreamHook, debug,
                            depth);
                }
                else if (injectionPoint.equals(SerializationConstants.InjectionPoint.Automatic)) {
                    // ExitServlet resets this class name to null.
                    uemAttribute.currentServletOrFilterFQN = p_servlet.getClass().getName();
                    // Records the depth of a servlet, filter or response matching the gzip
                    // patterns in gzipFilterDepth.
                    detectGzip(uemAttribute, p_servlet, httpResponse, depth, state);
                    // Example: a gzip filter matched at depth 1 stores gzipFilterDepth = 1. The
                    // next servlet entered at depth 2, provided its own class does not match the
                    // gzip patterns, satisfies 1 + 1 == 2, resets the field to -1 and installs
                    // there. The reset limits this to one nested installation per detection.
                    if (depth == 0) {
                        // initialize agent injection at the outermost servlet / filter
                        res =
                            installAgentInjector(state, httpRequest, httpResponse, uemAttribute, installResponseHook, installServletOutputStreamHook,
                                debug, depth);
                    }
                    else if (uemAttribute.gzipFilterDepth >= 0 && (uemAttribute.gzipFilterDepth + 1) == depth) {
                        // clear gzip filter depth
                        uemAttribute.gzipFilterDepth = -1;
                        // initialize agent injection directly inside the detected GZIP filter
                        res =
                            installAgentInjector(state, httpRequest, httpResponse, uemAttribute, installResponseHook, installServletOutputStreamHook,
                                debug, depth);
                    }
                }
                else if (injectionPoint.equals(SerializationConstants.InjectionPoint.Custom)) {
                    // Compared by exact runtime class name, so a subclass with a different name
                    // does not match.
                    if (p_servlet.getClass().getName().equals(applicationConfiguration.getInjectionSettings().getInjectionPointClass())) {
                        res =
                            installAgentInjector(state, httpRequest, httpResponse, uemAttribute, installResponseHook, installServletOutputStreamHook,
                                debug, depth);
                    }
                }

                HealthCheckInfo healthCheckInfo = uemAttribute.healthCheckInfo();
                // If no earlier step set a health-check result, an enabled health check reports
                // OK, or OK_BUT_PERCENTAGE when the application's injection percentage is active.
                if (healthCheckInfo.isHealthCheckEnabled() && healthCheckInfo.getHealthCheckResult() == null) {
                    if (applicationConfiguration.isInjectionPercentageActive()) {
                        HttpServletResponseUtils.setHealthCheckStatus(httpResponse, HealthCheckResult.OK_BUT_PERCENTAGE, uemAttribute);
                        return res;
                    }

                    HttpServletResponseUtils.setHealthCheckStatus(httpResponse, HealthCheckResult.OK, uemAttribute);
                }

                return res;
            }

            // Reached for traced requests without the response-instrumentation bit; no injector is
            // installed.
            if (debug) {
                Logger.logDebug("uem inject", "Agent will not be injected (!isInjectAgent && injection: "
                    + applicationConfiguration.getInjectionSettings().getInjectionMode() + ")");
            }

            // handle special case for non-injection
            if (depth == 0 && uemAttribute.getBehavior().enablesHealthCheck() && !httpResponse.isCommitted()) {
                // Only the outermost call writes this status, and only while the response is not
                // committed and the request's behavior enables health checks. The value written is
                // whatever result the attribute already holds.
                HttpServletResponseUtils.setHealthCheckStatus(httpResponse, uemAttribute.healthCheckInfo().getHealthCheckResult(), uemAttribute);
            }

            return p_httpResponse;
        }
        catch (Exception e) {
            // res is returned after an exception. It may already be a new wrapper if the failure
            // came after installAgentInjector.
            userExperienceSensor.logException(e, "EnterServlet");
        }

        return res;
    }

    /**
     * Callback invoked when a Servlet / Filter finishes its processing.
     */
    public static void ExitServlet(TraceTag p_tag, Object p_httpRequest, Object p_httpResponse, int p_uemAdditionalInfo, boolean p_clearRequestHook,
        boolean p_clearResponseHook, boolean p_cleanServletOutputStream) { // NO_UCD

        // state stays null if getState throws, which keeps the finally block from resetting
        // anything.
        UemState state = null;
        if (p_tag == null || p_httpRequest == null || p_httpResponse == null) {
            return;
        }
        try {
            state = UemSensor.getState(p_tag);

            if (state.requestWrapper != null) {
                // Clears the class name that EnterServlet's Automatic branch stored.
                state.requestWrapper.getUemAttribute().currentServletOrFilterFQN = null;
            }
            // The decrement comes first, so every getDepth() below is compared against the values
            // EnterServlet used, such as the installation depth checked for the response hook.
            state.decrementDepth();

            boolean debug = isDebug(null);

            // clear prepared appConfig of AppServerConfigDetection
            if (state.getDepth() == 0) {
                // Config detection stays active across nested servlets and is switched off only
                // when depth reaches 0.
                AppServerConfigDetection.instance().disableAppServerConfigDetection(debug);
            }

            if (debug) {
                Logger.logDebug("uem       ", "ExitServlet(" + state.getDepth() + ")");
            }

            // The request hook set for the outermost call is removed only at depth 0, and only
            // when the caller asks for it.
            if ((p_clearRequestHook) && (state.getDepth() == 0)) {
                FieldAccessorInterface<Object> requestHookField =
                    UemSensor.get().getReflectiveInvoker().getField(Object.class, p_httpRequest, "dynatraceRequestHook");
                if (requestHookField != null) {
                    requestHookField.set(null);
                }
            }

            // For asynchronous requests the response hook is kept, and the injectors are not
            // flushed here.
            if (p_clearResponseHook && !state.isAsync) {
                if (debug) {
                    Logger.logDebugF("uem       ", "clearing response hook on '%s'", Reflection.getObjectId(p_httpResponse));
                }

                JavaScriptAgentInjectable injectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(p_httpResponse, false);
                // Only the exit at the injectable's own installation depth flushes it and then
                // clears the response hook field. Exits at other depths leave both alone, and
                // flushing happens before the field is set to null.
                if (injectable != null && injectable.getInstallationDepth() == state.getDepth()) {
                    injectable.flushInternals();
                    FieldAccessorInterface<Object> responseHookField =
                        UemSensor.get().getReflectiveInvoker().getField(Object.class, p_httpResponse, "dynatraceResponseHook");

                    if (responseHookField != null && responseHookField.exists()) {
                        responseHookField.set(null);
                    }
                }
            }

            // Debug output at depth 0 lists the response wrapper chain from the outermost wrapper
            // down to the first object that is not a wrapper.
            if (debug && state.getDepth() == 0) {
                Logger.logDebug("uem       ", "Response wrappers: ");
                Object cur = p_httpResponse;
                while (cur instanceof HttpServletResponseWrapper) {
                    Logger.logDebugF("uem       ", " - '%s'", cur.getClass().getCanonicalName());
                    cur = ((HttpServletResponseWrapper) cur).getResponse();
                }
                if (cur != null) {
                    Logger.logDebugF("uem       ", " - '%s'", cur.getClass().getCanonicalName());
                }
            }

            // Everything below applies only when the caller's flags mark the request as traced and
            // carry the inject-agent bit.
            if (!isTracingRequest(p_uemAdditionalInfo) || !isInjectAgent(p_uemAdditionalInfo)) {
                return;
            }

            // EnterServlet pushes only when an injector is installed, so pop is called only on a
            // non-empty collection.
            if (!state.javaScriptAgentInjectables.isEmpty()) {
                state.javaScriptAgentInjectables.pop();
            }

            if (!state.isAsync) {
                // The flush uses the response as this servlet sees it, and is skipped for
                // asynchronous requests.
                HttpServletResponseUtils.flushAgentInjectors(p_httpResponse, debug);
            }

            if (debug && state.getDepth() == 0) {
                Logger.logDebug("uem       ", "\n\n\n");
            }
        }
        catch (Exception e) {
            userExperienceSensor.logException(e, "ExitServlet");
        }
        finally {
            // For asynchronous requests the per-tag state is reset once depth is back at 0, even
            // when an exception occurred above.
            if (p_tag != null && state != null && state.isAsync && state.getDepth() == 0) {
                UemSensor.resetUemState(p_tag);
            }
        }
    }

    /**
     * handle the request, set the injection header and establish the state cookie.
     */
    private static void processHttpRequest(final TraceTag p_tag, UemState uemState, UemServletRequestWrapperInterface request, HttpServletResponse response,
        ApplicationConfiguration applicationConfiguration, final boolean logDebug) throws Exception {
        // Called by EnterServlet only at depth 0 for traced requests. The injection header is set
        // when the request's injection rule is active, unless
        // DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava is on.
        if (logDebug) {
            Logger.logDebugF("uem       ", "processHttpRequest(%s)", request.getUemAttribute().requestURL);
        }

        // set OneAgent-JavaScript-Injection header when injection is active
        if (!DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava && request.getUemAttribute().getInjectionRule().isInjectionActive()) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "processHttpRequest: set header '%s' onto response.", "X-OneAgent-JS-Injection");
            }
            HttpServletResponseUtils.setResponseHeader(response, "X-OneAgent-JS-Injection", "true");
        }

        // OPTIONS requests never receive the state cookie. For other methods, the server id is
        // stamped onto the cookie before it is evaluated and added.
        if (request.getRequestMethod() != RequestMethod.OPTIONS) {
            request.getUemAttribute().getStateCookie().setServerId(uemState.serverId);
            if (request.getUemAttribute().getStateCookie().shouldBePutOntoResponse()) {
                HttpServletResponseUtils.addStateCookie(applicationConfiguration, request, response);
            }
        }
    }

    /**
     * installs the agent injector, either via the response hook or by wrapping the response
     */
    public static Object installAgentInjector(UemState state, HttpServletRequest request, HttpServletResponse httpServletResponse, UemAttribute uemAttribute,
        boolean installResponseHook, boolean installServletOutputStreamHook, boolean debug, int depth) {
        // Returns the object the caller must pass on as the response: a new
        // AgentInjectingResponseWrapper on the wrapping path, otherwise the given response,
        // including whenever a guard below stops installation.
        if (debug) {
            Logger.logDebugF("uem       ", "installAgentInjector(state: %s, request: %s, httpResponse: %s, installResponseHook: %s)", state,
                Reflection.getObjectId(request), Reflection.getObjectId(httpServletResponse), installResponseHook);
        }
        // The guards run in order: response eligibility, an injector already present, then the
        // inject-agent bit of the shared trace state, not of the caller's flags.
        if (!HttpServletResponseUtils.shouldBeInstrumented(httpServletResponse, state, installResponseHook, uemAttribute)) {
            return httpServletResponse;
        }

        if (HttpServletResponseUtils.isAgentInjecting(httpServletResponse, installResponseHook, uemAttribute)) {
            return httpServletResponse;
        }

        if (!isInjectAgent(state.uemTraceState)) {
            if (debug) {
                Logger.logDebugF("uem       ", Logger.Padding.ABORT, "installAgentInjector - will not install agent injector: !isInjectAgent");
            }

            return httpServletResponse;
        }

        ApplicationConfiguration appConfig = uemAttribute.getApplication();
        // A missing JavaScript agent version only records a health-check status; installation
        // still continues.
        checkJavaScriptAgentVersion(appConfig, httpServletResponse, uemAttribute, debug);

        // install the agent injector via the response hook
        if (installResponseHook) {
            if (debug) {
                Logger.logDebugF("uem       ", "installing AgentInjectingResponseHook on response '%s'",
                    httpServletResponse.getClass().getName());
            }

            FieldAccessorInterface<Object> uemResponseHook = HttpServletResponseUtils.getUemResponseHook(httpServletResponse);
            // A response without the hook field gets no injector even though the hook path was
            // requested. No wrapper is used in its place.
            if (!uemResponseHook.exists()) {
                return httpServletResponse;
            }

            DynatraceUemResponseHook compuwareUemResponseHook;

            // Reuses a hook already in the field, such as the outer hook from
            // InitializeHttpResponseInstrumentation, and adds the injector to it. A new
            // agent-injecting hook is created and stored only when the field is empty.
            Object existingHook = uemResponseHook.get();
            if (existingHook != null) {
                compuwareUemResponseHook = (DynatraceUemResponseHook) existingHook;
                compuwareUemResponseHook.installAgentInjector(state, uemAttribute, appConfig.isRecompressionEnabled(), installServletOutputStreamHook,
                    debug, depth);
            }
            else {
                compuwareUemResponseHook =
                    DynatraceUemResponseHook.createAgentInjectingResponseHook(httpServletResponse, state, uemAttribute, appConfig.isRecompressionEnabled(),
                        installServletOutputStreamHook, depth);

                uemResponseHook.set(compuwareUemResponseHook);
            }

            JavaScriptAgentInjectable javaScriptAgentInjectable = compuwareUemResponseHook.getJavaScriptAgentInjectable();
            // A null injectable from the hook is not pushed.
            if (javaScriptAgentInjectable != null) {
                state.javaScriptAgentInjectables.push(javaScriptAgentInjectable);
            }

            return httpServletResponse;
        }
        else {
            if (debug) {
                Logger
                    .logDebugF("uem       ", "Wrapping HttpServletResponse of class %s with AgentInjectingResponseWrapper",
                        httpServletResponse.getClass().getName());
            }

            // Wrapper path: the new wrapper is itself the injectable. It is pushed onto the shared
            // stack and must replace the original response in the caller.
            AgentInjectingResponseWrapper ret =
                new AgentInjectingResponseWrapper(state, uemAttribute, httpServletResponse, appConfig.isRecompressionEnabled(),
                    installServletOutputStreamHook, depth);
            state.javaScriptAgentInjectables.push(ret);
            return ret;
        }
    }

    /**
     * Activate special weblogic.servlet.internal.ServletResponseImpl handling
     */
    public static boolean EnterWeblogicJspWriterImpl(Object p_response, boolean isRequestTransformationEnabled, boolean isResponseTransformationEnabled) {

        // Returns false when the hook path is enabled but no hook is set, or when setting up the
        // special stream fails. It returns true otherwise, including for every response class
        // other than the one named below.
        if (isDebug()) {
            Logger.logDebug("uem       ", "EnterJspWriterImpl");
        }

        if (isResponseTransformationEnabled) {
            FieldAccessorInterface<Object> uemResponseHook = HttpServletResponseUtils.getUemResponseHook(p_response);
            // A missing or empty hook field returns false before any unwrapping.
            if (!uemResponseHook.exists() || (uemResponseHook.get() == null)) {
                return false;
            }
        }

        Reference<JavaScriptAgentInjectable> javaScriptAgentInjectable = new Reference<JavaScriptAgentInjectable>();
        // The null tag skips UnwrapResponse's health-check marking. The reference receives the
        // first agent injectable found.
        Object responseUnwrapped = UnwrapResponse(p_response, null, javaScriptAgentInjectable, isResponseTransformationEnabled);

        Class<?> responseClass = responseUnwrapped.getClass();

        if (isDebug()) {
            Logger.logDebug("uem       ", "  original response instanceof " + responseClass.getName());
        }

        // The internal response class is compared by name, so no reference to that class is needed
        // here.
        if (!"weblogic.servlet.internal.ServletResponseImpl".equals(responseClass.getName())) {
            return true;
        }

        try {
            // Only an injectable that is still fresh gets the container's own output stream. It is
            // obtained by reflectively calling getOutputStreamNoCheck on the unwrapped response
            // and handed to setSpecialOutputStream.
            if (javaScriptAgentInjectable.isPresent() && javaScriptAgentInjectable.get().isFresh()) {
                if (isDebug()) {
                    Logger.logDebug("uem       ", "  response is fresh");
                }
                Method getOutputStreamNoCheck = responseClass.getMethod("getOutputStreamNoCheck");
                if (getOutputStreamNoCheck == null) {
                    return true;
                }
                if (isDebug()) {
                    Logger.logDebug("uem       ", "  found method getOutputStreamNoCheck");
                }
                ServletOutputStream outputStream = (ServletOutputStream) getOutputStreamNoCheck.invoke(responseUnwrapped);

                if (outputStream != null) {
                    if (isDebug()) {
                        Logger.logDebug("uem       ", "  outputStream instanceof " + outputStream.getClass().getName()
                            + "; calling setSpecialOuputStream(...) on JavaScriptAgentInjectable");
                    }
                    javaScriptAgentInjectable.get().setSpecialOutputStream(outputStream);
                }

            }
        }
        catch (Exception e) {
            // Reflection failures are logged and reported as false.
            userExperienceSensor.logException(e, "EnterWeblogicJspWriterImpl");
            return false;
        }

        return true;
    }

    /**
     * Registers UemFilter on a servlet context, at most once overall because of
     * applicationContextInitialized, and only while the debug flag checked below is on.
     */
    public static void ApplicationListenersContextInitializedEnter(Object p_servletContextEvent, boolean isRequestInstrumentationEnabled,
        boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled) {

        if (p_servletContextEvent == null) {
            return;
        }

        // The flag is checked before compareAndSet, so while it is off the guard stays false and a
        // later call can still register.
        if (!DebugFlags.debugUemUseFilterForInstrumentationJava) {
            return;
        }

        if (!applicationContextInitialized.compareAndSet(false, true)) {
            return;
        }

        if (Logger.isLoggable(Logger.LogLevel.INFO)) {
            Logger
                .logInfo("uem       ",
                    "flag 'debugUemUseFilterForInstrumentationJava' is enabled. Attempting to install UemFilter for static resources on WildFly/undertow.io");
        }
        // The argument is used only when it is itself a ServletContext. Any other object registers
        // nothing, even though the guard has already been set to true.
        if (p_servletContextEvent instanceof ServletContext) {
            try {
                final String filterName = "UemFilter";
                Class<?> servletContextClass = p_servletContextEvent.getClass();

                // register the filter reflectively via ServletContext.addFilter
                Method registryMethod = servletContextClass.getMethod("addFilter", String.class, Filter.class);
                // addFilter is looked up and invoked on the runtime class, and the registration
                // object it returns is driven reflectively in the same way.
                Object dynamicFilterRegistration =
                    registryMethod.invoke(p_servletContextEvent, new Object[] { filterName,
                        new UemFilter(isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled) });

                Method addMappingForUrlPatternsMethod =
                    dynamicFilterRegistration.getClass().getMethod("addMappingForUrlPatterns", EnumSet.class, boolean.class, String[].class);
                addMappingForUrlPatternsMethod.invoke(dynamicFilterRegistration, new Object[] { null, false, new String[] { "/*" } });

                Method setAsyncSupportedMethod = dynamicFilterRegistration.getClass().getMethod("setAsyncSupported", boolean.class);
                // Async support is enabled so the filter can take part in asynchronous request
                // chains.
                setAsyncSupportedMethod.invoke(dynamicFilterRegistration, true);

                if (Logger.isLoggable(Logger.LogLevel.INFO)) {
                    Logger.logInfo("uem       ", filterName + " was successfully registered");
                }
            }
            catch (Throwable ex) {
                // Throwable is caught, so even linkage errors during registration are only logged
                // and context initialization continues.
                userExperienceSensor.logException(ex,
                    "exception while trying to register UemFilter. UemInstrumentation will continue to work.");
            }
        }
    }

    /**
     * Sets a health check info if the JavaScript agent version of the application is not available
     */
    public static void checkJavaScriptAgentVersion(ApplicationConfiguration applicationConfiguration, HttpServletResponse response, UemAttribute uemAttribute,
        final boolean logDebug) {
        // Only requests flagged as health checks are examined. A null application configuration
        // also skips the version check.
        if (!uemAttribute.isHealthCheck()) {
            return;
        }

        final JavaScriptAgentHandler javaScriptAgentHandler = UemConfigurationManager.instance().getJavaScriptAgentHandler();
        if ((applicationConfiguration != null) && !javaScriptAgentHandler.hasVersion(applicationConfiguration.jsAgentversion)) {
            if (logDebug) {
                Logger.log(Logger.LogLevel.WARNING, "uem       ",
                    String.format("JavaScriptAgent version provided by application '%s' (%d) does not match version(s) in JavaScriptAgentHandler (%s)",
                        applicationConfiguration.getApplicationId(), applicationConfiguration.jsAgentversion, StringUtils.join(javaScriptAgentHandler
                            .getVersions(), ", ")));
            }
            // JS_AGENT_MISSING is written whenever the handler lacks the application's version.
            // The warning is logged only when debug is on.
            HttpServletResponseUtils.setHealthCheckStatus(response, HealthCheckResult.JS_AGENT_MISSING, uemAttribute);
        }
    }

    /**
     * Determines if the servlet / filter or the response provides GZIP Encoding
     */
    public static void detectGzip(UemAttribute uemAttribute, Object servletOrFilter, HttpServletResponse response, int currentDepth, UemState state) {
        final boolean logDebug = isDebug(uemAttribute);
        // A matching servlet or filter always overwrites gzipFilterDepth with the current depth.
        // The response patterns are consulted only while no depth is recorded (-1). Example: a
        // recorded depth of 1 skips the response check at depth 2, but a class match at depth 2
        // still moves it to 2.
        if (UemConfigurationManager.instance().getGzipDetectionConfig().servletOrFilterMatchesPatterns(servletOrFilter, currentDepth, logDebug)) {
            uemAttribute.gzipFilterDepth = currentDepth;
            return;
        }

        // otherwise check the response, unless gzip was already detected
        if (uemAttribute.gzipFilterDepth == -1
            && UemConfigurationManager.instance().getGzipDetectionConfig().httpResponseMatchesPatterns(response, currentDepth, logDebug)) {
            uemAttribute.gzipFilterDepth = currentDepth;
        }
    }

    /**
     * Checks whether the request path is configured as a special request.
     */
    public static boolean IsSpecialWebRequest(TraceTag p_tag, Object p_request) {
        // Read-only check with no wrapping, state change or response writing. It returns false for
        // a missing or non-jakarta request, when capture is not allowed, or when no RequestURL can
        // be built, and otherwise asks the UEM configuration whether the URL's path is a special
        // request.
        if (p_tag == null || p_request == null || !userExperienceSensor.mayCapture()) {
            return false;
        }

        if (!(p_request instanceof HttpServletRequest)) {
            return false;
        }

        RequestURL requestURL = HttpServletRequestUtils.getRequestURL((HttpServletRequest) p_request);
        if (requestURL == null) {
            return false;
        }
        return UemConfigurationManager.instance().getUemConfiguration().isSpecialRequest(requestURL.getPath());
    }

}
