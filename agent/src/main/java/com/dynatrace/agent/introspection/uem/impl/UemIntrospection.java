/*
 * Static entry points that instrumented servlet container code calls around each HTTP request to
 * answer special requests, decide whether a request is traced and gets the JavaScript agent, and
 * install or remove the request and response wrappers or reflective hook fields that do the
 * injection. All methods share a per-tag UemState from UemSensor.getState, whose depth counter is
 * raised in EnterServlet and lowered in ExitServlet; depth 0 marks the call made by the server
 * rather than by another servlet or filter, and much of the work runs only there. IsTracingRequest
 * returns an int bit state that callers pass back into the later methods as taggingState, where
 * bit tests such as isInstrumentRequest, isTracingRequest and isInjectAgent gate each step.
 * Failures inside the hooks are mostly caught and logged so the host request still proceeds.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.servlet.impl.JavaxHttpServletRequestWrapper;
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
import com.dynatrace.agent.util.HttpUtil;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.DynatraceUemRequestHook;
import javax.servlet.http.DynatraceUemResponseHook;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Holds only static methods; the sensor, isDebug, the taggingState bit tests and
 * STATE_TRACE_REQUEST come from the superclass UemIntrospectionHelper.
 */
public final class UemIntrospection extends UemIntrospectionHelper {

	/**
	 * Guards the fallback filter registration in ApplicationListenersContextInitializedEnter;
	 * compareAndSet lets only the first call through, no matter how many contexts initialize.
	 */
	public static final AtomicBoolean applicationContextInitialized = new AtomicBoolean(false);

	/**
	 * Returns true when the request was consumed as a special request, or was already handled as
	 * one, so the caller can skip normal processing; false lets the request continue. Checks run
	 * cheapest first: null tag, capture permission, servlet types, ignored URI prefixes, then
	 * wrapper setup.
	 */
	public static boolean HandleSpecialWebRequests(final TraceTag tag, final Object request, final Object response) {
		UemState uemState;
		UemServletRequestWrapperInterface uemRequestWrapper;
		UemAttribute uemAttribute;
		HttpServletRequest currentRequest;
		HttpServletResponse currentResponse;
		String requestURI;
		AbstractSpecialRequest handler;
		long currentTime;
		boolean debug;

		if (tag == null) {
			return false;
		}

		// Only the case where both are null exits here; a single null still fails one of the
		// instanceof checks below.
		if ((request == null) && (response == null)) {
			return false;
		}

		if (!userExperienceSensor.mayCapture()) {
			return false;
		}

		// The state is fetched before the type checks but only used once both objects are known to
		// be HTTP servlet types.
		uemState = UemSensor.getState(tag);

		if (!(request instanceof HttpServletRequest)) {
			return false;
		}

		if (!(response instanceof HttpServletResponse)) {
			return false;
		}

		// Captured once so the special request handler works with one timestamp for the whole
		// call.
		currentTime = Agent.getClusterTimeMillis();

		debug = isDebug();

		if (debug) {
			Logger.logDebugF("uem       ", "UemIntrospection.HandleSpecialWebRequests request=%s, response=%s", Reflection.getObjectId(request),
					Reflection.getObjectId(response));
		}

		currentRequest = (HttpServletRequest) request;
		currentResponse = (HttpServletResponse) response;

		/* check request prefix */
		requestURI = HttpServletRequestUtils.getRequestURI(currentRequest);

		// Ignored URIs leave without touching the state or building a request wrapper.
		if (HttpUtil.isSpecialIgnoredRequest(requestURI)) {
			return false;
		}

		// Stored request and response wrappers on the state are cleared only at the outermost
		// call; nested calls keep whatever is already there.
		if (uemState.getDepth() == 0) {
			uemState.clearRequestResponseWrappers();
		}

		uemRequestWrapper = HttpServletRequestUtils.toServletRequestWrapper(currentRequest, uemState);

		// Debugging state and server id are recomputed on every call that gets this far, nested or
		// not; IsTracingRequest later reads serverId from the same state for session id generation
		// and the state cookie.
		uemState.debuggingState = DebuggingState.createDebuggingState(uemRequestWrapper, uemState.getUemConfig());

		uemState.serverId = uemRequestWrapper.determineServerId();

		if (debug) {
			Logger.logDebugF("uem       ", "UemAttribute: %s, HttpRequest (hash): %d", uemRequestWrapper.getUemAttribute(), currentRequest.hashCode());
		}

		uemAttribute = uemRequestWrapper.getUemAttribute();

		// this request has already been handled as a special web request
		// we can only know this for sure by checking for a special request attribute
		// flag on the UemAttribute
		if (uemAttribute.specialRequestHandled) {
			if (debug) {
				Logger.logDebug("uem       ", "request has already been handled as special web request (by special request attribute flag on UemAttribute)");
				Logger.logDebug("uem       ", "clearing UemAttribute");
			}
			// Clearing the attribute's properties and returning true happens at any depth, before
			// the depth check below, so the handled flag short-circuits nested calls as well.
			uemAttribute.clearProperties();
			return true;
		}

		// only handle special requests on the outermost level
		if (uemState.getDepth() != 0) {
			return false;
		}

		/* set health check status in response header if necessary */
		HttpServletResponseUtils.validateHealthCheck(uemAttribute, currentResponse, debug);

		/* perform special request handling if necessary */
		handler = AbstractSpecialRequest.createSpecialWebRequest(uemRequestWrapper, uemState, currentTime);
		// A null handler means the URI is not special; the health check header has by now been
		// validated for regular depth-0 requests too.
		if (handler == null) {
			/* regular request */
			return false;
		}

		// The handler writes its answer through a response wrapper and its boolean result becomes
		// this method's result.
		return handler.handle(new UemServletResponseWrapperImpl(currentResponse));
	}

