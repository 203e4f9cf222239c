/*
 * Holds one replaceable response hook and forwards servlet response calls to it, so the hook chain
 * can change while the caller's reference stays the same. Instances come only from the two factory
 * methods: one builds an outer hook over the response, the other an agent-injecting hook layered
 * over a base hook. installAgentInjector can later wrap the current hook in an agent-injecting
 * layer, at most once, after which isAgentInjecting and getJavaScriptAgentInjectable reflect the
 * new layer. Most forwarding methods drop their source class argument; only getOutputStream and
 * getWriter pass it on.
 */
package javax.servlet.http;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.ServerTimingFeatureConfig;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.impl.AgentInjectingUemResponseHook;
import com.dynatrace.agent.introspection.uem.impl.BaseUemResponseHook;
import com.dynatrace.agent.introspection.uem.impl.OuterUemResponseHook;
import com.dynatrace.agent.introspection.uem.impl.UemResponseHook;
import com.dynatrace.agent.util.Reflection;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * Forwarding class for UemResponseHook.
 */
public class DynatraceUemResponseHook
{

    /**
     * Not final because installAgentInjector replaces it with a wrapper around its current value.
     * Every forwarding method reads it at call time, so calls made after installation go through
     * the new layer.
     */
    private UemResponseHook uemResponseHook;

    /**
     * Private so that a factory method always assigns the field before any forwarding call; a bare
     * instance would throw NullPointerException on first use.
     */
    private DynatraceUemResponseHook()
    {
    } // use factory methods

    public static DynatraceUemResponseHook createOuterResponseHook(
            HttpServletResponse response, UemState state, UemAttribute uemAttribute,
            ApplicationConfiguration app, boolean isCachingEnabled, ServerTimingFeatureConfig serverTimingFeatureConfig
    )
    {
        DynatraceUemResponseHook hook = new DynatraceUemResponseHook();
        if (UemIntrospectionHelper.isDebug(uemAttribute))
        {
            Logger.logDebugF(
                    "uem       ",
                    "DynatraceUemResponseHook.createOuterResponseHook at depth %d", new Object[]{state.getDepth()}
            );
        }
        // The depth is read from the state only for logging, while the hook itself receives the
        // full state, configuration, caching flag and server-timing settings.
        hook.uemResponseHook = new OuterUemResponseHook(response, state, app, isCachingEnabled, serverTimingFeatureConfig);
        return hook;
    }

    public static DynatraceUemResponseHook createAgentInjectingResponseHook(HttpServletResponse response,
                                                                            UemState state,
                                                                            UemAttribute uemAttribute,
                                                                            boolean recompressionEnabled,
                                                                            boolean servletOutputStreamInstrumentationEnabled,
                                                                            int depth)
    {
        DynatraceUemResponseHook hook = new DynatraceUemResponseHook();
        if (UemIntrospectionHelper.isDebug(uemAttribute))
        {
            Logger.logDebugF(
                    "uem       ",
                    "DynatraceUemResponseHook.createAgentInjectingResponseHook at depth %d", new Object[]{depth}
            );
        }

        // Here the injecting layer wraps a fresh BaseUemResponseHook around the raw response,
        // whereas installAgentInjector wraps whatever hook is already present. The explicit depth
        // is both logged and passed on.
        hook.uemResponseHook = new AgentInjectingUemResponseHook(state, uemAttribute, new BaseUemResponseHook(response),
                recompressionEnabled, true, servletOutputStreamInstrumentationEnabled, depth
        );
        return hook;
    }

    public void installAgentInjector(UemState state, UemAttribute uemAttribute,
                                     boolean recompressionEnabled,
                                     boolean servletOutputStreamInstrumentationEnabled, boolean debug, int depth)
    {
        // Prevents stacking two injecting layers: if the current hook already is one, the call
        // does nothing apart from optional debug logging.
        if (isAgentInjecting())
        {
            if (debug)
            {
                Logger.logDebugF("uem       ",
                        "DynatraceUemResponseHook - agent injector on response '%s' already present. Will not install another one",
                        new Object[]{Reflection.getObjectId(this.uemResponseHook.getResponse())}
                );
            }
            return;
        }
        if (debug)
        {
            Logger.logDebugF("uem       ",
                    "DynatraceUemResponseHook - will install agent injector on response '%s' at depth %d",
                    new Object[]{Reflection.getObjectId(this.uemResponseHook.getResponse()), depth}
            );
        }

        // The previous hook is handed to the new layer as its inner hook, so the existing chain is
        // kept. After this, isAgentInjecting returns true.
        this.uemResponseHook = new AgentInjectingUemResponseHook(state, uemAttribute, uemResponseHook, recompressionEnabled,
                true, servletOutputStreamInstrumentationEnabled, depth);
    }

    /**
     * The source class is ignored here, as it is in every forwarding method except getOutputStream
     * and getWriter.
     */
    public void addIntHeader(Class<?> source, String name, int value)
    {
        uemResponseHook.addIntHeader(name, value);
    }

    public void addHeader(Class<?> source, String name, String value)
    {
        uemResponseHook.addHeader(name, value);
    }

    public void addDateHeader(Class<?> source, String name, long date)
    {
        uemResponseHook.addDateHeader(name, date);
    }

    public void setHeader(Class<?> source, String name, String value)
    {
        uemResponseHook.setHeader(name, value);
    }

    public void setIntHeader(Class<?> source, String name, int value)
    {
        uemResponseHook.setIntHeader(name, value);
    }

    public void setDateHeader(Class<?> source, String name, long date)
    {
        uemResponseHook.setDateHeader(name, date);
    }

    public void setContentType(Class<?> source, String contentType)
    {
        uemResponseHook.setContentType(contentType);
    }

    public void setContentLength(Class<?> source, int contentLength)
    {
        uemResponseHook.setContentLength(contentLength);
    }

    public void setContentLengthLong(Class<?> source, long contentLength)
    {
        uemResponseHook.setContentLengthLong(contentLength);
    }

    public void setStatus(Class<?> source, int status)
    {
        uemResponseHook.setStatus(status);
    }

    public void reset(Class<?> source)
    {
        uemResponseHook.reset();
    }

    public void resetBuffer(Class<?> source)
    {
        uemResponseHook.resetBuffer();
    }

    public void flushBuffer(Class<?> source) throws IOException
    {
        uemResponseHook.flushBuffer();
    }

    public ServletOutputStream getOutputStream(Class<?> source) throws IOException
    {
        // Unlike the setters, this passes the caller's class on to the hook along with the call.
        return uemResponseHook.getOutputStream(source);
    }

    public PrintWriter getWriter(Class<?> source) throws IOException
    {
        return uemResponseHook.getWriter(source);
    }

    public void setResponse(Class<?> source, ServletResponse response)
    {
        // A response that is not an HTTP response is ignored, leaving the hook on its previous
        // response.
        if (response instanceof HttpServletResponse)
        {
            uemResponseHook.setResponse((HttpServletResponse) response);
        }
    }

    public boolean isAgentInjecting()
    {
        // True only when the outermost layer is agent-injecting; an injecting layer nested deeper
        // does not count.
        return uemResponseHook instanceof AgentInjectingUemResponseHook;
    }

    public JavaScriptAgentInjectable getJavaScriptAgentInjectable()
    {
        // Returns null when the current hook does not implement the interface, so callers must
        // check the result before using it.
        return uemResponseHook instanceof JavaScriptAgentInjectable ? (JavaScriptAgentInjectable) uemResponseHook : null;
    }

    public void ensureContentLength(Class<?> source) throws IOException
    {
        uemResponseHook.ensureContentLength();
    }

}
