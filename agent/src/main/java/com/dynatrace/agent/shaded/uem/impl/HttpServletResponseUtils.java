/*
 * Static helpers that write agent headers and the state cookie onto servlet responses, and that
 * inspect response wrappers for the agent's script injector. Header and cookie writes are guarded
 * calls that catch and log failures instead of letting them reach the application. Health-check
 * state moves from validateHealthCheck, which refreshes the attribute's per-application flag and
 * then either adds agent-id headers or clears the stored result, to setHealthCheckStatus, which
 * stores a result and adds it as a header. Health-check headers are written only while the
 * response reports itself uncommitted, and a failed commit check counts as committed. Wrapper
 * inspection reads a reflectively accessed hook field and, where allowed, recurses into the
 * wrapped response.
 */
package com.dynatrace.agent.shaded.uem.impl;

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

import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.DynatraceUemResponseHook;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

public final class HttpServletResponseUtils {

    /**
     * Shared by the guarded header, cookie-check and commit-check calls below, so all their
     * failures go through this one logger instance.
     */
    private final static ThrottledExceptionLogger EXCEPTION_LOGGER = new ThrottledExceptionLogger(UemSensor.get(), 10);

    // prevent instantiation
    private HttpServletResponseUtils() {}
    
    /**
     * Calls setHeader on response. Uses try/catch for safety.
     * @param response
     * @param headerName name of header. must not be null or empty
     * @param headerValue value of header. must not be null or empty
     */
    public static void setResponseHeader(HttpServletResponse response, String headerName, String headerValue) {
        // A null response, or a null or empty name or value, skips the write entirely and logs
        // nothing.
        if (response != null && !StringUtils.isNullOrEmpty(headerName) && !StringUtils.isNullOrEmpty(headerValue)) {
            try {
                response.setHeader(headerName, headerValue);
            } catch(Throwable t) {
                EXCEPTION_LOGGER.logException(t,
                        "exception during HttpServletResponseUtils.setHeader('" + headerName + "', '" + headerValue + "'). Will continue to work");
            }
        }
    }
    
    /**
     * Calls addHeader on response. Uses try/catch for safety.
     * @param response
     * @param headerName name of header. must not be null or empty
     * @param headerValue value of header. must not be null or empty
     */
    public static void addResponseHeader(HttpServletResponse response, String headerName, String headerValue) {
        // addHeader appends, so repeated calls can leave several values under one name, whereas
        // setResponseHeader replaces them.
        if (response != null && !StringUtils.isNullOrEmpty(headerName) && !StringUtils.isNullOrEmpty(headerValue)) {
            try {
                response.addHeader(headerName, headerValue);
            } catch(Throwable t) {
                EXCEPTION_LOGGER.logException(t,
                        "exception during HttpServletResponseUtils.addHeader('" + headerName + "', '" + headerValue + "'). Will continue to work");
            }
        }
    }

    public static void setHealthCheckStatus(HttpServletResponse response, HealthCheckResult healthCheckResult,
            UemAttribute uemAttribute) {
        // The attribute is dereferenced before any try block, so it must be non-null here.
        setHealthCheckStatus(response, healthCheckResult, uemAttribute.getBehavior(), uemAttribute.healthCheckInfo());
    }

    public static void setHealthCheckStatus(HttpServletResponse response, HealthCheckResult healthCheckResult,
            RUMSensorBehavior behavior, HealthCheckInfo healthCheckInfo) {
        // healthCheckInfo is used both in the body and in the catch block, so it must be non-null;
        // other failures, such as a null behavior, are caught and only logged at debug level.
        try {
            if (healthCheckInfo.isDebugLogEnabled()) {
                Logger.logDebugF("uem       ", "setHealthCheckStatus('%s')", healthCheckResult);
            }

            if (healthCheckInfo.isHealthCheckEnabled()) {
                // The result is stored before the behavior and commit checks, so it is recorded
                // even when no header can be written.
                healthCheckInfo.setHealthCheckResult(healthCheckResult);

                if (behavior.enablesHealthCheck() && !isResponseCommitted(response)) {
                    // The value is the result's string form, a pipe and the agent id in hex; for
                    // example, a result printing as X with agent id ab12 gives "X|ab12".
                    // addResponseHeader is used, so a second status adds another value.
                    addResponseHeader(response, "x-dtHealthCheck",
                            healthCheckResult + "|" + UemUtils.getAgentIdAsHexString());
                } else if (healthCheckInfo.isDebugLogEnabled()) {
                    // The commit state is queried again just for this message, so it reflects the
                    // state at logging time.
                    Logger.logDebugF(
                            "uem       ", "did not set healthCheck responseHeader. response.isCommitted(): %b",
                            HttpServletResponseUtils.isResponseCommitted(response));
                }
            }
        } catch (Exception ex) {
            if (healthCheckInfo.isDebugLogEnabled()) {
                Logger.logDebugF("uem       ",
                        "exception during HealthCheckUtils.setHealthCheckStatus: '%s'",
                        ex.getMessage());
            }
        }
    }

