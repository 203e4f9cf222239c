/*
 * Routes calls from instrumented servlet code into a single DynatraceUemIntrospection instance and
 * guards each call so that agent failures are logged rather than breaking the host request. Each
 * entry point takes its arguments as plain Object and casts the trace tag. It then opens an
 * introspection scope on the tag through the shared IntrospectionUtils, delegates, and closes the
 * scope in a finally block only if the scope was opened. A missing tag, a refused scope, or an
 * exception the helper does not rethrow produces a neutral result: false, 0, nothing, or the
 * request or response that was passed in. All methods share the one static sensor, helper and
 * delegate created when the class loads.
 */
package javax.servlet.http;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.uem.UemSensor;

/**
 * Generated {@link IntrospectionCall} class needed for Introspection HOOKS framework.
 */
public final class DynatraceUemIntrospectionWrapper
{
    // ================================================================================================================
    // Constants
    // ================================================================================================================
    private static final Sensor sensor = UemSensor.get();

    /**
     * Depends on sensor already being assigned. Static fields initialize in textual order, so
     * moving this line above sensor would make it read null and fail class initialization.
     */
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();

    /**
     * Shared by every entry point for null-check logging, opening scopes, logging exceptions and
     * deciding whether to rethrow. It is built from the sensor and prefix above, so it must stay
     * after both.
     */
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

    // ================================================================================================================
    // Class Fields
    // ================================================================================================================

    /** The type containing the original class wrapped by the current type. */
    private static final DynatraceUemIntrospection originalIntrospection;

    /**
     * The single delegate is created once at class load and reused by every call from every
     * thread, so any state it keeps is shared across requests.
     */
    static
    {
        originalIntrospection = new DynatraceUemIntrospection();
    }

    // ================================================================================================================
    // Code
    // ================================================================================================================

    private DynatraceUemIntrospectionWrapper()
    {
        // All entry points are static, so no instance is ever needed, and failing loudly here
        // exposes any attempt to construct one reflectively.
        throw new RuntimeException(
                "The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * Returns the delegate's decision, or false when the tag is null, the scope is refused or the
     * delegate throws, so a caller cannot tell a refusal from a genuine false.
     */
    @IntrospectionCall
    public static boolean HandleSpecialWebRequests(Object traceTag, Object request, Object response)
    {
        // Declared outside the try so that the catch can log it and the finally can close the
        // scope; it stays null if the cast below fails.
        TraceTag tag = null;
        // Records whether beginIntrospection succeeded, so endIntrospection runs once for each
        // successful begin and never for a refused or failed one.
        boolean beganIntrospection = false;
        try {
            // An argument that is not a TraceTag throws ClassCastException here. The catch then
            // logs it with a null tag, and the finally skips closing because no scope was opened.
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return false;
            }

            if (tag == null)
            {
                return false;
            }

            // Opening the scope can be refused. Returning before the flag is set keeps the finally
            // from closing a scope that was never opened.
            if (!utils.beginIntrospection(tag))
            {
                return false;
            }

            beganIntrospection = true;

            boolean retVal = originalIntrospection.HandleSpecialWebRequests(tag, request, response);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.HandleSpecialWebRequests", tag, ex);
            // The fallback return below is reached only when this helper returns normally instead
            // of rethrowing.
            utils.rethrowIfNecessary(ex);
            return false;
        }
        finally
        {
            if (beganIntrospection)
            {
                // Runs on a normal return and after the catch alike, so the scope is closed even
                // when the delegate throws.
                tag.endIntrospection();
            }
        }
    }

    /**
     * Follows the same guarded pattern as HandleSpecialWebRequests, with 0 returned for a null
     * tag, a refused scope or an exception; otherwise the delegate's int result is passed through
     * unchanged.
     */
    @IntrospectionCall
    public static int IsTracingRequest(Object traceTag, Object request, Object response)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return 0;
            }

            if (tag == null)
            {
                return 0;
            }

            if (!utils.beginIntrospection(tag))
            {
                return 0;
            }

            beganIntrospection = true;