	/**
	 * Returns the tagging bit state for this request: 0 when tag, request or response is null, the
	 * state's current uemTraceState for non-HTTP objects and nested calls, and otherwise the state
	 * after the injectability and blocking checks. Only the depth-0 path can set
	 * STATE_TRACE_REQUEST.
	 */
	public static int IsTracingRequest(final TraceTag tag, final Object request, final Object response) {
		HttpServletRequest currentRequest;
		HttpServletResponse currentResponse;
		UemServletRequestWrapperInterface uemRequestWrapper;
		UemAttribute uemAttribute;
		UemSessionState uemSessionState;
		UemState taggingState;

		if (tag == null) {
			return 0;
		}

		if (request == null) {
			return 0;
		}

		if (response == null) {
			return 0;
		}

		taggingState = UemSensor.getState(tag);

		// Non-HTTP request or response types return the existing bits unchanged instead of 0.
		if (!(request instanceof HttpServletRequest)) {
			return taggingState.uemTraceState;
		}

		if (!(response instanceof HttpServletResponse)) {
			return taggingState.uemTraceState;
		}

		currentRequest = (HttpServletRequest) request;
		currentResponse = (HttpServletResponse) response;

		uemRequestWrapper = HttpServletRequestUtils.toServletRequestWrapper(currentRequest, taggingState);
		uemAttribute = uemRequestWrapper.getUemAttribute();

		boolean debug = isDebug(uemAttribute);

		if (debug) {
			Logger.logDebug("uem       ", "UemIntrospection.IsTracingRequest");
		}

		if (taggingState.getDepth() != 0) { /* Depth 0 means==method called by server; otherwise it means called by another servlet or filter) */
			/* in this case, we prepare the UemAttribute if it was forwarded */
			if (uemAttribute.updateForwardUri(currentRequest.getAttribute("javax.servlet.forward.request_uri"), debug)) {
				// The container sets the standard forward.request_uri attribute when it forwards a
				// request; when updateForwardUri reports a change, the URL is rebuilt from the
				// forwarded request so that injection blocking is checked against the new target.
				RequestURL currentRequestURL = RequestURL.fromRequest(new JavaxHttpServletRequestWrapper(currentRequest), debug);

				// we only need check again active configuration blocking if the request gets forwarded
				uemRequestWrapper.checkInjectionBehavior(taggingState, currentRequestURL);
			}
			// Nested calls stop here, so cookies, session ids and health check headers are only
			// handled once per request.
			return taggingState.uemTraceState;
		}

		// query session and request servlet for easy access to their attributes
		UemUtils.prepareCommonRequest(uemRequestWrapper, debug);

		HttpServletResponseUtils.validateHealthCheck(uemAttribute, currentResponse, debug);

		/* check for state cookie */
		String stateCookieString = uemRequestWrapper.getStateCookie();
		// A missing or empty state cookie leaves the attribute's cookie object as it is.
		if (!StringUtils.isNullOrEmpty(stateCookieString)) {
			uemRequestWrapper.getUemAttribute().getStateCookie().setCookieValue(stateCookieString);
		}

		// Uses the server id that HandleSpecialWebRequests stored on the same state.
		UemUtils.generateAndSetSessionId(uemRequestWrapper, taggingState.serverId, debug);

		/* check if the host application is a mobile ADK user */
		MobileAdk mobileAdk = uemRequestWrapper.getMobileAdk();
		// Only a valid mobile ADK descriptor is copied into the state cookie.
		if (mobileAdk.isValid()) {
			if (debug) {
				Logger.logDebug("uem       ", "Found mobile ADK: " + mobileAdk.toString());
			}
			uemAttribute.getStateCookie().setMobileAdk(mobileAdk);
		}

		uemSessionState = new UemSessionState(uemRequestWrapper, uemAttribute, debug);

		/* check injectable and blocked requests */

		ApplicationConfiguration app = uemAttribute.getApplication();

		// A non-injectable request still gets its health check results written as headers, but the
		// trace bit is never set, so the later hooks treat it as untraced.
		if (!uemSessionState.isInjectable(taggingState, currentResponse.getClass(), app)) {
			for (final HealthCheckResult result : uemSessionState.getHealthCheckResults()) {
				HttpServletResponseUtils.setHealthCheckStatus(currentResponse, result, uemAttribute);
			}
			return taggingState.uemTraceState;
		}

		// The server id is put on the state cookie before shouldBePutOntoResponse is asked below.
		uemSessionState.prepareApplicationSessionState(uemAttribute.getApplication());
		uemAttribute.getStateCookie().setServerId(taggingState.serverId);

		// The cookie is not added for OPTIONS requests or when injection is blocked for the
		// application session.
		if (uemAttribute.getStateCookie().shouldBePutOntoResponse() && (uemRequestWrapper.getRequestMethod() != RequestMethod.OPTIONS)
				&& !uemSessionState.getApplicationSessionState().isBlockingInjection()) {
			HttpServletResponseUtils.addStateCookie(uemAttribute.getApplication(), uemRequestWrapper, currentResponse);
		}

		/* determine injection relevancy */
		if (uemSessionState.getApplicationSessionState().isBlockingInjection()) {
			/* blocked request, update healthCheckStatus and return */
			for (final HealthCheckResult result : uemSessionState.getHealthCheckResults()) {
				HttpServletResponseUtils.setHealthCheckStatus(currentResponse, result, uemAttribute);
			}

			// A blocked request returns the application session state's own int form rather than
			// taggingState.uemTraceState, and again without the trace bit.
			return uemSessionState.getApplicationSessionState().toIntState();
		}

		/* mark the tagging state as tracing request */
		taggingState.uemTraceState |= STATE_TRACE_REQUEST;

		// Relevance is checked after the trace bit is set, with the updated tagging state passed
		// in.
		uemSessionState.checkInjectionRelevance(uemAttribute.getApplication(), taggingState);

		// Health check results are written last so that anything recorded by
		// checkInjectionRelevance is included.
		for (final HealthCheckResult result : uemSessionState.getHealthCheckResults()) {
			HttpServletResponseUtils.setHealthCheckStatus(currentResponse, result, uemAttribute);
		}

		return taggingState.uemTraceState;
	}

	/**
	 * Returns either the given request or a CacheHookingRequestWrapper around it; the caller must
	 * pass the returned object on. Exceptions inside are logged and the original request is
	 * returned.
	 */
	public static Object InjectCacheHookingRequestWrapper(final TraceTag tag, final Object request, final int taggingState) {
		if (!isInstrumentRequest(taggingState)) {
			return request;
		}

		if (tag == null) {
			return request;
		}

		if (request == null) {
			return request;
		}

		try {
			HttpServletRequest currentRequest;
			UemServletRequestWrapperInterface uemRequestWrapper;
			UemState uemState;

			uemState = UemSensor.getState(tag);

			if (!(request instanceof HttpServletRequest)) {
				return request;
			}

			currentRequest = (HttpServletRequest) request;

			// Only the outermost call wraps; nested calls return the request as it came in,
			// already wrapped or not.
			if (uemState.getDepth() == 0) {
				uemRequestWrapper = HttpServletRequestUtils.toServletRequestWrapper(currentRequest, uemState);

				if (uemRequestWrapper.shouldBeWrapped()) {

					ApplicationConfiguration applicationConfiguration = uemRequestWrapper.getUemAttribute().getApplication();

					boolean debug = isDebug(uemRequestWrapper.getUemAttribute());

					if (debug) {
						Logger.logDebug("uem       ", "Wrapping HttpServletRequest of class " + request.getClass().getName() + " with CacheHookingRequestWrapper");
					}

					// Caching is decided per request from the application configuration and the
					// tagging bits.
					currentRequest = new CacheHookingRequestWrapper(currentRequest, uemRequestWrapper, applicationConfiguration,
							applicationConfiguration.isCachingEnabled(taggingState), debug);
				}
			}

			return currentRequest;
		} catch (Exception e) {
			userExperienceSensor.logException(e, "InjectCacheHookingRequestWrapper");
			return request;
		}
	}

