/*
 * Turns a request addressed to the UEM agent into a special-request handler and runs that handler
 * through one fixed sequence. The static factories choose the handler type from the request URL,
 * the configured collector URL, the "pv" and "type" query parameters and the HTTP method. Requests
 * that match nothing become a NoopRequest. Subclasses implement handleInternal, and handle wraps
 * it with request preparation, an optional health-check header, clearing of the UemState
 * properties and a final flush. Helpers for plain-text responses, server id lookup and the Origin
 * header are shared by all handlers.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.uem.jsagent.JavaScriptAgentRequest;
import com.dynatrace.agent.introspection.uem.utils.IOUtils;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractSpecialRequest implements SpecialRequestConstants {

    /**
     * Checks run in this order: a request without a parsed URL gets a no-op handler, a collector
     * URL gets a beacon handler, and anything else is tried as a JavaScript agent request.
     */
    public static AbstractSpecialRequest createSpecialWebRequest(UemServletRequestWrapperInterface request, UemState state, long startTimeMillis) {
        RequestURL requestURL = request.getUemAttribute().requestURL;
        if (requestURL == null) {
            return new NoopRequest(request, state);
        }
        if (state.getUemConfig().isCollectorUrl(requestURL)) {
            return createBeaconRequest(request, state, startTimeMillis);
        }
        return handleJavaScriptAgentRequest(request, state);
    }

    private static AbstractSpecialRequest handleJavaScriptAgentRequest(UemServletRequestWrapperInterface request, UemState state) {
        boolean logDebug = UemIntrospectionHelper.isDebug(request.getUemAttribute());
        JavaScriptAgentRequest jsAgentRequest = JavaScriptAgentRequest.fromRequest(request, state.getUemConfig(), logDebug);

        // A null from fromRequest means the URL is not a JavaScript agent request, so a no-op
        // handler is returned.
        if (jsAgentRequest == null) {
            return new NoopRequest(request, state);
        }

        return new JavaScriptAgentSpecialRequest(request, state, jsAgentRequest);
    }

    /**
     * Protocol 4 is checked first, so with pv=4 and processing enabled the type parameter is
     * ignored, and OPTIONS yields a preflight flagged true. Otherwise the type selects the
     * handler: type=mts gives a MobileTimeSyncRequest, and a GET with type=js3 falls through to a
     * version 3 JS beacon.
     */
    public static AbstractSpecialRequest createBeaconRequest(UemServletRequestWrapperInterface request, UemState state, long startTimeMillis) {
        if (isBPV4Request(request, state)) {
            if (request.getRequestMethod() == RequestMethod.OPTIONS) {
                return new CORSPreflightRequest(request, state, true);
            } else {
                return createBPV4Request(request, state, startTimeMillis);
            }
        } else {
            UemAttribute uemAttribute = request.getUemAttribute();
            String typeParam = getBeaconRequestType(request, UemIntrospectionHelper.isDebug(uemAttribute));

            // Preflight is tested before the type checks, so OPTIONS with js or js3 is answered as
            // a CORS preflight rather than treated as a beacon.
            if (isPreflightRequest(request.getRequestMethod(), typeParam)) {
                return new CORSPreflightRequest(request, state, false);
            } else if (StringUtils.isEqual(typeParam, "mts")) {
                return new MobileTimeSyncRequest(request, state);
            } else if (StringUtils.isEqual(typeParam, "m")) {
                return new DtangMobileSignalMessageRequestV3(request, state);
            } else if (StringUtils.isEqual(typeParam, "debuginfo")) {
                return new JavaScriptDebugInfoRequest(request, state);
            } else if (StringUtils.isEqual(typeParam, "healthcheck")) {
                return new HealthcheckRequest(request, state);
            } else if (StringUtils.isEqual(typeParam, "check")) {
                return new TroubleshootRequest(request, state);
            }

            /* any other type is a JS beacon; its version is taken from the "type" parameter */
            return createUemSignalMessageRequest(request, state, startTimeMillis);
        }
    }

    private static boolean isBPV4Request(UemServletRequestWrapperInterface request, UemState state) {
        // Both conditions must hold; a pv=4 request arriving while protocol 4 processing is
        // disabled goes through the type-based path instead.
        return StringUtils.isEqual(request.getQueryStringParameters().getParameter("pv"), "4") && state.getUemConfig().isBeaconProtocolFourProcessingEnabled();
    }

    private static AbstractSpecialRequest createBPV4Request(UemServletRequestWrapperInterface request, UemState state, long startTimeMillis) {
        return new UemSignalMessageRequestV4(request, state, startTimeMillis);
    }

    private static UemSignalMessageRequest createUemSignalMessageRequest(UemServletRequestWrapperInterface request, UemState state,
                                                                         long requestStartTimeMillis) {

        // determineBeaconVersion returns only 1, 2 or 3, so one of the three beacon classes is
        // built.
        switch (determineBeaconVersion(request)) {
            case 1:
                return new UemSignalMessageRequestV1(request, state, requestStartTimeMillis);

            case 2:
                return new UemSignalMessageRequestV2(request, state, requestStartTimeMillis);

            case 3:
                return new UemSignalMessageRequestV3(request, state, requestStartTimeMillis);

            default:
                return null;
        }
    }

    private static int determineBeaconVersion(UemServletRequestWrapperInterface request) {

        // A missing type parameter becomes the empty string, which matches neither check and so
        // yields version 1.
        String type = Objects.firstNonNull(request.getQueryStringParameters().getParameter("type"), "");

        if (StringUtils.isEqual(type, "js3")) {
            return 3;
        } else if (StringUtils.isEqual(type, "js")) {
            return 2;
        }

        // Before the request falls back to version 1, debug mode logs its query string, with a
        // null query string shown as empty.
        if (UemIntrospectionHelper.isDebug(request.getUemAttribute())) {
            String queryString = request.getUemAttribute().requestURL.getQueryString();

            if (StringUtils.isNullOrEmpty(queryString)) {
                queryString = "";
            }

            Logger.logDebugF("uem       ", "Unsupported beacon query string, presuming JS beacon v1: %s", queryString);
        }

        return 1;
    }

    private static boolean isPreflightRequest(RequestMethod method, String typeParam) {
        return method == RequestMethod.OPTIONS && (StringUtils.isEqual(typeParam, "js") ||
                                                   StringUtils.isEqual(typeParam, "js3"));
    }

    /**
     * A present, non-empty type parameter wins. Otherwise the text before the first '=' in the
     * query string is used: "healthcheck=1&x=2" gives "healthcheck", a bare "mts" without '=' is
     * returned whole, and a null query string gives "".
     */
    public static String getBeaconRequestType(UemServletRequestWrapperInterface request, boolean debug) {

        String type = request.getQueryStringParameters().getParameter("type");

        if (!StringUtils.isNullOrEmpty(type)) {
            return type;
        }

        String queryString = StringUtils.nullToEmpty(request.getUemAttribute().requestURL.getQueryString());

        int equalsIdx = queryString.indexOf('=');
        return (equalsIdx != -1) ? queryString.substring(0, equalsIdx) : queryString;
    }

    // === instance part ===

    protected final UemServletRequestWrapperInterface request;
    /**
     * Fixed at construction from the request's UEM attribute; it governs all debug logging of this
     * handler.
     */
    protected final boolean debug;
    private final UemState state;
    private String origin = null;
    /**
     * Status written by sendMonitorResponse; subclasses may change it before they write a
     * response.
     */
    protected int statusCode = 200;

    protected AbstractSpecialRequest(UemServletRequestWrapperInterface request, UemState state) {
        this.request = request;
        this.debug = UemIntrospectionHelper.isDebug(request.getUemAttribute());

        if (debug) {
            Logger.logDebugF("uem       ", "special request: %s.<init>", getClass().getName());
        }
        this.state = state;

        // Depth 0 marks the outermost request, so nested handling does not repeat the request and
        // header dump.
        if (debug && (state.getDepth() == 0)) {
            //do this only for the first request
            Logger.logDebug("uem       ", "--- HTTP request info: ---");
            Logger.logDebugF("uem       ", "  URI: '%s'", request.getUemAttribute().requestURL.getPath());
            Logger.logDebugF("uem       ", "  Query: '%s'", request.getUemAttribute().requestURL.getQueryString());

            //get the http request headers
            Logger.logDebug("uem       ", "  HTTP request headers: ");
            Enumeration<?> headerNames = request.getRequestHeaderNames();
            while((headerNames != null) && headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement().toString();

                // Header names are lower-cased before the lookup, so both "AUTHORIZATION" and
                // "authorization" are logged as ***.
                String headerValue = SENSITIVE_REQUEST_HEADERS.contains(headerName.toLowerCase()) ? SENSITIVE_REQUEST_HEADER_VALUE : request.getRequestHeader(headerName);

                Logger.logDebugF("uem       ", Logger.Padding.INFO, "%s : '%s'", headerName, headerValue);
            }

            Logger.logDebug("uem       ", "--- ---");
        }
    }

    /**
     * Lower-case names of headers whose values are masked in debug logs. The static initializer
     * fills the set when the class is initialized, before any constructor runs.
     */
    private static final Set<String> SENSITIVE_REQUEST_HEADERS;
    private static final String SENSITIVE_REQUEST_HEADER_VALUE = "***";
    static {
        Set<String> sensitiveHeaders = new HashSet<String>();
        sensitiveHeaders.add("Authorization".toLowerCase());

        SENSITIVE_REQUEST_HEADERS = Collections.unmodifiableSet(sensitiveHeaders);
    }

    public UemState getState() {
        return state;
    }

    /**
     * Returns null when the handler was built without a state, instead of throwing.
     */
    public UemConfiguration getUemConfig() {
        if (state == null) {
            return null;
        }
        return state.getUemConfig();
    }

    protected void prepareSpecialRequest() {
        UemUtils.prepareSpecialRequest(request, debug);
    }

    /**
     * Final, so every handler runs the same sequence. It returns false when handleInternal did not
     * handle the request, and true once it did, flushing the response unless shouldFlush says not
     * to. On an exception it returns true only if the response is no longer fresh.
     */
    public final boolean handle(UemServletResponseWrapperInterface response) {
        try {
            prepareSpecialRequest();

            // Runs before handleInternal, while the response can still accept headers.
            handleHealthCheck(response);

            boolean ret = handleInternal(response);

            if (!ret) {
                return ret; // Request has not been handled
            }

            // clear the request state properties
            getState().clearProperties();
            // Reached only for handled requests. Unhandled ones return above without clearing the
            // state properties and without this mark.
            request.getUemAttribute().specialRequestHandled = true;

            if (!shouldFlush()) {
                return ret; // Request has been handled, but no need to flush it
            }

            response.flush();
            return true;

        } catch (Exception ex) {
            if (debug) {
                final RequestURL requestURL = RequestURL.fromRequest(request, debug);
                if (requestURL != null) {
                    Logger.logDebugF("uem       ", "exception while handling request '%s'; queryString: '%s'", requestURL.getUrlString(false), requestURL.getQueryString());
                }
                Logger.logException(Logger.LogLevel.DEBUG, "uem       ", String.format("exception during %s.handleInternal", getClass().getName()), ex);
            }
            // A response that is no longer fresh has already received output, so it is reported as
            // handled rather than passed on.
            return !response.isFresh();
        } finally {
            if (debug) {
                Logger.logDebug("uem       ", "special request completed");
            }
        }
    }

    protected void handleHealthCheck(UemServletResponseWrapperInterface response) {
        final UemAttribute uemAttribute = request.getUemAttribute();

        // Headers can't be added once the response is committed, so the header is skipped in that
        // case.
        if (uemAttribute.getBehavior().enablesHealthCheck() && !response.isResponseCommitted()) {
            response.setResponseHeader("x-dtHealthCheck", "SPECIAL_WEB_REQUEST|" + UemUtils.getAgentIdAsHexString());
        }
    }

    protected void sendMonitorResponse(UemServletResponseWrapperInterface response, String responseBody)
            throws java.io.IOException, java.lang.SecurityException {
        response.setResponseStatus(statusCode);
        response.setResponseContentType("text/plain; charset=utf-8");

        // POST responses get no Cache-Control header; responses to any other method are marked
        // no-cache.
        if (request.getRequestMethod() != RequestMethod.POST) {
            response.setResponseHeader("Cache-Control", "no-cache");
        }

        // The content length is taken from the string's character count, before the body is
        // written through IOUtils.writeSafe.
        response.setResponseContentLength(responseBody.length());
        IOUtils.writeSafe(response.getResponseWriter(), responseBody, debug, "sendMonitorResponse");
    }

    /**
     * Subclasses return false to make handle skip response.flush after a successful
     * handleInternal.
     */
    protected boolean shouldFlush() {
        return true;
    }

    protected abstract boolean handleInternal(UemServletResponseWrapperInterface response) throws IOException, SecurityException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    /**
     * Delegates to the agent's server id logic; in debug mode it also logs the session id, the
     * given id and the result.
     */
    protected final int getServerIdForBeacon(String rumSessionId, int svrid) {
        int serverId = Agent.getServerIdLogic().getServerIdForBeacon(rumSessionId, svrid);
        if (debug) {
            Logger.logDebugF("uem       ", "getServerIdForBeacon(%s, %d) --> %d", rumSessionId, Integer.valueOf(svrid), Integer.valueOf(serverId));
        }
        return serverId;
    }

    /**
     * @return empty string if no origin present
     */
    public String getRequestHeaderOrigin() {
        // Null means the header has not been looked up yet. An absent header is stored as "", so
        // the header is read at most once per handler.
        if (origin == null) {
            origin = request.getRequestHeader("Origin");
            if (origin == null) {
                origin = "";
            }
        }
        return origin;
    }
}