    public static boolean isResponseCommitted(HttpServletResponse response) {
        try {
            // When isCommitted throws, true is returned, so callers treat an unknown state as
            // committed and skip their header writes.
            return response.isCommitted();
        } catch (Throwable t) {
            EXCEPTION_LOGGER.logException(t,
                    "exception during HttpServletResponseUtils.isResponseCommitted(). Will continue to work");
            return true;
        }
    }
    
    public static void validateHealthCheck(UemAttribute uemAttribute, HttpServletResponse response, boolean logDebug) {
        try {
            // Reads the attribute's application configuration, refreshes the per-application
            // health-check flag from it, then decides between writing headers and resetting the
            // stored result.
            ApplicationConfiguration appConfig = uemAttribute.getApplication();
    
            // With no application configuration, the previously stored flag is left unchanged.
            if (appConfig != null) {
                // update if this is or is not a health check instance
                uemAttribute.isHealthCheckByApplication = appConfig.healthCheckEnabled;
            }
    
            // Headers are written only when this is a health-check request, the behavior allows
            // health checks and the response is still uncommitted; in every other case the stored
            // result is cleared to null.
            if (uemAttribute.isHealthCheck() && uemAttribute.getBehavior().enablesHealthCheck() && !isResponseCommitted(response)) {
                // setResponseHeader replaces any existing Vary value rather than appending to it.
                setResponseHeader(response, "Vary", "Accept-Encoding");
                setResponseHeader(response, "x-dtAgentId", UemUtils.getAgentIdAsHexString());
            } else {
                // reset
                uemAttribute.healthCheckInfo().setHealthCheckResult(null);
            }
        } catch (Exception ex) {
            if (logDebug) {
                Logger.logDebugF("uem       ", "exception during HealthCheckUtils.validateHealthCheck: '%s'", ex.getMessage());
            }
        }
    }
    
    public static void addStateCookie(ApplicationConfiguration applicationConfiguration, UemServletRequestWrapperInterface request,
            HttpServletResponse response) {
        // Checks run in a fixed order, each able to return early: correlation header, an earlier
        // successful add, then cookie opt-out. Only after all of them is the cookie built and
        // written.
        final boolean isDebug = request.isDebug();
        // A valid correlation header carrying a non-empty session state ends the method before any
        // cookie is looked at.
        if (request.getCorrelationHeader().isValid() && !StringUtils.isNullOrEmpty(request.getCorrelationHeader().getSessionState())) {
            if (isDebug) {
                Logger.logDebug("uem       ", "will not add stateCookie to response. CorrelationHeader is present on request.");
            }
            return;
        }
    
        // Presence means a non-null, non-empty value in the request cookie map, under "dtAdk" and
        // under the configured session cookie name; both feed the opt-out decision below.
        final boolean dtAdkCookiePresent = !StringUtils.isNullOrEmpty(request.getRequestCookies().get("dtAdk"));
        final boolean stateCookiePresent = !StringUtils
                .isNullOrEmpty(request.getRequestCookies().get(request.getUemConfiguration().getSessionCookieName()));
    
        // prevent adding state cookie multiple times to the same response (e.g. on service exception and re-entry into the
        // container)
        UemAttribute attr = request.getUemAttribute();
        // The flag stops a second Set-Cookie on re-entry, except in the exception-handling context
        // that UemUtils detects, where the cookie is written again.
        if (attr.stateCookieAdded && !UemUtils.isUndertowExceptionHandlingContext(request, isDebug)) {
            if (isDebug) {
                Logger.logDebug("uem       ", "state cookie has already been added previously. Will not add it again.");
            }
            return;
        }
    
        if (applicationConfiguration != null) {
            if (isDebug) {
                Logger.logDebugF("uem       ",
                        "set state cookie onto response. cookieOptOutEnabled (for app '%s'): %b, dtAdkCookie present: %b, stateCookie present: %b",
                        applicationConfiguration.getApplicationId(), applicationConfiguration.cookieOptOutEnabled, dtAdkCookiePresent,
                        stateCookiePresent);
            }
        }
    
        // With opt-out enabled, the cookie is only written when the client already sent one of the
        // two cookies. For example, opt-out on with neither cookie present returns here, and
        // opt-out on with the state cookie present goes on to write it. A null configuration never
        // opts out.
        if (applicationConfiguration != null && applicationConfiguration.cookieOptOutEnabled && !dtAdkCookiePresent && !stateCookiePresent) {
            if (isDebug) {
                Logger.logDebug("uem       ", "will not set stateCookie onto response");
            }
            return;
        }
    
        // An empty domain becomes null before the header value is built.
        final String domain = StringUtils.emptyToNull(UemUtils.getDomain(request, applicationConfiguration, request.getUemAttribute(), isDebug));
    
        final String sessionCookieHeader = request.getUemAttribute().getStateCookie().createSetCookieResponseHeaderValue(applicationConfiguration, domain);
    
        // The flag records the real outcome, so a failed write leaves it false and a later call
        // may try again.
        attr.stateCookieAdded = addCookieSafe(response, sessionCookieHeader, isDebug);
    
        if (isDebug) {
            Logger.logDebugF("uem       ", "adding state cookie '%s' successfully: %b", sessionCookieHeader, attr.stateCookieAdded);
        }
    }