	/**
	 * Counterpart of InjectCacheHookingRequestWrapper for containers whose request class carries a
	 * hook field: instead of wrapping, a request hook object is stored in that field by
	 * reflection. ExitServlet sets the field back to null when depth returns to 0.
	 */
	public static void InitializeHttpRequestInstrumentation(final TraceTag tag, final Object request, final int taggingState) {
		if (!isInstrumentRequest(taggingState)) {
			return;
		}

		if (tag == null) {
			return;
		}

		if (request == null) {
			return;
		}

		try {
			UemState uemState = UemSensor.getState(tag);

			if (request instanceof HttpServletRequest) {
				HttpServletRequest currentRequest = (HttpServletRequest) request;

				if (uemState.getDepth() == 0) {
					UemServletRequestWrapperInterface uemRequestWrapper = HttpServletRequestUtils.toServletRequestWrapper(currentRequest, uemState);
					ApplicationConfiguration applicationConfiguration = uemRequestWrapper.getUemAttribute().getApplication();

					FieldAccessorInterface<Object> hookField = UemSensor.get()
														  .getReflectiveInvoker()
														  .getField(Object.class, currentRequest, "dynatraceRequestHook");
					// A null accessor means the request class has no such field, and nothing is
					// installed.
					if (hookField != null) {
						DynatraceUemRequestHook uemHook = new DynatraceUemRequestHook(uemRequestWrapper, applicationConfiguration,
								applicationConfiguration.isCachingEnabled(taggingState), isDebug(uemRequestWrapper.getUemAttribute()));

						hookField.set(uemHook);
					}
				}
			}
		} catch (Exception e) {
			userExperienceSensor.logException(e, "InitializeHttpRequestInstrumentation");
		}
	}

	/**
	 * Response-side counterpart of InjectCacheHookingRequestWrapper: returns a
	 * CacheHookingResponseWrapper, or the given response when a check fails or an exception is
	 * logged.
	 */
	public static Object InjectCacheHookingResponseWrapper(final TraceTag tag, final Object request, final Object response, final int taggingState) {
		if (!isInstrumentResponse(taggingState)) {
			return response;
		}

		if (tag == null) {
			return response;
		}

		if (request == null) {
			return response;
		}

		if (response == null) {
			return response;
		}

		try {
			HttpServletResponse currentResponse;
			UemServletRequestWrapperInterface uemRequestWrapper;
			UemAttribute uemAttribute;
			UemState uemState;

			uemState = UemSensor.getState(tag);

			// The depth test comes before the type checks, so nested calls return at once.
			if (uemState.getDepth() != 0) {
				return response;
			}

			if (!(response instanceof HttpServletResponse)) {
				return response;
			}

			if (!(request instanceof HttpServletRequest)) {
				return response;
			}

			currentResponse = (HttpServletResponse) response;

			uemRequestWrapper = HttpServletRequestUtils.toServletRequestWrapper((HttpServletRequest) request, uemState);

			uemAttribute = uemRequestWrapper.getUemAttribute();

			boolean debug = isDebug(uemAttribute);

			if (debug) {
				Logger.logDebug("uem       ", "Wrapping HttpServletResponse of class " + response.getClass().getName() + " with CacheHookingResponseWrapper");
			}

			// false selects the wrapper mode of shouldBeInstrumented, matching the wrapper built
			// below rather than a response hook.
			if (!HttpServletResponseUtils.shouldBeInstrumented(currentResponse, uemState, false, uemAttribute)) {
				return currentResponse;
			}

			ApplicationConfiguration app = uemAttribute.getApplication();

			// The wrapper gets the server timing settings derived from the global UEM config, the
			// application and the request.
			return new CacheHookingResponseWrapper(currentResponse, uemState, app, app.isCachingEnabled(taggingState),
					ServerTimingFeatureConfig.getServerTimingFeatureConfig(uemState.getUemConfig(), app, uemRequestWrapper, debug));
		} catch (Exception e) {
			userExperienceSensor.logException(e, "InjectCacheHookingResponseWrapper");
			return response;
		}
	}

	/**
	 * Hook-field variant of InjectCacheHookingResponseWrapper: the outer response hook is stored
	 * in the response's hook field, and installAgentInjector later finds this hook there and
	 * installs the injector into it instead of creating a new one.
	 */
	public static void InitializeHttpResponseInstrumentation(final TraceTag tag, final Object request, final Object response,
			final int taggingState) {
		if (!isInstrumentResponse(taggingState)) {
			return;
		}

		if (tag == null) {
			return;
		}

		if (request == null) {
			return;
		}

		if (response == null) {
			return;
		}

		try {
			HttpServletResponse currentResponse;
			UemServletRequestWrapperInterface uemRequestWrapper;
			UemAttribute uemAttribute;
			UemState uemState;

			uemState = UemSensor.getState(tag);

			if (uemState.getDepth() != 0) {
				return;
			}

			if (!(response instanceof HttpServletResponse)) {
				return;
			}

			if (!(request instanceof HttpServletRequest)) {
				return;
			}

			uemRequestWrapper = HttpServletRequestUtils.toServletRequestWrapper((HttpServletRequest) request, uemState);

			uemAttribute = uemRequestWrapper.getUemAttribute();

			boolean debug = isDebug(uemAttribute);

			if (debug) {
				Logger.logDebugF("uem       ", "attempting to install HTTP response instrumentation hook on '%s'.", response.getClass().getName());
			}

			currentResponse = (HttpServletResponse) response;

			FieldAccessorInterface<Object> hookField = HttpServletResponseUtils.getUemResponseHook(currentResponse);

			// Response classes without the hook field get nothing installed.
			if (hookField != null) {
				ApplicationConfiguration app = uemAttribute.getApplication();

				DynatraceUemResponseHook uemHook = DynatraceUemResponseHook.createOuterResponseHook(currentResponse, uemState, uemAttribute,
						app, app.isCachingEnabled(taggingState),
						ServerTimingFeatureConfig.getServerTimingFeatureConfig(uemState.getUemConfig(), app, uemRequestWrapper, debug));

				hookField.set(uemHook);
			}
		} catch (Exception e) {
			userExperienceSensor.logException(e, "InitializeHttpResponseInstrumentation");
		}
	}