            int retVal = originalIntrospection.IsTracingRequest(tag, request, response);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.IsTracingRequest", tag, ex);
            utils.rethrowIfNecessary(ex);
            return 0;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Returns whatever object the delegate supplies for the request. Every skip or failure path
     * returns the original request, so the caller keeps a usable request instead of receiving
     * null.
     */
    @IntrospectionCall
    public static Object InjectCacheHookingRequestWrapper(Object traceTag, Object request, int uemTraceState)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                // Handing back the incoming request keeps the caller's request unchanged when no
                // tag is available.
                return request;
            }

            if (tag == null)
            {
                return request;
            }

            if (!utils.beginIntrospection(tag))
            {
                return request;
            }

            beganIntrospection = true;

            Object retVal = originalIntrospection.InjectCacheHookingRequestWrapper(tag, request, uemTraceState);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.InjectCacheHookingRequestWrapper", tag, ex);
            utils.rethrowIfNecessary(ex);
            return request;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * The delegate is called only for its side effects. Each skip or failure path returns with no
     * effect beyond any logging.
     */
    @IntrospectionCall
    public static void InitializeHttpRequestInstrumentation(Object traceTag, Object request, int uemTraceState)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return;
            }

            if (tag == null)
            {
                return;
            }

            if (!utils.beginIntrospection(tag))
            {
                return;
            }

            beganIntrospection = true;

            originalIntrospection.InitializeHttpRequestInstrumentation(tag, request, uemTraceState);
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.InitializeHttpRequestInstrumentation", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Response counterpart of InjectCacheHookingRequestWrapper; the request is forwarded
     * alongside, and every fallback returns the response that came in.
     */
    @IntrospectionCall
    public static Object InjectCacheHookingResponseWrapper(
            Object traceTag, Object request, Object response, int uemTraceState)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return response;
            }

            if (tag == null)
            {
                return response;
            }

            if (!utils.beginIntrospection(tag))
            {
                return response;
            }

            beganIntrospection = true;

            Object retVal = originalIntrospection.InjectCacheHookingResponseWrapper(tag, request, response,
                    uemTraceState);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.InjectCacheHookingResponseWrapper", tag, ex);
            utils.rethrowIfNecessary(ex);
            return response;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Response counterpart of InitializeHttpRequestInstrumentation that also receives the request;
     * a skip or failure leaves this method with no effect beyond logging.
     */
    @IntrospectionCall
    public static void InitializeHttpResponseInstrumentation(
            Object traceTag, Object request, Object response, int uemTraceState)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return;
            }

            if (tag == null)
            {
                return;
            }

            if (!utils.beginIntrospection(tag))
            {
                return;
            }

            beganIntrospection = true;

            originalIntrospection.InitializeHttpResponseInstrumentation(tag, request, response, uemTraceState);
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.InitializeHttpResponseInstrumentation", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * On success returns the delegate's result for the response. When skipped or failing it
     * returns the same response, so a caller that always assigns the result never loses its
     * response object.
     */
    @IntrospectionCall
    public static Object UnwrapResponse(Object traceTag, Object response, boolean isResponseInstrumentationEnabled)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return response;
            }

            if (tag == null)
            {
                return response;
            }

            if (!utils.beginIntrospection(tag))
            {
                return response;
            }

            beganIntrospection = true;

            Object retVal = originalIntrospection.UnwrapResponse(tag, response, isResponseInstrumentationEnabled);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.UnwrapResponse", tag, ex);
            utils.rethrowIfNecessary(ex);
            return response;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Mirror of UnwrapResponse for the request, with the same pass-through fallback.
     */
    @IntrospectionCall
    public static Object UnwrapRequest(Object traceTag, Object request, boolean isRequestInstrumentationEnabled)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return request;
            }

            if (tag == null)
            {
                return request;
            }

            if (!utils.beginIntrospection(tag))
            {
                return request;
            }

            beganIntrospection = true;

            Object retVal = originalIntrospection.UnwrapRequest(tag, request, isRequestInstrumentationEnabled);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.UnwrapRequest", tag, ex);
            utils.rethrowIfNecessary(ex);
            return request;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Returns the object the delegate yields for the response, and every fallback returns the
     * response argument itself. The servlet, request, trace state and both hook flags are
     * forwarded unchanged.
     */
    @IntrospectionCall
    public static Object EnterServlet(Object traceTag, Object servlet, Object request, Object response,
        int uemTraceState, boolean installResponseHook, boolean installServletOutputStreamHook)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return response;
            }

            if (tag == null)
            {
                return response;
            }

            if (!utils.beginIntrospection(tag))
            {
                return response;
            }

            beganIntrospection = true;

            Object retVal = originalIntrospection.EnterServlet(
                tag, servlet, request, response, uemTraceState,
                installResponseHook, installServletOutputStreamHook);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.EnterServlet", tag, ex);
            utils.rethrowIfNecessary(ex);
            return response;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Forwards the request, response, trace state and three boolean flags unchanged. Like the
     * other void entry points, a skip or failure returns quietly after any logging.
     */
    @IntrospectionCall
    public static void ExitServlet(Object traceTag, Object httpRequest, Object httpResponse, int uemTraceState,
        boolean clearRequestHook, boolean clearResponseHook, boolean cleanServletOutputStream)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return;
            }

            if (tag == null)
            {
                return;
            }

            if (!utils.beginIntrospection(tag))
            {
                return;
            }

            beganIntrospection = true;

            originalIntrospection.ExitServlet(tag, httpRequest, httpResponse,
                uemTraceState, clearRequestHook,
                clearResponseHook, cleanServletOutputStream);
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.ExitServlet", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Unlike most tag-checking methods here, a null tag returns without calling
     * logFailedNullCheck, so a missing tag leaves no log entry. The sensors value is handed to the
     * delegate ahead of the tag.
     */
    @IntrospectionCall
    public static void RequestStartAsync(long sensors, Object traceTag, Object asyncContext,
        boolean isRequestInstrumentationEnabled, boolean isResponseInstrumentationEnabled,
        boolean isServletOutputStreamInstrumentationEnabled)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                return;
            }

            if (!utils.beginIntrospection(tag))
            {
                return;
            }

            beganIntrospection = true;

            originalIntrospection.RequestStartAsync(sensors, tag, asyncContext, isRequestInstrumentationEnabled,
                isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.RequestStartAsync", tag, ex);
            utils.rethrowIfNecessary(ex);
            return;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Takes no trace tag, so no scope is opened or closed and there is no finally block; only the
     * exception path is guarded, and it returns false.
     */
    @IntrospectionCall
    public static boolean EnterWeblogicJspWriterImpl(Object response, boolean isRequestInstrumentationEnabled,
        boolean isResponseInstrumentationEnabled, boolean installServletOutputStreamHook)
    {
        try {

            boolean retVal = originalIntrospection.EnterWeblogicJspWriterImpl(response,
                isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, installServletOutputStreamHook);
            return retVal;
        }
        catch (Throwable ex)
        {
            // No tag exists on this path, so null is logged in its place.
            utils.logException("DynatraceUemIntrospection.EnterWeblogicJspWriterImpl", null, ex);
            utils.rethrowIfNecessary(ex);
            return false;
        }
    }

    /**
     * The tag only brackets the call: it must be non-null and accepted by beginIntrospection, but
     * it is not passed on. The delegate receives just the servlet context and the three flags, and
     * a null tag returns without logging.
     */
    @IntrospectionCall
    public static void ApplicationListenersContextInitializedEnter(Object traceTag, Object servletContext,
        boolean isRequestInstrumentationEnabled, boolean isResponseInstrumentationEnabled,
        boolean isServletOutputStreamInstrumentationEnabled)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                return;
            }

            if (!utils.beginIntrospection(tag))
            {
                return;
            }

            beganIntrospection = true;

            originalIntrospection.ApplicationListenersContextInitializedEnter(servletContext,
                isRequestInstrumentationEnabled, isResponseInstrumentationEnabled,
                isServletOutputStreamInstrumentationEnabled);
        }
        catch (Throwable ex)
        {
            utils.logException(
                "DynatraceUemIntrospection.ApplicationListenersContextInitializedEnter",
                tag,
                ex);
            utils.rethrowIfNecessary(ex);
            return;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }

    /**
     * Guarded like HandleSpecialWebRequests but with only the request. A false result covers a
     * genuine negative, a missing tag, a refused scope and an exception alike.
     */
    @IntrospectionCall
    public static boolean IsSpecialWebRequest(Object traceTag, Object request)
    {
        TraceTag tag = null;
        boolean beganIntrospection = false;
        try {
            tag = (TraceTag) traceTag;

            if (tag == null)
            {
                utils.logFailedNullCheck("tag");
                return false;
            }

            if (tag == null)
            {
                return false;
            }

            if (!utils.beginIntrospection(tag))
            {
                return false;
            }

            beganIntrospection = true;

            boolean retVal = originalIntrospection.IsSpecialWebRequest(tag, request);
            return retVal;
        }
        catch (Throwable ex)
        {
            utils.logException("DynatraceUemIntrospection.IsSpecialWebRequest", tag, ex);
            utils.rethrowIfNecessary(ex);
            return false;
        }
        finally
        {
            if (beganIntrospection)
            {
                tag.endIntrospection();
            }
        }
    }
}
