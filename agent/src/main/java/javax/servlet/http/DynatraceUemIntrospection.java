/*
 * Forwards each servlet UEM hook call to a static method of UemIntrospection, or for
 * RequestStartAsync to AsyncContextIntrospection, and returns the delegate's result unchanged. The
 * class holds no state. On each call a method checks DebugFlags.debugUemIntrospectionVerboseJava
 * and, when it is set, writes one debug line under the "uem" tag showing the arguments and any
 * result. Most methods log after delegating, so the line can include the result and is written
 * only if the delegate returned normally. ExitServlet, RequestStartAsync and
 * ApplicationListenersContextInitializedEnter log before delegating instead.
 */
package javax.servlet.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.uem.impl.AsyncContextIntrospection;
import com.dynatrace.agent.introspection.uem.impl.UemIntrospection;

/**
 * Introspection class for UemIntrospection. All logic is delegated to UemIntrospection and
 * AsyncContextIntrospection, this class is just a facade that additionally logs each call when verbose UEM
 * introspection debugging is enabled. See UemIntrospection.java for more details and documentation of the method
 * parameters.
 *
 */
@SuppressWarnings("unused")
public final class DynatraceUemIntrospection {

    /**
     * Introspection method that delegates actual logic to UemIntrospection.HandleSpecialWebRequests.
     * See UemIntrospection.HandleSpecialWebRequests for more details.
     */
    public boolean HandleSpecialWebRequests(final TraceTag tag, final Object servletRequest, final Object servletResponse) {
        // The delegate runs before the flag is checked, so if it throws, no debug line is written
        // and the exception reaches the caller as is.
        final boolean ret = UemIntrospection.HandleSpecialWebRequests(tag, servletRequest, servletResponse);
        // The varargs array and the boxing of primitive arguments happen only inside this branch,
        // so with the flag off the only logging work is this check.
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.HandleSpecialWebRequests(tag: %s, request: %s, response: %s) ==> %b", tag, servletRequest, servletResponse, ret);
        }
        return ret;
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.IsTracingRequest. See
     * UemIntrospection.IsTracingRequest for more details.
     */
    public int IsTracingRequest(final TraceTag tag, final Object servletRequest, final Object servletResponse) {
        // The int comes straight from the delegate and is logged with %d. No value is mapped or
        // range-checked here, so any rules on its values belong to UemIntrospection.
        final int ret = UemIntrospection.IsTracingRequest(tag, servletRequest, servletResponse);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.IsTracingRequest(tag: %s, request: %s, response: %s) => %d", tag, servletRequest, servletResponse, ret);
        }
        return ret;
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.InjectCacheHookingRequestWrapper.
     * See UemIntrospection.InjectCacheHookingRequestWrapper for more details.
     */
    public Object InjectCacheHookingRequestWrapper(final TraceTag tag, final Object servletRequest, final int uemTraceState) {
        // Whatever Object the delegate returns, including null, is passed back unchanged. This
        // facade never falls back to servletRequest on its own.
        final Object ret = UemIntrospection.InjectCacheHookingRequestWrapper(tag, servletRequest, uemTraceState);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.InjectCacheHookingRequestWrapper(tag: %s, request: %s, uemTraceState: %d) => %s", tag, servletRequest, uemTraceState, ret);
        }
        return ret;
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.InitializeHttpRequestInstrumentation.
     * See UemIntrospection.InitializeHttpRequestInstrumentation for more details.
     */
    public void InitializeHttpRequestInstrumentation(final TraceTag tag, final Object servletRequest, final int uemTraceState) {
        // Although this hook is void, the debug line is written after delegating, so it appears
        // only when initialization returned normally.
        UemIntrospection.InitializeHttpRequestInstrumentation(tag, servletRequest, uemTraceState);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.InitializeHttpRequestInstrumentation(tag: %s, request: %s, uemTraceState: %d)", tag, servletRequest, uemTraceState);
        }
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.InjectCacheHookingResponseWrapper.
     * See UemIntrospection.InjectCacheHookingResponseWrapper for more details.
     */
    public Object InjectCacheHookingResponseWrapper(final TraceTag tag, final Object servletRequest, final Object servletResponse, final int uemTraceState) {
        // Request, response and uemTraceState are forwarded in the order received, and the
        // delegate's result is returned without inspection.
        final Object ret = UemIntrospection.InjectCacheHookingResponseWrapper(tag, servletRequest, servletResponse, uemTraceState);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.InjectCacheHookingResponseWrapper(tag0: %s, request: %s, response: %s, uemTraceState: %d) => %s", tag, servletRequest, servletResponse, uemTraceState, ret);
        }
        return ret;
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.InitializeHttpResponseInstrumentation.
     * See UemIntrospection.InitializeHttpResponseInstrumentation for more details.
     */
    public void InitializeHttpResponseInstrumentation(final TraceTag tag, final Object servletRequest, final Object servletResponse, final int uemTraceState) {
        // As with the request variant, the log follows the call and so records only
        // initializations that completed without throwing.
        UemIntrospection.InitializeHttpResponseInstrumentation(tag, servletRequest, servletResponse, uemTraceState);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.InitializeHttpResponseInstrumentation(tag0: %s, request: %s, response: %s, uemTraceState: %d)", tag, servletRequest, servletResponse, uemTraceState);
        }
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.UnwrapResponse.
     * See UemIntrospection.UnwrapResponse for more details.
     */
    public Object UnwrapResponse(final TraceTag tag, final Object servletResponse, final boolean isResponseInstrumentationEnabled) {
        // The argument order differs from this method's signature: the delegate takes the response
        // first and the tag second. Any change to these parameters must keep this call in step.
        final Object ret = UemIntrospection.UnwrapResponse(servletResponse, tag, isResponseInstrumentationEnabled);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.UnwrapResponse(tag0: %s, response: %s, isResponseInstrumentationEnabled: %b) => %s", tag, servletResponse, isResponseInstrumentationEnabled, ret);
        }
        return ret;
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.UnwrapRequest.
     * See UemIntrospection.UnwrapRequest for more details.
     */
    public Object UnwrapRequest(final TraceTag tag, final Object servletRequest, final boolean isRequestInstrumentationEnabled) {
        // Uses the same reordering as UnwrapResponse: the delegate receives the request, then the
        // tag, then the flag.
        final Object ret = UemIntrospection.UnwrapRequest(servletRequest, tag, isRequestInstrumentationEnabled);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.UnwrapRequest(tag0: %s, request: %s, isRequestInstrumentationEnabled: %b) => %s", tag, servletRequest, isRequestInstrumentationEnabled, ret);
        }
        return ret;
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.EnterServlet.
     * See UemIntrospection.EnterServlet for more details.
     */
    public Object EnterServlet(
            final TraceTag tag,
            final Object httpServletObject,
            final Object servletRequest,
            final Object servletResponse,
            final int uemTraceState,
            final boolean installResponseHook,
            final boolean installServletOutputStreamHook) {

        // All seven arguments are forwarded in signature order, and the result object is returned
        // exactly as the delegate produced it.
        final Object ret =
                UemIntrospection.EnterServlet(
                        tag, httpServletObject, servletRequest, servletResponse, uemTraceState, installResponseHook, installServletOutputStreamHook);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.EnterServlet(tag0: %s, servlet: %s, request: %s, response: %s, uemTraceState: %d, installResponseHook: %b, installServletOutputStreamHook: %b) => %s", tag, httpServletObject, servletRequest, servletResponse, uemTraceState, installResponseHook, installServletOutputStreamHook, ret);
        }
        return ret;
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.ExitServlet.
     * See UemIntrospection.ExitServlet for more details.
     */
    public void ExitServlet(
            final TraceTag tag,
            final Object servletRequest,
            final Object servletResponse,
            final int uemTraceState,
            final boolean clearRequestHook,
            final boolean clearResponseHook,
            final boolean cleanServletOutputStream) {
        // Unlike the hooks that return values, this one logs before delegating, so the exit is
        // recorded even when UemIntrospection.ExitServlet throws afterwards.
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.ExitServlet(tag0: %s, httpRequest: %s, httpResponse: %s, uemTraceState: %d, clearRequestHook: %b, clearResponseHook: %b, cleanServletOutputStream: %b)", tag, servletRequest, servletResponse, uemTraceState, clearRequestHook, clearResponseHook, cleanServletOutputStream);
        }
        UemIntrospection.ExitServlet(tag, servletRequest, servletResponse, uemTraceState, clearRequestHook, clearResponseHook, cleanServletOutputStream);
    }

    /**
     * Introspection method that delegates actual logic to AsyncContextIntrospection.RequestStartAsync.
     * See AsyncContextIntrospection.RequestStartAsync for more details.
     */
    public void RequestStartAsync(
            final long sensors,
            final TraceTag originalTag,
            final Object asyncContext,
            final boolean isRequestInstrumentationEnabled,
            final boolean isResponseInstrumentationEnabled,
            final boolean isServletOutputStreamInstrumentationEnabled) {
        // Logging comes first here too, so the async start is recorded even if
        // AsyncContextIntrospection fails. The long sensors value is forwarded untouched as the
        // first argument.
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.RequestStartAsync(sensors: %d, tag: %s, asyncContext: %s, isRequestInstrumentationEnabled: %b, isResponseInstrumentationEnabled: %b, isServletOutputStreamInstrumentationEnabled: %b)", sensors, originalTag, asyncContext, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
        }
        AsyncContextIntrospection.RequestStartAsync(sensors, originalTag, asyncContext, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.EnterWeblogicJspWriterImpl.
     * See UemIntrospection.EnterWeblogicJspWriterImpl for more details.
     */
    public boolean EnterWeblogicJspWriterImpl(
            final Object servletResponse,
            final boolean isRequestInstrumentationEnabled,
            final boolean isResponseInstrumentationEnabled,
            final boolean installServletOutputStreamHook) {
        // The boolean from the delegate is returned as is and is shown after ==> in the debug
        // line.
        final boolean ret =
                UemIntrospection.EnterWeblogicJspWriterImpl(
                        servletResponse, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.EnterWeblogicJspWriterImpl(response: %s, isRequestInstrumentationEnabled: %b, isResponseInstrumentationEnabled: %b, installServletOutputStreamHook: %b) ==> %b", servletResponse, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, installServletOutputStreamHook, ret);
        }
        return ret;
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.ApplicationListenersContextInitializedEnter.
     * See UemIntrospection.ApplicationListenersContextInitializedEnter for more details.
     */
    public void ApplicationListenersContextInitializedEnter(
            final Object servletContextEvent,
            final boolean isRequestInstrumentationEnabled,
            final boolean isResponseInstrumentationEnabled,
            final boolean isServletOutputStreamInstrumentationEnabled) {
        // Logged before delegating, like ExitServlet. The event object is passed on without any
        // cast or null check in this class.
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.ApplicationListenersContextInitializedEnter(servletContext: %s, isRequestInstrumentationEnabled: %b, isResponseInstrumentationEnabled: %b, isServletOutputStreamInstrumentationEnabled: %b)", servletContextEvent, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
        }
        UemIntrospection.ApplicationListenersContextInitializedEnter(servletContextEvent, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
    }

    /**
     * Introspection method that delegates actual logic to UemIntrospection.IsSpecialWebRequest.
     * See UemIntrospection.IsSpecialWebRequest for more details.
     */
    public boolean IsSpecialWebRequest(final TraceTag tag, final Object servletRequest) {
        // Only the tag and the request are needed. The boolean result is returned without change,
        // and no debug line is written if the delegate throws.
        final boolean ret = UemIntrospection.IsSpecialWebRequest(tag, servletRequest);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceUemIntrospection.IsSpecialWebRequest(tag0: %s, request: %s) ==> %b", tag, servletRequest, ret);
        }
        return ret;
    }
}