	/**
	 * Passing a null reference means no injectable is collected and, when a request wrapper exists
	 * on the state, the health check result is set to ORIGINAL_RESPONSE_REQUIRED.
	 */
	public static Object UnwrapResponse(final Object wrappedResponse, final TraceTag tag, boolean isOneAgentJsAgentInjectionEnabled) {
		return UnwrapResponse(wrappedResponse, tag, null, isOneAgentJsAgentInjectionEnabled);
	}

	/**
	 * Strips this agent's own response wrappers to reach the underlying response, optionally
	 * recording the outermost AgentInjectingResponseWrapper in the given reference. With the
	 * hook-based injection flag set, nothing is unwrapped and only the injectable from the hook is
	 * recorded.
	 */
	public static Object UnwrapResponse(final Object wrappedResponse, final TraceTag tag, Reference<JavaScriptAgentInjectable> javaScriptAgentInjectableReference, boolean isOneAgentJsAgentInjectionEnabled) {
		Object returnResponse = wrappedResponse;

		boolean debug = isDebug();

		// in case of OneAgent JS agent injection we don't need to unwrap the
		// response since we have no response wrapper
		if (isOneAgentJsAgentInjectionEnabled) {
			// In hook mode the response object is returned unchanged, since no wrapper of ours
			// sits around it.
			JavaScriptAgentInjectable javaScriptAgentInjectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(wrappedResponse, true);
			if (javaScriptAgentInjectable != null && javaScriptAgentInjectableReference != null) {
				javaScriptAgentInjectableReference.set(javaScriptAgentInjectable);
			}
			return returnResponse;
		}


		if (debug) {
			Logger.logDebug("uem       ", "Trying to unwrap response object");
		}

		// Only the two wrapper types of this agent are removed; the loop stops at the first
		// foreign wrapper. Example: AgentInjecting around CacheHooking around an application
		// wrapper around the container response returns the application wrapper.
		while ((returnResponse instanceof AgentInjectingResponseWrapper) || (returnResponse instanceof CacheHookingResponseWrapper)) {
			HttpServletResponseWrapper wrapper = (HttpServletResponseWrapper) returnResponse;

			// Once the reference holds a value, deeper wrappers are no longer recorded, so the
			// outermost injecting wrapper wins.
			if (javaScriptAgentInjectableReference != null && !javaScriptAgentInjectableReference.isPresent()) {
				if (wrapper instanceof AgentInjectingResponseWrapper) {
					javaScriptAgentInjectableReference.set((AgentInjectingResponseWrapper) wrapper);

					if (debug) {
						if (javaScriptAgentInjectableReference.isPresent()) {
							Logger.logDebugF("uem       ", "found wrapper of type '%s'. Setting onto given OptionalReference (if not yet found)",
									AgentInjectingResponseWrapper.class.getName());
						} else {
							Logger.logDebugF("uem       ", "given wrapper of type '%s' does not match required type '%s'. continuing search.",
									wrapper.getClass().getName(), AgentInjectingResponseWrapper.class.getName());
						}
					}
				}
			}

			returnResponse = wrapper.getResponse();
		}

		// get current state if possible, null otherwise
		UemState state = null;
		if (tag != null) {
			state = UemSensor.getState(tag);
		}

		// if state is set, no reference was given and a request wrapper exists, set a healthcheck result
		if (state != null && javaScriptAgentInjectableReference == null && state.requestWrapper != null) {
			// The log text names the class of the object the unwrapping stopped at.
			state.requestWrapper.getUemAttribute().healthCheckInfo().setHealthCheckResult(HealthCheckResult.ORIGINAL_RESPONSE_REQUIRED);
			state.requestWrapper.getUemAttribute().healthCheckInfo().setHealthCheckLog("original response required: " + returnResponse.getClass().getName());
		}

		return returnResponse;
	}

	/**
	 * Removes only CacheHookingRequestWrapper layers, stopping at the first other type; in hook
	 * mode the request is returned untouched.
	 */
	public static Object UnwrapRequest(final Object wrappedRequest, final TraceTag tag, boolean isOneAgentJsAgentInjectionEnabled) {

		Object returnRequest = wrappedRequest;

		// in case of OneAgent JS agent injection we don't need to unwrap the
		// request since we have no request wrapper
		if (isOneAgentJsAgentInjectionEnabled) {

			return returnRequest;
		}

		if (isDebug()) {
			Logger.logDebug("uem       ", "Trying to unwrap request object");
		}

		while (returnRequest instanceof CacheHookingRequestWrapper) {
			HttpServletRequestWrapper wrapper = (HttpServletRequestWrapper) returnRequest;

			returnRequest = wrapper.getRequest();
		}

		return returnRequest;
	}

