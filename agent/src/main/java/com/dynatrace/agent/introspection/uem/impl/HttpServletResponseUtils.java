package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.RUMSensorBehavior;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.UemUtils;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.ThrottledExceptionLogger;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import java.io.IOException;

import javax.servlet.ServletResponse;
import javax.servlet.http.DynatraceUemResponseHook;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Handles almost all interactions with the {@link HttpServletResponse} interface.
 */
public final class HttpServletResponseUtils {

    /**
     * the exception logger can be used for all exceptions during "the life of a webrequest". logging is throttled.
     */
    private static final ThrottledExceptionLogger EXCEPTION_LOGGER = new ThrottledExceptionLogger(UemSensor.get(), 10);

    private HttpServletResponseUtils() {
        // private constructor
    }

    /**
     * sets the given header on the response, if name and value are non-empty
     *
     * @param response
     *            the http serlvetResponse
     */
    public static void setResponseHeader(HttpServletResponse response, final String headerName, final String headerValue) {
        // Null responses and empty names or values are skipped silently, so callers need no checks
        // of their own.
        if (response != null && !StringUtils.isNullOrEmpty(headerName) && !StringUtils.isNullOrEmpty(headerValue)) {

            try {


                response.setHeader(headerName, headerValue);


            } catch (final Throwable t) {
                // Catches Throwable so that a failing container never breaks the request; logging
                // is throttled by the shared logger.
                EXCEPTION_LOGGER
                        .logException(t, "exception during HttpServletResponseUtils.setHeader('" + headerName + "', '" + headerValue + "'). Will continue to work");
            }
        }
    }
    /**
     * adds the given header to the response, if name and value are non-empty
     *
     * @param response
     *            the http serlvetResponse
     */
    public static void addResponseHeader(HttpServletResponse response, final String headerName, final String headerValue) {
        // Same guard as setResponseHeader, but addHeader appends a value, so calling this twice
        // yields two header lines of that name.
        if (response != null && !StringUtils.isNullOrEmpty(headerName) && !StringUtils.isNullOrEmpty(headerValue)) {

            try {


                response.addHeader(headerName, headerValue);


            } catch (final Throwable t) {
                EXCEPTION_LOGGER
                        .logException(t, "exception during HttpServletResponseUtils.addHeader('" + headerName + "', '" + headerValue + "'). Will continue to work");
            }
        }
    }

    /**
     * in necessary cases this method writes the HealthCheck status as header into the response
     *
     * @param response
     *            the http serlvetResponse
     * @param healthCheckResult
     *            the health check result
     * @param uemAttribute
     *            the uemAttribute class, which contains additional meta data
     */
    public static void setHealthCheckStatus(HttpServletResponse response, final HealthCheckResult healthCheckResult, final UemAttribute uemAttribute) {
        setHealthCheckStatus(response, healthCheckResult, uemAttribute.getBehavior(), uemAttribute.healthCheckInfo());
    }

