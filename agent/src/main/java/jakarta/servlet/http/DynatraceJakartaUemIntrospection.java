/*
 * Instance-method facade over the static UEM introspection calls for the jakarta servlet API. Each
 * method forwards its arguments unchanged and returns the delegate's result as is, writing a debug
 * line when the verbose UEM flag is set. Calls that return a value or initialize instrumentation
 * log after the delegate, so the line can show the result. ExitServlet, RequestStartAsync and
 * ApplicationListenersContextInitializedEnter log before the delegate, so their line appears even
 * if it throws. RequestStartAsync goes to AsyncContextIntrospection rather than UemIntrospection.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.shaded.uem.impl.AsyncContextIntrospection;
import com.dynatrace.agent.shaded.uem.impl.UemIntrospection;

public final class DynatraceJakartaUemIntrospection {
    // each method delegates to UemIntrospection and optionally logs the call

    public boolean HandleSpecialWebRequests(TraceTag tag, Object httpRequest, Object httpResponse) {
        // Returns the delegate's boolean unchanged. The verbose flag is read on every call rather
        // than captured once, and the log line shows the result with %b.
        boolean ret = UemIntrospection.HandleSpecialWebRequests(tag, httpRequest, httpResponse);
        // The Object[] of arguments is built only inside this check, so with verbose logging off a
        // call costs the delegate plus one flag read; every method below follows the same shape.
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.HandleSpecialWebRequests(tag: %s, request: %s, response: %s) ==> %b",
                    new Object[]{tag, httpRequest, httpResponse, ret}
            );
        }
        return ret;
    }

    public int IsTracingRequest(TraceTag tag, Object request, Object response) {
        // The int from the delegate goes back as is and is printed with %d; no range check or
        // mapping is applied here.
        int ret = UemIntrospection.IsTracingRequest(tag, request, response);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.IsTracingRequest(tag: %s, request: %s, response: %s) => %d",
                    new Object[]{tag, request, response, ret}
            );
        }
        return ret;
    }

    public Object InjectCacheHookingRequestWrapper(TraceTag tag, Object request, int uemTraceState) {
        // uemTraceState is forwarded without validation. Whatever object the delegate returns,
        // null included, is passed straight back to the caller.
        Object ret = UemIntrospection.InjectCacheHookingRequestWrapper(tag, request, uemTraceState);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.InjectCacheHookingRequestWrapper(tag: %s, request: %s, uemTraceState: %d) => %s",
                    new Object[]{tag, request, uemTraceState, ret}
            );
        }
        return ret;
    }

    public void InitializeHttpRequestInstrumentation(TraceTag tag, Object httpRequest, int uemTraceState) {
        // Nothing is returned here, yet the log still comes after the call, so no debug line
        // appears when the delegate throws.
        UemIntrospection.InitializeHttpRequestInstrumentation(tag, httpRequest, uemTraceState);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.InitializeHttpRequestInstrumentation(tag: %s, request: %s, uemTraceState: %d)",
                    new Object[]{tag, httpRequest, uemTraceState}
            );
        }
    }

    public Object InjectCacheHookingResponseWrapper(TraceTag tag, Object request, Object response, int uemTraceState) {
        // Forwards request, response and trace state in that order, and returns the delegate's
        // object without inspecting or casting it.
        Object ret = UemIntrospection.InjectCacheHookingResponseWrapper(tag, request, response, uemTraceState);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.InjectCacheHookingResponseWrapper(tag0: %s, request: %s, response: %s, uemTraceState: %d) => %s",
                    new Object[]{tag, request, response, uemTraceState, ret}
            );
        }
        return ret;
    }

    public void InitializeHttpResponseInstrumentation(TraceTag tag, Object httpRequest, Object httpResponse, int uemTraceState) {
        // Mirrors the request-side initializer but also passes the response; as there, the log
        // follows the delegate.
        UemIntrospection.InitializeHttpResponseInstrumentation(tag, httpRequest, httpResponse, uemTraceState);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.InitializeHttpResponseInstrumentation(tag0: %s, request: %s, response: %s, uemTraceState: %d)",
                    new Object[]{tag, httpRequest, httpResponse, uemTraceState}
            );
        }
    }

    public Object EnterServlet(TraceTag tag, Object servlet, Object httpRequest, Object httpResponse, int uemTraceState,
            final boolean installResponseHook, final boolean installServletOutputStreamHook) {
        // The two trailing booleans are positional and share a type, so swapping
        // installResponseHook and installServletOutputStreamHook would still compile. Keep them in
        // the order the delegate receives them.
        Object ret = UemIntrospection.EnterServlet(tag, servlet, httpRequest, httpResponse, uemTraceState,
            installResponseHook, installServletOutputStreamHook);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.EnterServlet(tag0: %s, servlet: %s, request: %s, response: %s, uemTraceState: %d, installResponseHook: %b, "
                        + "installServletOutputStreamHook: %b) => %s",
                    new Object[]{tag, servlet, httpRequest, httpResponse, uemTraceState, installResponseHook, installServletOutputStreamHook, ret}
            );
        }
        return ret;
    }

    public void ExitServlet(TraceTag tag, Object httpRequest, Object httpResponse, int uemTraceState,
            boolean clearRequestHook, boolean clearResponseHook, boolean cleanServletOutputStream) {
        // clearRequestHook, clearResponseHook and cleanServletOutputStream reach the delegate in
        // declaration order. As with EnterServlet, the compiler cannot catch a swap among these
        // booleans.
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.ExitServlet(tag0: %s, httpRequest: %s, httpResponse: %s, uemTraceState: %d, clearRequestHook: %b, "
                        + "clearResponseHook: %b, cleanServletOutputStream: %b)",
                    new Object[]{tag, httpRequest, httpResponse, uemTraceState, clearRequestHook, clearResponseHook, cleanServletOutputStream}
            );
        }
        UemIntrospection.ExitServlet(tag, httpRequest, httpResponse, uemTraceState, clearRequestHook, clearResponseHook, cleanServletOutputStream);
    }

    public void RequestStartAsync(long sensors, TraceTag tag, Object asyncContext, final boolean isRequestInstrumentationEnabled,
            final boolean isResponseInstrumentationEnabled, final boolean isServletOutputStreamInstrumentationEnabled) {
        // sensors is a long placed ahead of the tag and logged with %d. All six arguments then go
        // to AsyncContextIntrospection in the order received.
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.RequestStartAsync(sensors: %d, tag: %s, asyncContext: %s, isRequestInstrumentationEnabled: %b, "
                        + "isResponseInstrumentationEnabled: %b, isServletOutputStreamInstrumentationEnabled: %b)",
                    new Object[]{sensors, tag, asyncContext, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled,
                    isServletOutputStreamInstrumentationEnabled}
            );
        }
        AsyncContextIntrospection.RequestStartAsync(sensors, tag, asyncContext, isRequestInstrumentationEnabled,
            isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
    }

    public void ApplicationListenersContextInitializedEnter(Object servletContext, final boolean isRequestInstrumentationEnabled,
            final boolean isResponseInstrumentationEnabled, final boolean isServletOutputStreamInstrumentationEnabled) {
        // Takes no trace tag, only the servlet context and three instrumentation switches, which
        // are forwarded in the same order they are logged.
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ",
                    "DynatraceJakartaUemIntrospection.ApplicationListenersContextInitializedEnter(servletContext: %s, isRequestInstrumentationEnabled: %b, "
                        + "isResponseInstrumentationEnabled: %b, isServletOutputStreamInstrumentationEnabled: %b)",
                    new Object[]{servletContext, isRequestInstrumentationEnabled, isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled}
            );
        }
        UemIntrospection.ApplicationListenersContextInitializedEnter(servletContext, isRequestInstrumentationEnabled,
            isResponseInstrumentationEnabled, isServletOutputStreamInstrumentationEnabled);
    }

    public boolean IsSpecialWebRequest(TraceTag tag, Object httpRequest) {
        // Needs only the request, not the response, and returns the delegate's boolean unchanged
        // after the optional debug line.
        boolean ret = UemIntrospection.IsSpecialWebRequest(tag, httpRequest);
        if (DebugFlags.debugUemIntrospectionVerboseJava) {
            Logger.logDebugF("uem       ", "DynatraceJakartaUemIntrospection.IsSpecialWebRequest(tag0: %s, request: %s) ==> %b",
                new Object[]{tag, httpRequest, ret});
        }
        return ret;
    }
}