	/**
	 * Runs on entry to every servlet or filter and returns the response object the caller must
	 * continue with, possibly a new AgentInjectingResponseWrapper. The null checks match those in
	 * ExitServlet, so each call that raises the depth here is paired with one that lowers it
	 * there.
	 */
	public static Object EnterServlet(final TraceTag tag, final Object servlet, final Object httpRequest, final Object httpResponse, final int taggingState,
			boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled) {
		UemState uemState;
		UemServletRequestWrapperInterface uemRequestWrapper;
		UemAttribute uemAttribute;

		if (tag == null) {
			return httpResponse;
		}

		if (httpRequest == null) {
			return httpResponse;
		}

		if (httpResponse == null) {
			return httpResponse;
		}

		uemState = UemSensor.getState(tag);

		// The depth is raised before any further checks so that ExitServlet's decrement stays
		// balanced even when this method returns early or throws; the local depth, not getDepth(),
		// drives the injection point decisions below.
		int depth = uemState.incrementDepth();

		Object returnValue = httpResponse;
		// Debug mode is taken from any request wrapper already on the state, since this call has
		// not built one yet.
		boolean debug = isDebug(uemState.requestWrapper == null ? null : uemState.requestWrapper.getUemAttribute());

		try {
			if (debug) {
				Logger.logDebug("uem       ", "EnterServlet(" + depth + ")");
				Logger.logDebug("uem       ", servlet.getClass().getName());
			}

			if (!(httpRequest instanceof HttpServletRequest)) {
				return returnValue;
			}

			if (!(httpResponse instanceof HttpServletResponse)) {
				return returnValue;
			}

			HttpServletRequest currentRequest = (HttpServletRequest) httpRequest;
			HttpServletResponse currentResponse = (HttpServletResponse) httpResponse;

			uemRequestWrapper = HttpServletRequestUtils.toServletRequestWrapper(currentRequest, uemState);
			uemAttribute = uemRequestWrapper.getUemAttribute();

			// Detection runs on every entry with the current servlet or filter; ExitServlet
			// disables it when the depth falls back to 0.
			AppServerConfigDetection.instance().performAppServerConfigDetection(UemSensor.getState(tag),
					servlet, uemAttribute.getContextPath(), debug);

			ApplicationConfiguration applicationConfiguration = uemAttribute.getApplication();

			// Untraced requests skip all injection and can only receive the blocking header.
			if (isTracingRequest(taggingState)) {

				// Receives the state's current depth rather than the local value returned by
				// incrementDepth.
				uemRequestWrapper.checkServerSideIncludes(servlet, uemState.getDepth());

				if (depth == 0) { /* called by server rather than a servlet or filter */
					// State cookie and injection header are written only by the outermost call,
					// before the response can be committed by inner code.
					processHttpRequest(tag, uemState, uemRequestWrapper, currentResponse, applicationConfiguration, debug);
				}

				if (isInstrumentResponse(taggingState)) {

					// The configured injection point picks where the injector goes: BeforeOutmost
					// only at depth 0, BeforeInnermost at every depth, Automatic at depth 0 or
					// just inside a detected gzip filter, and Custom only for the servlet or
					// filter whose class name matches. Repeated attempts end early in
					// installAgentInjector when the response already injects.
					SerializationConstants.InjectionPoint injectionPoint = applicationConfiguration.getInjectionSettings().getInjectionPoint();
					if (depth == 0 && injectionPoint.equals(SerializationConstants.InjectionPoint.BeforeOutmost)) {
						// handle injection point before outermost servlet or filter
						returnValue = installAgentInjector(uemState, currentRequest, currentResponse, uemAttribute, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled, debug, depth);
					} else if (injectionPoint.equals(SerializationConstants.InjectionPoint.BeforeInnermost)) {
						// handle injection point before innermost servlet or filter
						returnValue = installAgentInjector(uemState, currentRequest, currentResponse, uemAttribute, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled, debug, depth);
					} else if (injectionPoint.equals(SerializationConstants.InjectionPoint.Automatic)) {
						// handle automatic injection point
						uemAttribute.currentServletOrFilterFQN = servlet.getClass().getName();
						// first detect gzip filter, then install required hook
						detectGzip(uemAttribute, servlet, currentResponse, depth, uemState);

						// Example: a gzip filter detected at depth 1 lets the call at depth 2
						// install the injector inside it; the depth is reset to -1 first, so the
						// install happens only once.
						if (depth == 0) {
							// if depth == 0, install Agent Injector
							returnValue = installAgentInjector(uemState, currentRequest, currentResponse, uemAttribute, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled, debug, depth);
						} else if (uemAttribute.gzipFilterDepth >= 0 && (uemAttribute.gzipFilterDepth + 1) == depth) {
							// else if depth - 1 == gzipFilterDepth, install Agent Injector and reset gzipFilterDepth afterwards
							uemAttribute.gzipFilterDepth = -1;
							returnValue = installAgentInjector(uemState, currentRequest, currentResponse, uemAttribute, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled, debug, depth);
						}
					} else if (injectionPoint.equals(SerializationConstants.InjectionPoint.Custom)) {
						// compare servlet / filter FQN with custom FQN
						if (servlet.getClass().getName().equals(applicationConfiguration.getInjectionSettings().getInjectionPointClass())) {
							// handle custom injection point
							returnValue = installAgentInjector(uemState, currentRequest, currentResponse, uemAttribute, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled, debug, depth);
						}
					}

					// OK is written only when the health check is on and no earlier step has set a
					// result; OK_BUT_PERCENTAGE marks that injection percentage is active.
					HealthCheckInfo healthCheckInfo = uemAttribute.healthCheckInfo();
					if (healthCheckInfo.isHealthCheckEnabled() && healthCheckInfo.getHealthCheckResult() == null) {
						if (applicationConfiguration.isInjectionPercentageActive()) {
							HttpServletResponseUtils.setHealthCheckStatus(currentResponse, HealthCheckResult.OK_BUT_PERCENTAGE, uemAttribute);
						} else {
							HttpServletResponseUtils.setHealthCheckStatus(currentResponse, HealthCheckResult.OK, uemAttribute);
						}
					}
				} else {
					// Reached when the request is traced but response instrumentation is off.
					if (debug) {
						Logger.logDebug("uem inject", "Agent will not be injected (!isInjectAgent && injection: " + applicationConfiguration.getInjectionSettings().getInjectionMode() + ")");
					}
					// Headers cannot be changed once the response is committed, so the existing
					// result is only written at depth 0 on an uncommitted response.
					if (depth == 0 && uemAttribute.getBehavior().enablesHealthCheck() &&
						!currentResponse.isCommitted()) {
						HttpServletResponseUtils.setHealthCheckStatus(currentResponse, uemAttribute.healthCheckInfo().getHealthCheckResult(), uemAttribute);
					}
				}
			} else {
				// For untraced requests the blocking bit tells other agents not to inject, through
				// the JS injection header.
				if (isBlockInjectionInAllAgents(taggingState)) {
					HttpServletResponseUtils.setResponseHeader(currentResponse, "X-OneAgent-JS-Injection", "block");
				}
			}
		} catch (Exception e) {
			// After an exception the depth stays raised and the caller gets whatever response was
			// assigned before the failure.
			userExperienceSensor.logException(e, "EnterServlet");
		}

		return returnValue;
	}

