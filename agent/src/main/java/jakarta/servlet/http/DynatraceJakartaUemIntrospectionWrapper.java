/*
 * Exposes static entry points, each marked @IntrospectionCall, that cast an untyped trace tag to
 * TraceTag, open an introspection scope on it through the shared IntrospectionUtils, and forward
 * the call to the single instance held in originalIntrospection. Every method ends the scope in
 * its finally block only when beginIntrospection returned true, so begin and end calls stay
 * paired. When the tag is null, the scope is refused or the delegate throws, each method returns a
 * neutral value: false, 0, nothing, or the request or response it was given. Throwables are logged
 * under the delegate's name and then handed to rethrowIfNecessary; if that call returns, the
 * neutral value is used.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.uem.UemSensor;

/**
 * Wrapper/Adapter for {@code DynatraceJakartaUemIntrospection}.
 *
 * This class was auto generated! Do not manual edit.
 */
public final class DynatraceJakartaUemIntrospectionWrapper {
    /**
     * Fetched once when the class initializes. Its logging prefix and the utils built from it are
     * shared by every wrapper method.
     */
    private static final Sensor sensor = UemSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * One delegate instance serves all calls, so any state it holds is shared by every thread and
     * request that goes through this class.
     */
    private static final DynatraceJakartaUemIntrospection originalIntrospection = new DynatraceJakartaUemIntrospection();