    public static boolean addCookieSafe(HttpServletResponse response, String stateCookieHeader, boolean isDebug) {
        // true is returned only when addHeader completes normally; a null response or an empty
        // header value gives false without any attempt.
        if (response == null || StringUtils.isNullOrEmpty(stateCookieHeader)) {
            return false;
        }
    
        try {
            // addHeader keeps any Set-Cookie headers the application has already written.
            response.addHeader("Set-Cookie", stateCookieHeader);
            return true;
        } catch (Throwable t) {
            if (isDebug) {
                Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "error when setting state cookie onto response", t);
            }
            if (isDebug) {
                Logger.log(Logger.LogLevel.INFO, "uem       ", String.format("unable to put Set-Cookie onto response - %s", stateCookieHeader));
            }
        }
        return false;
    }

    public static boolean shouldBeInstrumented(HttpServletResponse response, UemState state, boolean installResponseHook,
            UemAttribute uemAttribute) {
        // Checks run in order: null response, HEAD request, hook installation, then the
        // configuration's class-name rule. Only the final fall-through records a health-check
        // status.
        if (response == null) {
            return false;
        }
    
        // When the state has no request wrapper, the HEAD check is skipped.
        if (state.requestWrapper != null && state.requestWrapper.getRequestMethod() == RequestMethod.HEAD) {
            if (UemIntrospectionHelper.isDebug(uemAttribute)) {
                Logger.logDebug("uem       ", "response will not be wrapped with AgentInjectingResponseWrapper, because request method is HEAD.");
            }
            return false; // with HEAD method no response body is sent
        }
    
        // Installing the response hook short-circuits the configuration's class-name exclusion.
        if (installResponseHook) {
            return true;
        }
    
        // The decision uses the response's fully qualified runtime class name.
        if (state.getUemConfig().shouldInstrumentResponseObject(response.getClass().getName())) {
            return true;
        }
    
        if (UemIntrospectionHelper.isDebug(uemAttribute)) {
            Logger.logDebugF("uem       ", "will not wrap response of type '%s', since this type is excluded by current RUM configuration",
                    response.getClass().getName());
        }
    
        // Only an excluded response type records ORIGINAL_RESPONSE_REQUIRED; the null and HEAD
        // cases return without a status.
        setHealthCheckStatus(response, HealthCheckResult.ORIGINAL_RESPONSE_REQUIRED, uemAttribute);
    
        return false;
    }

    public static boolean isAgentInjecting(ServletResponse response, boolean isResponseInstrumentationEnabled, UemAttribute uemAttribute) {
        if (response == null) {
            return false;
        }

        if (UemIntrospectionHelper.isDebug(uemAttribute)) {
            Logger.logDebugF("uem       ", "hasInjectingResponseWrapper - %s", response.getClass().getSimpleName());
        }

        if (isResponseInstrumentationEnabled) {
            // In this mode the response is cast, so it must be an HttpServletResponse at every
            // level of the recursion.
            FieldAccessorInterface<Object> uemResponseHook = getUemResponseHook((HttpServletResponse) response);
            // If this object has no hook field, the result is false without looking at any inner
            // wrapper.
            if (!uemResponseHook.exists()) {
                return false;
            }

            Object compuwareUemResponseHook = uemResponseHook.get();

            // A hook that is null or not injecting falls through to the wrapper check, so an
            // injecting hook further inside can still be found.
            if (compuwareUemResponseHook != null && ((DynatraceUemResponseHook) compuwareUemResponseHook).isAgentInjecting()) {
                return true;
            }

            // traverse nested wrapper
            if (response instanceof HttpServletResponseWrapper) {
                // Recursion ends at the first response that is neither injecting nor a wrapper.
                return isAgentInjecting(((HttpServletResponseWrapper) response).getResponse(), isResponseInstrumentationEnabled, uemAttribute);
            }
        } else {

            // Without response instrumentation, injection is detected by the wrapper type instead
            // of by a hook field.
            if (response instanceof AgentInjectingResponseWrapper) {
                return true;
            }

            // traverse nested wrapper
            if (response instanceof CacheHookingResponseWrapper) {
                final HttpServletResponseWrapper responseWrapper = (HttpServletResponseWrapper) response;
                return isAgentInjecting(responseWrapper.getResponse(), isResponseInstrumentationEnabled, uemAttribute);
            }
        }
        return false;
    }

    public static void setSpecificInjectionStatus(HttpServletResponse httpResponse,
            String injectionClass, UemAttribute uemAttribute) {
        try {
            // The header is written only when the behavior allows health checks and the response
            // is uncommitted; a null or empty injectionClass is skipped by setResponseHeader.
            if (!uemAttribute.getBehavior().enablesHealthCheck()) {
                return;
            }

            // state headers can only be set, when response is not yet committed
            if (httpResponse.isCommitted()) {
                return;
            }

            final String servletResponseHeader = "x-dtInjectedServlet";
            setResponseHeader(httpResponse, servletResponseHeader, injectionClass);

        } catch (Exception ex) {
            if (UemIntrospectionHelper.isDebug(uemAttribute)) {
                Logger.logDebugF("uem       ", "exception during HealthCheckUtils.setSpecificInjectionStatus: '%s'",
                        ex.getMessage());
            }
        }
    }

    public static FieldAccessorInterface<Object> getUemResponseHook(final Object httpServletResponse) {
        // Looks the hook field up by its fixed name through the sensor's reflective invoker;
        // callers check exists() before calling get().
        return UemSensor.get().getReflectiveInvoker().getField(Object.class, httpServletResponse, "dynatraceResponseHook");
    }

    /**
     * @param includeWrappers whether to traverse nested wrappers for the JavaScriptAgentInjectable
     */
    public static JavaScriptAgentInjectable getJavaScriptAgentInjectable(final Object httpServletResponse, boolean includeWrappers) {
        // Lookup order is the object itself, then the injectable held by its hook, then, when
        // includeWrappers is set, the wrapped response recursively. null is returned when nothing
        // is found.
        if (httpServletResponse instanceof JavaScriptAgentInjectable) {
            return (JavaScriptAgentInjectable) httpServletResponse;
        }

        FieldAccessorInterface<Object> uemResponseHook = getUemResponseHook(httpServletResponse);
        // get() is read more than once; a hook that returns a null injectable still falls through
        // to the wrapper step.
        if (uemResponseHook.exists() && uemResponseHook.get() != null && uemResponseHook.get() instanceof DynatraceUemResponseHook) {
            DynatraceUemResponseHook compuwareUemResponseHook = (DynatraceUemResponseHook) uemResponseHook.get();
            JavaScriptAgentInjectable injectable = compuwareUemResponseHook.getJavaScriptAgentInjectable();
            if (injectable != null) {
                return injectable;
            }
        }

        if (includeWrappers && httpServletResponse instanceof HttpServletResponseWrapper) {
            return getJavaScriptAgentInjectable(((HttpServletResponseWrapper) httpServletResponse).getResponse(), includeWrappers);
        }
        return null;
    }

    /**
     * Flushes the injector of the response itself, without traversing wrappers.
     *
     * @param httpResponse
     * @throws IOException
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
        }
        // false limits the search to the object and its own hook, so injectors of inner wrappers
        // are not flushed; nothing is flushed when none is found.
        final JavaScriptAgentInjectable javaScriptAgentInjectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(httpResponse, false);
        if (javaScriptAgentInjectable != null) {
            javaScriptAgentInjectable.flushInternals();
        }
    }
}