	// end instrumentation of servlet or filter
	public static void ExitServlet(final TraceTag tag, final Object httpRequest, final Object httpResponse, final int taggingState, boolean isRequestInstrumentationEnabled,
			boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled) {
		if (tag == null) {
			return;
		}

		if (httpRequest == null) {
			return;
		}

		if (httpResponse == null) {
			return;
		}

		// possibly flush agent injector field within HttpServletResponse
		UemState uemState = null;
		boolean debug;
		try {
			uemState = UemSensor.getState(tag);
			if (uemState.requestWrapper != null) {
				// The current class name recorded for Automatic injection is cleared on every
				// exit.
				uemState.requestWrapper.getUemAttribute().currentServletOrFilterFQN = null;
			}
			// The depth drops before any other check, mirroring the increment done at the start of
			// EnterServlet.
			uemState.decrementDepth();
			debug = isDebug(null);

			if (uemState.getDepth() == 0) {
				// Config detection started on entries is switched off once the outermost servlet
				// or filter has left.
				AppServerConfigDetection.instance().disableAppServerConfigDetection(debug);
			}

			if (debug) {
				Logger.logDebug("uem       ", "ExitServlet(" + uemState.getDepth() + ")");
			}

			// clear request hook once on depth == 0
			if (isRequestInstrumentationEnabled && uemState.getDepth() == 0) {
				FieldAccessorInterface<Object> hookField = UemSensor.get().getReflectiveInvoker().getField(Object.class, httpRequest,
						"dynatraceRequestHook");
				if(hookField != null) {
					hookField.set(null);
				}
			}

			// clear response hook when leaving the depth it was installed at, unless asynchronous
			if (isResponseInstrumentationEnabled && !uemState.isAsync) {

				if (debug) {
					Logger.logDebugF("uem       ", "clearing response hook on '%s'", Reflection.getObjectId(httpResponse));
				}

				// false requests the injectable from the response's hook without the hook-mode
				// lookup used by UnwrapResponse.
				JavaScriptAgentInjectable javaScriptAgentInjectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(httpResponse, false);

				if (javaScriptAgentInjectable != null) {
					// The installation depth is the depth EnterServlet handed to
					// installAgentInjector; only the exit that brings getDepth() back to that
					// value flushes and removes the hook, so inner exits leave an outer injector
					// in place.
					if (javaScriptAgentInjectable.getInstallationDepth() == uemState.getDepth()) {

						// flush internals of injectable
						javaScriptAgentInjectable.flushInternals();

						FieldAccessorInterface<Object> hookField = UemSensor.get().getReflectiveInvoker().getField(Object.class, httpResponse,
								"dynatraceResponseHook");

						// Both the accessor and the field itself must exist before the hook is
						// cleared.
						if (hookField != null && hookField.exists()) {
							hookField.set(null);
						}
					}
				}
			}

			// At the outermost exit, debug mode lists each response wrapper from outside in,
			// ending with the innermost object.
			if (debug && uemState.getDepth() == 0) {
				Logger.logDebug("uem       ", "Response wrappers: ");
				Object cur = httpResponse;

				while (cur instanceof HttpServletResponseWrapper) {
					Logger.logDebugF("uem       ", " - '%s'", cur.getClass().getCanonicalName());
					cur = ((HttpServletResponseWrapper) cur).getResponse();
				}

				if (cur != null) {
					Logger.logDebugF("uem       ", " - '%s'", cur.getClass().getCanonicalName());
				}
			}

			// Popping and flushing injectors only applies to traced requests that inject the
			// agent.
			if (!isTracingRequest(taggingState)) {
				return;
			}

			if (!isInjectAgent(taggingState)) {
				return;
			}

			// Removes the entry most recently pushed by installAgentInjector; an empty stack is
			// left alone.
			if (!uemState.javaScriptAgentInjectables.isEmpty()) {
				// forget the last pushed agent injector
				uemState.javaScriptAgentInjectables.pop();
			}

			// Async requests skip flushing here, since their output continues after this exit.
			if (!uemState.isAsync) {
				HttpServletResponseUtils.flushAgentInjectors(httpResponse, debug);
			}

			if (debug && uemState.getDepth() == 0) {
				Logger.logDebug("uem       ", "\n\n\n");
			}

		} catch (Exception e) {
			userExperienceSensor.logException(e, "ExitServlet");
		} finally {
			// In the finally block so that an async request's state is reset after the outermost
			// exit even when an exception was logged.
			if (tag != null && uemState != null && uemState.isAsync && uemState.getDepth() == 0) {
				UemSensor.resetUemState(tag);
			}
		}
	}

	/**
	 * Outermost-only part of EnterServlet: writes the JS injection header when the injection rule
	 * is active, unless the debug flag restricts that header to actual injection, and adds the
	 * state cookie for non-OPTIONS requests.
	 */
	private static void processHttpRequest(final TraceTag tag, UemState uemState, UemServletRequestWrapperInterface requestWrapper, HttpServletResponse httpResponse,
			ApplicationConfiguration applicationConfiguration, boolean debug) throws Exception {
		if (debug) {
			Logger.logDebugF("uem       ", "processHttpRequest(%s)", requestWrapper.getUemAttribute().requestURL);
		}

		if (!DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava && requestWrapper.getUemAttribute().getInjectionRule().isInjectionActive()) {
			if (debug) {
				Logger.logDebugF("uem       ", "processHttpRequest: set header '%s' onto response.", "X-OneAgent-JS-Injection");
			}

			HttpServletResponseUtils.setResponseHeader(httpResponse, "X-OneAgent-JS-Injection", "true");
		}

		// The server id is set on the cookie before shouldBePutOntoResponse decides whether to
		// send it.
		if (requestWrapper.getRequestMethod() != RequestMethod.OPTIONS) {
			// first update the server id, then add the state cookie if required
			requestWrapper.getUemAttribute().getStateCookie().setServerId(uemState.serverId);

			if (requestWrapper.getUemAttribute().getStateCookie().shouldBePutOntoResponse()) {
				HttpServletResponseUtils.addStateCookie(applicationConfiguration, requestWrapper, httpResponse);
			}
		}
	}