    /**
     * Throwing here keeps the class static-only; even reflective construction fails.
     */
    private DynatraceJakartaUemIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#HandleSpecialWebRequests}.
     */
    @IntrospectionCall
    public static boolean HandleSpecialWebRequests(Object traceTag, Object request, Object response) {
        // Declared outside the try block so that the catch block can log the tag and the finally
        // block can end the scope.
        TraceTag tag = null;
        // Becomes true only after beginIntrospection succeeds. The finally block reads it so that
        // endIntrospection is never called for a scope that was not opened.
        boolean beganIntrospection = false;
        try {
            // A traceTag of another type throws ClassCastException here. The catch block logs it
            // with tag still null and, if rethrowIfNecessary returns, answers false.
            tag = (TraceTag) traceTag;
            if (tag == null) {
                // A null tag is logged as a failed check and yields false without opening a scope.
                utils.logFailedNullCheck("tag");
                return false;
            }
            if (tag == null) {
                return false;
            }
            // If beginIntrospection declines, false is returned before the delegate runs, and the
            // finally block skips endIntrospection because the flag is still false.
            if (!utils.beginIntrospection(tag)) {
                return false;
            }
            beganIntrospection = true;
            // Reached only with an open scope. The delegate receives the typed tag, not the raw
            // Object.
            boolean retVal = originalIntrospection.HandleSpecialWebRequests(tag, request, response);
            return retVal;
        } catch (Throwable ex) {
            // The fixed string names the delegate method, so the log shows which wrapped call
            // failed.
            utils.logException("DynatraceJakartaUemIntrospection.HandleSpecialWebRequests", tag, ex);
            // If this returns instead of throwing, the failure is swallowed and false is returned.
            utils.rethrowIfNecessary(ex);
            return false;
        } finally {
            // Runs on every exit path, including the returns inside try and catch, so a scope
            // opened above is closed exactly once.
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#IsTracingRequest}.
     */
    @IntrospectionCall
    public static int IsTracingRequest(Object traceTag, Object request, Object response) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // Same guard sequence as HandleSpecialWebRequests, with 0 as the fallback for a null
            // tag, a refused scope or a throwable.
            tag = (TraceTag) traceTag;
            if (tag == null) {
                utils.logFailedNullCheck("tag");
                return 0;
            }
            if (tag == null) {
                return 0;
            }
            if (!utils.beginIntrospection(tag)) {
                return 0;
            }
            beganIntrospection = true;
            // Callers cannot tell a delegate result of 0 from a skipped or failed call, because
            // every fallback also yields 0.
            int retVal = originalIntrospection.IsTracingRequest(tag, request, response);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.IsTracingRequest", tag, ex);
            utils.rethrowIfNecessary(ex);
            return 0;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#InjectCacheHookingRequestWrapper}.
     */
    @IntrospectionCall
    public static Object InjectCacheHookingRequestWrapper(Object traceTag, Object request, int uemTraceState) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // On every fallback path the request passed in is returned, so the caller always gets
            // back an object it can keep using.
            tag = (TraceTag) traceTag;
            if (tag == null) {
                utils.logFailedNullCheck("tag");
                return request;
            }
            if (tag == null) {
                return request;
            }
            if (!utils.beginIntrospection(tag)) {
                return request;
            }
            beganIntrospection = true;
            // The caller uses whatever object the delegate returns in place of request.
            Object retVal = originalIntrospection.InjectCacheHookingRequestWrapper(tag, request, uemTraceState);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.InjectCacheHookingRequestWrapper", tag, ex);
            utils.rethrowIfNecessary(ex);
            return request;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#InitializeHttpRequestInstrumentation}.
     */
    @IntrospectionCall
    public static void InitializeHttpRequestInstrumentation(Object traceTag, Object request, int uemTraceState) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // Void variant: each failure path simply returns, and this wrapper never touches
            // request itself.
            tag = (TraceTag) traceTag;
            if (tag == null) {
                utils.logFailedNullCheck("tag");
                return;
            }
            if (tag == null) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            originalIntrospection.InitializeHttpRequestInstrumentation(tag, request, uemTraceState);
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.InitializeHttpRequestInstrumentation", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#InjectCacheHookingResponseWrapper}.
     */
    @IntrospectionCall
    public static Object InjectCacheHookingResponseWrapper(Object traceTag, Object request, Object response, int uemTraceState) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // Fallbacks hand back the response argument, so a failed or skipped call leaves the
            // caller with its original response.
            tag = (TraceTag) traceTag;
            if (tag == null) {
                utils.logFailedNullCheck("tag");
                return response;
            }
            if (tag == null) {
                return response;
            }
            if (!utils.beginIntrospection(tag)) {
                return response;
            }
            beganIntrospection = true;
            // The delegate's return value replaces response for the caller.
            Object retVal = originalIntrospection.InjectCacheHookingResponseWrapper(tag, request, response, uemTraceState);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.InjectCacheHookingResponseWrapper", tag, ex);
            utils.rethrowIfNecessary(ex);
            return response;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#InitializeHttpResponseInstrumentation}.
     */
    @IntrospectionCall
    public static void InitializeHttpResponseInstrumentation(Object traceTag, Object request, Object response, int uemTraceState) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (tag == null) {
                utils.logFailedNullCheck("tag");
                return;
            }
            if (tag == null) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            // request, response and uemTraceState are passed through without being inspected here.
            originalIntrospection.InitializeHttpResponseInstrumentation(tag, request, response, uemTraceState);
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.InitializeHttpResponseInstrumentation", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#EnterServlet}.
     */
    @IntrospectionCall
    public static Object EnterServlet(Object traceTag, Object servlet, Object request, Object response, int uemTraceState, boolean installResponseHook, boolean installServletOutputStreamHook) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // Like the other response-returning wrappers, each fallback returns the original
            // response.
            tag = (TraceTag) traceTag;
            if (tag == null) {
                utils.logFailedNullCheck("tag");
                return response;
            }
            if (tag == null) {
                return response;
            }
            if (!utils.beginIntrospection(tag)) {
                return response;
            }
            beganIntrospection = true;
            // All six remaining arguments pass through unchanged; uemTraceState and the two
            // install flags are interpreted only by the delegate.
            Object retVal = originalIntrospection.EnterServlet(tag, servlet, request, response, uemTraceState, installResponseHook, installServletOutputStreamHook);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.EnterServlet", tag, ex);
            utils.rethrowIfNecessary(ex);
            return response;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#ExitServlet}.
     */
    @IntrospectionCall
    public static void ExitServlet(Object traceTag, Object httpRequest, Object httpResponse, int uemTraceState, boolean clearRequestHook, boolean clearResponseHook, boolean cleanServletOutputStream) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            if (tag == null) {
                utils.logFailedNullCheck("tag");
                return;
            }
            if (tag == null) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            // The three clear flags are forwarded as given; this wrapper decides nothing about
            // what gets cleared.
            originalIntrospection.ExitServlet(tag, httpRequest, httpResponse, uemTraceState, clearRequestHook, clearResponseHook, cleanServletOutputStream);
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.ExitServlet", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#RequestStartAsync}.
     */
    @IntrospectionCall
    public static void RequestStartAsync(long sensors, Object traceTag, Object asyncContext, boolean isRequestInstrumentationEnabled, boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            // Unlike most wrappers here, a null tag returns without calling logFailedNullCheck.
            // The only other wrapper that does this is
            // ApplicationListenersContextInitializedEnter.
            if (tag == null) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            // The sensors bit set is forwarded untouched as the first argument.
            originalIntrospection.RequestStartAsync(sensors, tag, asyncContext, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.RequestStartAsync", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#ApplicationListenersContextInitializedEnter}.
     */
    @IntrospectionCall
    public static void ApplicationListenersContextInitializedEnter(Object traceTag, Object servletContext, boolean isRequestInstrumentationEnabled, boolean isResponseInstrumentationEnabled, boolean isServletOutputStreamInstrumentationEnabled) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;
            // A null tag returns silently, without a failed-check log entry.
            if (tag == null) {
                return;
            }
            if (!utils.beginIntrospection(tag)) {
                return;
            }
            beganIntrospection = true;
            // The tag only gates the scope. It is not passed on, so the delegate receives just the
            // servlet context and the three flags.
            originalIntrospection.ApplicationListenersContextInitializedEnter(servletContext, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.ApplicationListenersContextInitializedEnter", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Wrapper method for {@code DynatraceJakartaUemIntrospection#IsSpecialWebRequest}.
     */
    @IntrospectionCall
    public static boolean IsSpecialWebRequest(Object traceTag, Object request) {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            // Returns false on every fallback path, matching HandleSpecialWebRequests.
            tag = (TraceTag) traceTag;
            if (tag == null) {
                utils.logFailedNullCheck("tag");
                return false;
            }
            if (tag == null) {
                return false;
            }
            if (!utils.beginIntrospection(tag)) {
                return false;
            }
            beganIntrospection = true;
            boolean retVal = originalIntrospection.IsSpecialWebRequest(tag, request);
            return retVal;
        } catch (Throwable ex) {
            utils.logException("DynatraceJakartaUemIntrospection.IsSpecialWebRequest", tag, ex);
            utils.rethrowIfNecessary(ex);
            return false;
        } finally {
            if (beganIntrospection) {
                tag.endIntrospection();
            }
        }
    }
}