    /**
     * in necessary cases this method writes the HealthCheck status as header into the response
     *
     * @param response
     *            the http serlvetResponse
     * @param healthCheckResult
     *            the health check result
     * @param behavior
     *            the RUM Sensor behavior
     * @param healthCheckInfo
     *            the health Check info from the UemAttribute
     */
    public static void setHealthCheckStatus(HttpServletResponse response, final HealthCheckResult healthCheckResult, final RUMSensorBehavior behavior,
            final HealthCheckInfo healthCheckInfo) {
        // Any exception is swallowed, and it is logged only in debug mode; a null healthCheckInfo
        // would throw again inside the catch block.
        try {
            if (healthCheckInfo.isDebugLogEnabled()) {
                Logger.logDebugF("uem       ", "setHealthCheckStatus('%s')", healthCheckResult);
            }

            if (healthCheckInfo.isHealthCheckEnabled()) {
                // The result is recorded on the info even when the header cannot be written, so
                // later steps still see it.
                healthCheckInfo.setHealthCheckResult(healthCheckResult);

                // The header is only written while the response is uncommitted, because once it is
                // committed a new header would not reach the client.
                if (behavior.enablesHealthCheck() && !isResponseCommitted(response)) {
                    // The value is the result followed by the agent id in hex, separated by a
                    // pipe.
                    addResponseHeader(response, "x-dtHealthCheck", healthCheckResult + "|" + UemUtils.getAgentIdAsHexString());
                } else {
                    if (healthCheckInfo.isDebugLogEnabled()) {
                        Logger.logDebugF("uem       ", "did not set healthCheck responseHeader. response.isCommitted(): %b",
                                Boolean.valueOf(isResponseCommitted(response)));
                    }
                }
            }
        } catch (final Exception ex) {
            if (healthCheckInfo.isDebugLogEnabled()) {
                Logger.logDebugF("uem       ", "exception during HealthCheckUtils.setHealthCheckStatus: '%s'", ex.getMessage());
            }
        }
    }

    /**
     * check whether the response has already been commited.
     *
     * @param response
     *            the servlet response to check
     * @return true, if the response has already been committed, otherwise false. For errors we return true. This means the response cannot be modified.
     */
    public static boolean isResponseCommitted(HttpServletResponse response) {
        // Reports true on any error, so callers treat an unreadable response as unmodifiable and
        // leave it alone.
        try {


            return response.isCommitted();
        } catch (Throwable t) {
            EXCEPTION_LOGGER.logException(t, "exception during HttpServletResponseUtils.isResponseCommitted(). Will continue to work");
            return true;
        }
    }