	/**
	 * Installs an agent injector on the given response, either as response hook or as response wrapper.
	 *
	 * @param uemState the current {@link UemState}
	 * @param request the current request
	 * @param httpResponse the current response
	 * @param uemAttribute the corresponding {@link UemAttribute}
	 * @param isResponseInstrumentationEnabled whether a response hook is used instead of a wrapper
	 * @param isServletOutputStreamInstrumentationEnabled whether the servlet output stream is instrumented
	 * @param debug whether to write debug log entries
	 * @param depth the current servlet or filter depth
	 * @return the given response if a response hook was used or nothing was installed, otherwise a new {@link AgentInjectingResponseWrapper}
	 */
	public static Object installAgentInjector(UemState uemState, HttpServletRequest request, HttpServletResponse httpResponse, UemAttribute uemAttribute,
			boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled, boolean debug, int depth) {
		if (debug) {
			Logger.logDebugF("uem       ", "installAgentInjector(state: %s, request: %s, httpResponse: %s, installResponseHook: %s)", uemState, Reflection.getObjectId(request),
					Reflection.getObjectId(httpResponse), isResponseInstrumentationEnabled);
		}

		// Nothing is installed when the response must not be instrumented or already carries an
		// injector, which keeps repeated calls from nested levels from stacking injectors.
		if ((!HttpServletResponseUtils.shouldBeInstrumented(httpResponse, uemState, isResponseInstrumentationEnabled, uemAttribute)) ||
			HttpServletResponseUtils.isAgentInjecting(httpResponse, isResponseInstrumentationEnabled, uemAttribute)) {
			return httpResponse;
		}

		// This test reads the bits stored on the state rather than the taggingState argument of
		// the callers.
		if (!isInjectAgent(uemState.uemTraceState)) {
			if (debug) {
				Logger.logDebugF("uem       ", Logger.Padding.ABORT, "installAgentInjector - will not install agent injector: !isInjectAgent");
			}
			return httpResponse;
		}

		ApplicationConfiguration appConfig = uemAttribute.getApplication();

		// The version check runs before installation, so a missing JavaScript agent version is
		// reported even though installation continues.
		checkJavaScriptAgentVersion(appConfig, httpResponse, uemAttribute, debug);

		// Hook mode keeps the response object and puts the injector into its hook field; wrapper
		// mode returns a new wrapper that the caller must use in place of the response.
		if (isResponseInstrumentationEnabled) {
			if (debug) {
				Logger.logDebugF("uem       ", "installing AgentInjectingResponseHook on response '%s'", httpResponse.getClass().getName());
			}

			final FieldAccessorInterface<Object> hookField = HttpServletResponseUtils.getUemResponseHook(httpResponse);
			Object compuwareUemResponseHook = null;

			// If the hook field does not exist, nothing is installed and the response is returned
			// unchanged.
			if (hookField.exists()) {
				compuwareUemResponseHook = hookField.get();

				// A hook placed earlier by InitializeHttpResponseInstrumentation is reused and
				// given the injector; otherwise a new injecting hook is created and stored in the
				// field.
				if (compuwareUemResponseHook != null) {
					((DynatraceUemResponseHook) compuwareUemResponseHook).installAgentInjector(uemState, uemAttribute,
							appConfig.isRecompressionEnabled(), isServletOutputStreamInstrumentationEnabled, debug, depth);
				} else {
					compuwareUemResponseHook = DynatraceUemResponseHook.createAgentInjectingResponseHook(httpResponse, uemState, uemAttribute,
							appConfig.isRecompressionEnabled(), isServletOutputStreamInstrumentationEnabled, depth);

					hookField.set(compuwareUemResponseHook);
				}

				JavaScriptAgentInjectable javaScriptAgentInjectable = ((DynatraceUemResponseHook) compuwareUemResponseHook).getJavaScriptAgentInjectable();

				// Only a hook that produced an injectable adds an entry for ExitServlet to pop.
				if (javaScriptAgentInjectable != null) {
					uemState.javaScriptAgentInjectables.push(javaScriptAgentInjectable);
				}
			}

			return httpResponse;
		} else {
			if (debug) {
				Logger.logDebugF("uem       ", "Wrapping HttpServletResponse of class %s with AgentInjectingResponseWrapper", httpResponse.getClass().getName());
			}

			// The wrapper is both returned and pushed, so ExitServlet's pop matches this
			// installation.
			AgentInjectingResponseWrapper ret = new AgentInjectingResponseWrapper(uemState, uemAttribute, httpResponse,
					appConfig.isRecompressionEnabled(), isServletOutputStreamInstrumentationEnabled, depth);

			uemState.javaScriptAgentInjectables.push(ret);

			return ret;
		}
	}

	/**
	 * Since JspWriterImpl pushes content directly to the servletoutputstream instead of using the default PrintWriter, we needed to add special handling to
	 * update the
	 * servletOutputStream in the InjectingResponseWrapper
	 *
	 * @return true if the original call has to be executed (and false, if not)
	 */
	public static boolean EnterWeblogicJspWriterImpl(final Object wrappedResponse, boolean isOneAgentJsTagInjectionEnabled, boolean isResponseInstrumentationEnabled) {
		if (isDebug()) {
			Logger.logDebug("uem       ", "EnterJspWriterImpl");
		}

		// with response instrumentation, continue only if a DynatraceUemResponseHook is present
		if (isResponseInstrumentationEnabled) {
			// A missing hook field or an empty hook means no injector is active, and false tells
			// the caller to skip the original call.
			FieldAccessorInterface<?> hookField = HttpServletResponseUtils.getUemResponseHook(wrappedResponse);
			if (!hookField.exists()) {
				return false;
			}

			Object uemResponseHook = hookField.get();
			if (uemResponseHook == null) {
				return false;
			}
		}

		Reference<JavaScriptAgentInjectable> javaScriptAgentInjectableReference = new Reference<JavaScriptAgentInjectable>();

		// No tag is passed, so no state is read; with a non-null reference the health check branch
		// of UnwrapResponse is skipped.
		Object unwrappedResponse = UnwrapResponse(wrappedResponse, null, javaScriptAgentInjectableReference, isResponseInstrumentationEnabled);
		Class<?> responseClass = unwrappedResponse.getClass();

		if (isDebug()) {
			Logger.logDebug("uem       ", "  original response instanceof " + responseClass.getName());
		}
		// Only this exact container response class gets its output stream handed to the
		// injectable; any other class returns true with no change.
		if ("weblogic.servlet.internal.ServletResponseImpl".equals(responseClass.getName())) {
			try {
				// fix servletoutputstream
				if (javaScriptAgentInjectableReference.isPresent() && javaScriptAgentInjectableReference.get().isFresh()) {
					if (isDebug()) {
						Logger.logDebug("uem       ", "  response is fresh");
					}

					// Looked up by reflection; a missing method raises an exception that lands in
					// the catch block and makes the method return false.
					final Method getOutputStreamNoCheck = responseClass.getMethod("getOutputStreamNoCheck");
					if (getOutputStreamNoCheck != null) {
						if (isDebug()) {
							Logger.logDebug("uem       ", "  found method getOutputStreamNoCheck");
						}
						// The stream is fetched from the unwrapped container response and passed
						// to the injectable, so output written directly to the stream passes
						// through the injector.
						final ServletOutputStream outputStream = (ServletOutputStream) getOutputStreamNoCheck.invoke(unwrappedResponse);
						if (outputStream != null) {
							if (isDebug()) {
								Logger.logDebug("uem       ", "  outputStream instanceof " + outputStream.getClass().getName() + "; calling setSpecialOuputStream(...) on JavaScriptAgentInjectable");
							}
							javaScriptAgentInjectableReference.get().setSpecialOutputStream(outputStream);
						}
					}
				}
			} catch (Exception e) {
				userExperienceSensor.logException(e, "EnterWeblogicJspWriterImpl");
				return false; // stop processing at this point
			}
		}
		return true;
	}

