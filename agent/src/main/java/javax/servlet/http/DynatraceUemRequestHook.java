/*
 * Exposes a fixed set of request lookups (a single header, all values of a header, header names, a
 * date header and an attribute) by forwarding each one to a UemRequestHook built from the wrapped
 * request and configuration.
 */
package javax.servlet.http;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.uem.impl.UemRequestHook;

import java.util.Enumeration;

/**
 * Forwarding class for UemRequestHook.
 */
public class DynatraceUemRequestHook
{

    private final UemRequestHook uemRequestHook;

    public DynatraceUemRequestHook(
            UemServletRequestWrapperInterface uemRequest,
            ApplicationConfiguration applicationConfiguration,
            boolean isCachingEnabled,
            boolean debug
    )
    {
        // Built once per instance. Every getter below forwards to this hook, so its results depend
        // entirely on how the hook handles caching and debug.
        this.uemRequestHook = new UemRequestHook(uemRequest, applicationConfiguration, isCachingEnabled, debug);
    }

    public String getHeader(String name)
    {
        return uemRequestHook.getHeader(name);
    }

    public Enumeration getHeaders(String name)
    {
        return uemRequestHook.getHeaders(name);
    }

    public Enumeration getHeaderNames()
    {
        return uemRequestHook.getHeaderNames();
    }

    public long getDateHeader(String name)
    {
        return uemRequestHook.getDateHeader(name);
    }

    public Object getAttribute(String name)
    {
        return uemRequestHook.getAttribute(name);
    }
}