    /**
     * Validates the healthcheck. If it is healthcheck, there is some special logic that needs to be applied before the agent writes/modifies the responseBody
     *
     * @param uemAttribute
     *            the uemAttribute storing values for the current userAction
     * @param response
     *            the containerSpecific responseObject
     * @param logDebug
     *            should debugLogging be applied
     */
    public static void validateHealthCheck(final UemAttribute uemAttribute, HttpServletResponse response, boolean logDebug) {
        try {


            final ApplicationConfiguration appConfig = uemAttribute.getApplication();
            if (appConfig != null) {
                // The application setting is copied onto the attribute before isHealthCheck is
                // read, so this order matters.
                uemAttribute.isHealthCheckByApplication = appConfig.healthCheckEnabled;
            }

            // When the check does not apply, the stored result is cleared so that no stale health
            // check status is reported later.
            if (uemAttribute.isHealthCheck() && uemAttribute.getBehavior().enablesHealthCheck() && !isResponseCommitted(response)) {
                // Vary: Accept-Encoding is set together with the agent id on health check
                // responses.
                setResponseHeader(response, "Vary", "Accept-Encoding");
                setResponseHeader(response, "x-dtAgentId", UemUtils.getAgentIdAsHexString());
            } else {
                uemAttribute.healthCheckInfo().setHealthCheckResult(null);
            }

        } catch (final Exception ex) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "exception during HealthCheckUtils.validateHealthCheck: '%s'", ex.getMessage());
            }
        }
    }

    /**
     * Adds the stateCookie to the servlet response if the HTTP header with the Browser state is missing.
     *
     * @param applicationConfiguration
     *            the Application Configuration (can be null)
     * @param request
     *            the ServletrequestWrapper
     * @param response
     *            the http servletResponse
     */
    public static void addStateCookie(final ApplicationConfiguration applicationConfiguration, final UemServletRequestWrapperInterface request,
            final HttpServletResponse response) {

        final boolean isDebug = request.isDebug();
        // A valid correlation header that carries a session state makes the cookie unnecessary, so
        // nothing is written.
        final boolean hasCorrelationHeader = request.getCorrelationHeader().isValid() && !StringUtils.isNullOrEmpty(request.getCorrelationHeader().getSessionState());
        if (hasCorrelationHeader) {
            if (isDebug) {
                Logger.logDebug("uem       ", "will not add stateCookie to response. CorrelationHeader is present on request.");
            }
            return;
        }
        final boolean dtAdkCookiePresent = !StringUtils.isNullOrEmpty(request.getRequestCookies().get("dtAdk"));
        final boolean stateCookiePresent = !StringUtils.isNullOrEmpty(request.getRequestCookies().get(request.getUemConfiguration().getSessionCookieName()));

        // ensure singular set-state-cookie-header
        final UemAttribute attr = request.getUemAttribute();
        // The cookie is added at most once per user action, except inside the Undertow exception
        // handling context, where it may be written again.
        if (attr.stateCookieAdded && !UemUtils.isUndertowExceptionHandlingContext(request, isDebug)) {
            if (isDebug) {
                Logger.logDebug("uem       ", "state cookie has already been added previously. Will not add it again.");
            }
            return;
        }
        if (applicationConfiguration != null && isDebug) {
            Logger.logDebugF("uem       ", "set state cookie onto response. cookieOptOutEnabled (for app '%s'): %b, dtAdkCookie present: %b, stateCookie present: %b",
                    applicationConfiguration.getApplicationId(), applicationConfiguration.cookieOptOutEnabled, dtAdkCookiePresent, stateCookiePresent);
        }

        // With cookie opt-out enabled, the cookie is written only if the client already sent dtAdk
        // or the state cookie. A null configuration always allows writing it.
        if (applicationConfiguration == null || !applicationConfiguration.cookieOptOutEnabled || dtAdkCookiePresent || stateCookiePresent) {

            // An empty domain becomes null, which lets the cookie builder leave out the domain
            // attribute.
            final String domain = StringUtils.emptyToNull(UemUtils.getDomain(request, applicationConfiguration, request.getUemAttribute(), isDebug));
            final String sessionCookieHeader = request.getUemAttribute().getStateCookie().createSetCookieResponseHeaderValue(applicationConfiguration, domain);
            // The flag only becomes true when the header really was added, so a failed attempt can
            // be retried on a later call.
            attr.stateCookieAdded = addCookieSafe(response, sessionCookieHeader, isDebug);
            if (isDebug) {
                Logger.logDebugF("uem       ", "adding state cookie '%s' successfully: %b", sessionCookieHeader, attr.stateCookieAdded);
            }
        } else {
            if (isDebug) {
                Logger.logDebug("uem       ", "will not set stateCookie onto response");
            }
        }
    }

    /**
     * Adds a cookie string to a servlet response. Expects the string to be valid as "Set Cookie Response Header Value".
     *
     * @param response
     *            a Servlet Response
     * @param stateCookieHeader
     *            a set-cookie header value
     * @param isDebug
     *            if true, some logging might happen for debugging purpose
     * @return true, if method could put cookie onto the response safely
     */

    public static boolean addCookieSafe(HttpServletResponse response, String stateCookieHeader, boolean isDebug) {
        // Returns false without touching the response when either argument is missing.
        if (response == null || StringUtils.isNullOrEmpty(stateCookieHeader)) {
            return false;
        }

        try {
            response.addHeader("Set-Cookie", stateCookieHeader);
            return true;
        } catch (Throwable t) {
            if (isDebug) {
                Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "error when setting state cookie onto response", t);
            }
            if (isDebug) {
                Logger.log(Logger.LogLevel.INFO, "uem       ", String.format("unable to put Set-Cookie onto response - %s", stateCookieHeader));
            }
            return false;
        }
    }


    /**
     * check whether the documentRequest should be instrumented or not
     *
     * @param response
     *            the httpServletResponse
     * @param state
     *            the uemState
     * @param installResponseHook
     *            the installResponseHook
     * @param uemAttribute
     *            the uemAttribute
     * @return true, if the documentRequest should be instrumented
     */
    public static boolean shouldBeInstrumented(HttpServletResponse response, final UemState state, final boolean installResponseHook, final UemAttribute uemAttribute) {
        if (response == null) {
            return false;
        }
        // HEAD responses have no body to inject into, so they are never wrapped.
        if (state.requestWrapper != null && state.requestWrapper.getRequestMethod() == RequestMethod.HEAD) {
            if (UemIntrospectionHelper.isDebug(uemAttribute)) {
                Logger.logDebug("uem       ", "response will not be wrapped with AgentInjectingResponseWrapper, because request method is HEAD.");
            }
            return false;
        }
        if (installResponseHook) {
            return true;
        }
        // When no response hook is used, the response class must be allowed by the RUM
        // configuration.
        if (state.getUemConfig().shouldInstrumentResponseObject(response.getClass().getName())) {
            return true;
        }

        if (UemIntrospectionHelper.isDebug(uemAttribute)) {
            Logger.logDebugF("uem       ", "will not wrap response of type '%s', since this type is excluded by current RUM configuration", response.getClass().getName());
        }
        // The health check is told that the unwrapped original response is in use.
        setHealthCheckStatus(response, HealthCheckResult.ORIGINAL_RESPONSE_REQUIRED, uemAttribute);
        return false;
    }

    /**
     * Checks if the given servlet response wrapper instance, or any possibly contained streams, have been replaced with a variant able to inject the JS agent into the stream.
     *
     * @param response
     *            the (newest) servletResponse instance
     * @param isResponseInstrumentationEnabled
     *            isResponseInstrumentation Enabled
     * @return boolean value
     */
    public static boolean isAgentInjecting(ServletResponse response, boolean isResponseInstrumentationEnabled, UemAttribute uemAttribute) {
        if (response == null) {
            return false;
        }
        if (UemIntrospectionHelper.isDebug(uemAttribute)) {
            Logger.logDebugF("uem       ", "hasInjectingResponseWrapper - %s", response.getClass().getSimpleName());
        }
        if (isResponseInstrumentationEnabled) {

            FieldAccessorInterface<Object> uemResponseHook = getUemResponseHook((HttpServletResponse) response);
            // If the hook field is missing the result is false at once, and the hook value is
            // only read when exists() is true.
            if (!uemResponseHook.exists()) {
                return false;
            } else {
                Object compuwareUemResponseHook = uemResponseHook.get();
                if (compuwareUemResponseHook != null && ((javax.servlet.http.DynatraceUemResponseHook) compuwareUemResponseHook).isAgentInjecting()) {
                    return true;
                } else {
                    // Each wrapper layer is unwrapped in turn until an injecting hook or the
                    // innermost response is found.
                    if (response instanceof HttpServletResponseWrapper) {
                        return isAgentInjecting(((HttpServletResponseWrapper) response).getResponse(), isResponseInstrumentationEnabled, uemAttribute);
                    } else {
                        return false;
                    }
                }
            }
        } else {
            // Without response instrumentation, only our own wrappers count; cache-hooking
            // wrappers are searched through to their inner response.
            if (response instanceof AgentInjectingResponseWrapper) {
                return true;
            } else if (response instanceof CacheHookingResponseWrapper) {
                final HttpServletResponseWrapper responseWrapper = (HttpServletResponseWrapper) response;
                return isAgentInjecting(responseWrapper.getResponse(), isResponseInstrumentationEnabled, uemAttribute);
            } else {
                return false;
            }
        }
    }

    /**
     * set the x-dtInjectedServlet header on the current response, naming the class which has injected the JS code
     *
     * @param httpResponse
     *            the current servlet httpResponse
     * @param injectionClass
     *            the injectionClassName
     * @param uemAttribute
     *            the current UemAttribute
     */
    public static void setSpecificInjectionStatus(HttpServletResponse httpResponse, String injectionClass, final UemAttribute uemAttribute) {
        try {


            // A committed response can no longer take headers, and health check output must be
            // enabled by the behavior.
            if (!uemAttribute.getBehavior().enablesHealthCheck() || httpResponse.isCommitted()) {
                return;
            }
            String servletResponseHeader = "x-dtInjectedServlet";
            HttpServletResponseUtils.setResponseHeader(httpResponse, servletResponseHeader, injectionClass);
        } catch (final Exception ex) {
            if (UemIntrospectionHelper.isDebug(uemAttribute)) {
                Logger.logDebugF("uem       ", "exception during HealthCheckUtils.setSpecificInjectionStatus: '%s'", ex.getMessage());
            }
        }
    }

    /***
     * Retrieves an accessor for the response hook field of the given response
     *
     * @see javax.servlet.http.DynatraceUemResponseHook
     * @param httpServletResponse
     *            the source servletResponse
     * @return the field accessor for the response hook
     */

    public static FieldAccessorInterface<Object> getUemResponseHook(Object httpServletResponse) {
        // Reads the field named dynatraceResponseHook reflectively. The result always has to be
        // checked with exists() before use.
        return UemSensor.get().getReflectiveInvoker().getField(Object.class, httpServletResponse, "dynatraceResponseHook");
    }

    /**
     * Returns the JavaScriptAgentInjectable of the given response
     *
     * @param httpServletResponse
     *            the HttpServletResponse
     * @param includeWrappers
     *            whether wrapped responses should be searched as well
     * @return the instance of the JavascriptAgentInjectable, or null if none was found
     */
    public static JavaScriptAgentInjectable getJavaScriptAgentInjectable(Object httpServletResponse, boolean includeWrappers) {
        if (httpServletResponse instanceof JavaScriptAgentInjectable) {
            return (JavaScriptAgentInjectable) httpServletResponse;
        }

        // fallback to getting the hook ... if it exists
        JavaScriptAgentInjectable retVal;


        FieldAccessorInterface<Object> uemResponseHook = getUemResponseHook(httpServletResponse);
        // A hook that yields a null injectable falls through to the wrapped response, when
        // includeWrappers is set.
        if (uemResponseHook.exists() && uemResponseHook.get() != null && uemResponseHook.get() instanceof DynatraceUemResponseHook) {
            DynatraceUemResponseHook compuwareUemResponseHook = (DynatraceUemResponseHook) uemResponseHook.get();
            retVal = compuwareUemResponseHook.getJavaScriptAgentInjectable();
            if (retVal != null) {
                return retVal;
            }
        }
        // look into the wrapped response
        if (includeWrappers && (httpServletResponse instanceof HttpServletResponseWrapper)) {
            return getJavaScriptAgentInjectable(((HttpServletResponseWrapper) httpServletResponse).getResponse(), includeWrappers);
        }

        return null;
    }

    /***
     * flush all Agent Injectors created
     *
     * @param httpResponse
     *            containing either a ServletResponse or a ResponseHook
     *
     * @throws IOException
     *             the IOException when flushAgentInjectors can not work
     */
    public static void flushAgentInjectors(Object httpResponse, boolean isDebug) throws IOException {
        if (isDebug) {
            Logger.logDebug("uem       ", "HttpServletResponseUtils.flushAgentInjectors");
        }
        if (httpResponse == null) {
            if (isDebug) {
                Logger.logDebug("uem       ", "HttpServletResponseUtils.flushAgentInjectors - expected non-null httpResponse");
            }
            return;
        } else {
            // Wrappers are not searched here, so only the given object itself, or its own hook,
            // gets flushed.
            JavaScriptAgentInjectable javaScriptAgentInjectable = getJavaScriptAgentInjectable(httpResponse, false);
            if (javaScriptAgentInjectable != null) {
                javaScriptAgentInjectable.flushInternals();
            }
        }
    }
}