	/**
	 * Registers a UemFilter mapped to every URL through the servlet context, but only when the
	 * debug flag enables it and only on the first call; the three instrumentation flags are passed
	 * to the filter unchanged.
	 */
	public static void ApplicationListenersContextInitializedEnter(final Object context, final boolean isRequestInstrumentationEnabled,
			final boolean isResponseInstrumentationEnabled, final boolean isServletOutputStreamInstrumentationEnabled) {
		if (context == null) {
			return;
		}

		if (DebugFlags.debugUemUseFilterForInstrumentationJava) {
			// make sure that we only register the filter once
			if (applicationContextInitialized.compareAndSet(false, true)) {
				if (Logger.isLoggable(Logger.LogLevel.INFO)) {
					Logger.logInfo("uem       ",
							"flag 'debugUemUseFilterForInstrumentationJava' is enabled. Attempting to install UemFilter for static resources on WildFly/undertow.io");
				}

				if (context instanceof ServletContext) {
					try {
						// try to register the filter
						final Method addFilter = context.getClass().getMethod("addFilter", String.class, Filter.class);
						Object filterRegister = addFilter.invoke(context, "UemFilter", new UemFilter(isRequestInstrumentationEnabled, isResponseInstrumentationEnabled,
								isServletOutputStreamInstrumentationEnabled));
						final Method addMappingForUrlPatternsMethod = filterRegister.getClass().getMethod("addMappingForUrlPatterns", EnumSet.class, boolean.class, String[].class);
						// Under the servlet API a null dispatcher set means the default REQUEST
						// dispatch, and false places the mapping before mappings declared by the
						// application.
						addMappingForUrlPatternsMethod.invoke(filterRegister, null, false, new String[] {"/*"});

						// Async support is turned on so requests that start async processing can
						// still pass through the filter.
						final Method setAsyncSupported = filterRegister.getClass().getMethod("setAsyncSupported", boolean.class);
						setAsyncSupported.invoke(filterRegister, true);

						if (Logger.isLoggable(Logger.LogLevel.INFO)) {
							Logger.logInfo("uem       ", "UemFilter was successfully registered");
						}
					} catch (Throwable e) {
						// UemFilter is only a fallback, instrumentation continues without it
						userExperienceSensor.logException(e, "exception while trying to register UemFilter. UemInstrumentation will continue to work.");
					}
				}
			}
		}
	}

	/**
	 * Checks the version of the currently installed JavaScriptAgent and compares it to the one the app requires.
	 * If the version does not match, {@link HealthCheckResult#JS_AGENT_MISSING} is set if needed.
	 *
	 * @param applicationConfiguration the {@link ApplicationConfiguration}.
	 * @param response the active {@link HttpServletResponse}.
	 * @param uemAttribute the corresponding {@link UemAttribute}.
	 * @param logDebug whether to write a debug log entry.
	 */
	public static void checkJavaScriptAgentVersion(ApplicationConfiguration applicationConfiguration,
			HttpServletResponse response, UemAttribute uemAttribute, boolean logDebug) {
		// we do not need to do anything if no health check is enabled
		if (!uemAttribute.isHealthCheck()) {
			// Without an active health check there is nowhere to report a mismatch, so no lookup
			// is done.
			return;
		}

		// Compared against every version the handler holds; a configuration whose version is among
		// them passes.
		JavaScriptAgentHandler jssHandler = UemConfigurationManager.instance().getJavaScriptAgentHandler();

		// if the JavaScriptAgentHandler does not have the version of the application configuration,
		// set HealthCheckResult.JS_AGENT_MISSING.
		if ((applicationConfiguration != null) &&
			(!jssHandler.hasVersion(applicationConfiguration.jsAgentversion))) {

			// The mismatch is logged at WARNING level, but only when debug output was requested.
			if (logDebug) {
				Logger.log(Logger.LogLevel.WARNING, "uem       ", String.format(
					"JavaScriptAgent version provided by application '%s' (%d) does not match version(s) in JavaScriptAgentHandler (%s)",
					applicationConfiguration.getApplicationId(), applicationConfiguration.jsAgentversion,
					StringUtils.join(jssHandler.getVersions(), ", ")));
			}

			// A null application configuration skips the check and sets no health check status.
			HttpServletResponseUtils.setHealthCheckStatus(
				response, HealthCheckResult.JS_AGENT_MISSING, uemAttribute);
		}
	}

	/**
	 * Stores the current depth as gzip filter depth if the servlet or filter, or else the response, matches the gzip detection patterns.
	 */
	public static void detectGzip(UemAttribute uemAttribute, Object servletOrFilter, HttpServletResponse httpResponse, int currentDepth, UemState uemState) {
		// A servlet or filter that matches the patterns always records the current depth,
		// overwriting an earlier value; a matching response is only used while no depth is
		// recorded, that is gzipFilterDepth is -1. Example: a gzip filter matched at depth 1 sets
		// 1, and EnterServlet then installs the injector at depth 2.
		boolean debug = isDebug(uemAttribute);

		if (UemConfigurationManager.instance().getGzipDetectionConfig().servletOrFilterMatchesPatterns(servletOrFilter, currentDepth, debug)) {
			uemAttribute.gzipFilterDepth = currentDepth;
		} else if (uemAttribute.gzipFilterDepth == -1 && UemConfigurationManager.instance().getGzipDetectionConfig()
				.httpResponseMatchesPatterns(httpResponse, currentDepth, debug)) {
			uemAttribute.gzipFilterDepth = currentDepth;
		}
	}

	/**
	 * Lighter check than HandleSpecialWebRequests: it builds no wrapper and reads no state, and
	 * only tests the request path against the special requests in the UEM configuration.
	 */
	public static boolean IsSpecialWebRequest(TraceTag tag, Object request) {
		if (tag == null) {
			return false;
		}

		if (request == null) {
			return false;
		}

		if (!userExperienceSensor.mayCapture()) {
			return false;
		}

		if (!(request instanceof HttpServletRequest)) {
			return false;
		}

		RequestURL requestURL = HttpServletRequestUtils.getRequestURL((HttpServletRequest) request);

		// Without a URL the request cannot be special, so false is returned.
		if (requestURL == null) {
			return false;
		}

		return UemConfigurationManager.instance().getUemConfiguration().isSpecialRequest(requestURL.getPath());
	}
}
