/*
 * Gives read access to request headers and attributes through one internal UemRequestHook, built
 * from the wrapped request, the application configuration, and the caching and debug flags. Each
 * getter forwards its argument unchanged and returns the hook's result.
 */
package jakarta.servlet.http;

import com.dynatrace.agent.introspection.uem.ApplicationConfiguration;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.shaded.uem.impl.UemRequestHook;

import java.util.Enumeration;

public class DynatraceUemRequestHook {

    private final UemRequestHook uemRequestHook;

    public DynatraceUemRequestHook(
            UemServletRequestWrapperInterface uemRequest,
            ApplicationConfiguration applicationConfiguration,
            boolean isCachingEnabled,
            boolean debug) {
        // Built once per instance; every getter below goes to this same object.
        uemRequestHook = new UemRequestHook(uemRequest, applicationConfiguration, isCachingEnabled, debug);
    }

    public String getHeader(String headerName) {
        return uemRequestHook.getHeader(headerName);
    }

    /**
     * getHeaders and getHeaderNames return raw Enumeration values exactly as the hook supplies
     * them.
     */
    public Enumeration getHeaders(String headerName) {
        return uemRequestHook.getHeaders(headerName);
    }

    public Enumeration getHeaderNames() {
        return uemRequestHook.getHeaderNames();
    }

    public long getDateHeader(String headerName) {
        return uemRequestHook.getDateHeader(headerName);
    }

    public Object getAttribute(String attributeName) {
        return uemRequestHook.getAttribute(attributeName);
    }

}
