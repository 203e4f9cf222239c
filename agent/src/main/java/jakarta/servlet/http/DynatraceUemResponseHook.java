/*
 * Holds one UemResponseHook and forwards servlet response calls to it, so that the hook can be
 * replaced by a wrapping one without callers noticing. Instances come only from the two static
 * factories: one puts an outer hook directly over the response, the other puts an agent-injecting
 * hook over a BaseUemResponseHook. installAgentInjector can later wrap the current hook in an
 * injecting one, and it does this at most once because it checks isAgentInjecting first. The
 * forwarding methods ignore their source Class argument, except getOutputStream and getWriter,
 * which pass it on.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.ServerTimingFeatureConfig;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.shaded.uem.impl.AgentInjectingUemResponseHook;
import com.dynatrace.agent.shaded.uem.impl.BaseUemResponseHook;
import com.dynatrace.agent.shaded.uem.impl.OuterUemResponseHook;
import com.dynatrace.agent.shaded.uem.impl.UemResponseHook;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public class DynatraceUemResponseHook {

    /**
     * Not final, because installAgentInjector replaces it with a wrapper around its previous
     * value.
     */
    private UemResponseHook uemResponseHook;

    /**
     * Private so that instances exist only through the factories, which always assign
     * uemResponseHook before returning.
     */
    private DynatraceUemResponseHook() {
    }

    public static DynatraceUemResponseHook createOuterResponseHook(
            HttpServletResponse response,
            UemState uemState,
            UemAttribute uemAttribute,
            ApplicationConfiguration appConfig,
            boolean isCachingEnabled,
            ServerTimingFeatureConfig serverTimingFeatureConfig) {

        DynatraceUemResponseHook hook = new DynatraceUemResponseHook();
        // The depth in this debug line comes from uemState, whereas the other factory logs an
        // explicit depth argument.
        if (UemIntrospectionHelper.isDebug(uemAttribute)) {
            Logger.logDebugF("uem       ", "DynatraceUemResponseHook.createOuterResponseHook at depth %d", new Object[]{uemState.getDepth()});
        }

        // The outer hook wraps the live response directly, with no injecting layer.
        hook.uemResponseHook = new OuterUemResponseHook(response, uemState, appConfig, isCachingEnabled, serverTimingFeatureConfig);
        return hook;
    }

    public static DynatraceUemResponseHook createAgentInjectingResponseHook(
            HttpServletResponse originalResponse,
            UemState uemState,
            UemAttribute uemAttribute,
            boolean isRecompressionEnabled,
            boolean isServletOutputStreamHookEnabled,
            int depth) {
        DynatraceUemResponseHook hook = new DynatraceUemResponseHook();
        if (UemIntrospectionHelper.isDebug(uemAttribute)) {
            Logger.logDebugF("uem       ", "DynatraceUemResponseHook.createAgentInjectingResponseHook at depth %d", new Object[]{depth});
        }
        // The response is first wrapped in a BaseUemResponseHook, which the injecting hook then
        // wraps. The fifth argument is fixed to true, as it is in installAgentInjector.
        hook.uemResponseHook = new AgentInjectingUemResponseHook(
                uemState,
                uemAttribute,
                new BaseUemResponseHook(originalResponse),
                isRecompressionEnabled,
                true,
                isServletOutputStreamHookEnabled,
                depth);
        return hook;
    }

    /**
     * Wraps the current response hook in an agent injector unless it already is one.
     */
    public void installAgentInjector(
            UemState uemState,
            UemAttribute uemAttribute,
            boolean isRecompressionEnabled,
            boolean isServletOutputStreamHookEnabled,
            boolean isDebugEnabled,
            int depth) {
        // Skips wrapping when the current hook is already an injecting one, so repeated calls do
        // not stack injectors. The debug flag here comes from the caller, not from uemAttribute.
        if (isAgentInjecting()) {
            if (isDebugEnabled) {
                Logger.logDebugF("uem       ", "DynatraceUemResponseHook - agent injector on response '%s' already present. Will not install another one",
                        new Object[]{Reflection.getObjectId(uemResponseHook.getResponse())});
            }
        } else {
            if (isDebugEnabled) {
                Logger.logDebugF("uem       ", "DynatraceUemResponseHook - will install agent injector on response '%s' at depth %d",
                        new Object[]{Reflection.getObjectId(uemResponseHook.getResponse()), depth});
            }
            // The previous hook becomes the inner hook of the new one. After this assignment,
            // isAgentInjecting returns true and getJavaScriptAgentInjectable may return a non-null
            // value.
            this.uemResponseHook = new AgentInjectingUemResponseHook(
                    uemState,
                    uemAttribute,
                    this.uemResponseHook,
                    isRecompressionEnabled,
                    true,
                    isServletOutputStreamHookEnabled,
                    depth);
        }
    }

    public void addIntHeader(Class<?> source, String headerName, int headerValue) {
        uemResponseHook.addIntHeader(headerName, headerValue);
    }

    public void addHeader(Class<?> source, String headerName, String headerValue) {
        uemResponseHook.addHeader(headerName, headerValue);
    }

    public void addDateHeader(Class<?> source, String headerName, long headerValue) {
        uemResponseHook.addDateHeader(headerName, headerValue);
    }

    public void setHeader(Class<?> source, String headerName, String headerValue) {
        uemResponseHook.setHeader(headerName, headerValue);
    }

    public void setIntHeader(Class<?> source, String headerName, int headerValue) {
        uemResponseHook.setIntHeader(headerName, headerValue);
    }

    public void setDateHeader(Class<?> source, String headerName, long headerValue) {
        uemResponseHook.setDateHeader(headerName, headerValue);
    }

    public void setContentType(Class<?> source, String contentType) {
        uemResponseHook.setContentType(contentType);
    }

    public void setContentLength(Class<?> source, int contentLength) {
        uemResponseHook.setContentLength(contentLength);
    }

    public void setContentLengthLong(Class<?> source, long contentLength) {
        uemResponseHook.setContentLengthLong(contentLength);
    }

    public void setStatus(Class<?> source, int httpCode) {
        uemResponseHook.setStatus(httpCode);
    }

    public void reset(Class<?> source) {
        uemResponseHook.reset();
    }

    public void resetBuffer(Class<?> source) {
        uemResponseHook.resetBuffer();
    }

    public void flushBuffer(Class<?> source) throws IOException {
        uemResponseHook.flushBuffer();
    }

    public ServletOutputStream getOutputStream(Class<?> source) throws IOException {
        // getOutputStream and getWriter are the only forwards that hand source on to the hook.
        return uemResponseHook.getOutputStream(source);
    }

    public PrintWriter getWriter(Class<?> source) throws IOException {
        return uemResponseHook.getWriter(source);
    }

    public void setResponse(Class<?> source, ServletResponse response) {
        // Responses that are not HttpServletResponse are ignored, and the hook keeps its current
        // response.
        if (response instanceof HttpServletResponse) {
            uemResponseHook.setResponse((HttpServletResponse) response);
        }
    }

    public boolean isAgentInjecting() {
        return uemResponseHook instanceof AgentInjectingUemResponseHook;
    }

    public JavaScriptAgentInjectable getJavaScriptAgentInjectable() {
        // Returns null when the current hook does not implement JavaScriptAgentInjectable, so
        // callers must check the result.
        return (uemResponseHook instanceof JavaScriptAgentInjectable) ? (JavaScriptAgentInjectable) uemResponseHook : null;
    }

    public void ensureContentLength(Class<?> source) throws IOException {
        uemResponseHook.ensureContentLength();
    }
}
