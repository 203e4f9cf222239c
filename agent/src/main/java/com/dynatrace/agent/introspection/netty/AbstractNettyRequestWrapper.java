/*
 * Wraps a Netty HTTP request for user-experience and tracing capture. Subclasses supply the raw
 * request path including any query, the "host:port" string and the channel; this base splits path
 * and query, parses the port, reads the remote address from the channel through reflection, and
 * builds a RequestURL and a UemAttribute. The URL, the parsed parameters, the path and the query
 * string are each computed on first use and then cached in fields. The suppliers defer every
 * lookup until the consumer calls get().
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HttpHeaderAccessor;
import com.dynatrace.agent.introspection.shared.webrequest.HttpRequestParameters;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestCapturedInfo;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.apiobjects.UemRequestWrapper;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.Supplier;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class AbstractNettyRequestWrapper extends UemRequestWrapper implements DistributedTracingHeaders.HeaderSetter {

    /**
     * Taken from the NettySensor instance once, at construction.
     */
    protected final ReflectiveInvoker reflectiveInvoker;
    protected final HttpHeaderAccessor headerAccessor;

    /**
     * The server's hostname plus port.
     */
    protected String serverNameAndPort = null;

    private final WebRequestCapturedInfo capturedInfo = new WebRequestCapturedInfo();
    /**
     * These four fields are lazy caches that stay null until first access.
     */
    private HttpRequestParameters queryStringParameters = null;
    private String path = null;
    private String queryString = null;
    private RequestURL requestURL = null;

    public AbstractNettyRequestWrapper(HttpHeaderAccessor headerAccessor, UemConfiguration uemConfig, boolean debug) {
        super(uemConfig, debug);
        this.reflectiveInvoker = NettySensor.get().getReflectiveInvoker();
        this.headerAccessor = headerAccessor;
    }

    /**
     * @return the server's hostname plus port, as a String in the form of "host:port".
     */
    protected abstract String getServerNameAndPort();

    protected abstract String getPath();

    protected abstract Object getChannel();

    public RequestURL getRequestURL()
    {
        // Built once; later calls return the same RequestURL object.
        if (requestURL == null)
        {
            // Suppliers are passed instead of values, so each part is computed only when
            // RequestURL asks for it.
            requestURL = RequestURL.fromHeaders(this, getSchemeSupplier(), getServerNameAndPortSupplier(), getServerPortSupplier(),
                    getRequestUriSupplier(), getQueryStringSupplier(), debug);
        }
        return requestURL;
    }

    /**
     * The context path is always reported as "/".
     */
    public String getContextPath() {
        return "/";
    }

    public String getRemoteAddr() {
        // Both method names, "remoteAddress" and "getRemoteAddress", are passed to the reflective
        // helper.
        SocketAddress socketAddress = NettyReflectionUtil.invokeMethodWithAlternative(reflectiveInvoker, SocketAddress.class,
                getChannel(), "remoteAddress", "getRemoteAddress");
        // Non-IP socket addresses, and unresolved ones, where getAddress returns null, both yield
        // null.
        if (socketAddress instanceof InetSocketAddress)
        {
            InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
            InetAddress inetAddress = inetSocketAddress.getAddress();
            if (inetAddress != null)
            {
                return inetAddress.getHostAddress();
            }
        }
        return null;
    }

    public HttpHeaderAccessor getHeaderAccessor() {
        return headerAccessor;
    }

    public WebRequestCapturedInfo getCapturedInfo()
    {
        return capturedInfo;
    }

    /**
     * Each supplier calls its method at get() time, so it returns whatever the subclass reports at
     * that moment.
     */
    protected Supplier<String> getServerNameAndPortSupplier()
    {
        return new Supplier<String>()
        {
            @Override
            public String get()
            {
                return getServerNameAndPort();
            }
        };
    }

    protected Supplier<Integer> getServerPortSupplier()
    {
        return new Supplier<Integer>()
        {
            @Override
            public Integer get()
            {
                return getServerPort();
            }
        };
    }

    protected Supplier<String> getSchemeSupplier()
    {
        return new Supplier<String>()
        {
            @Override
            public String get()
            {
                return getScheme();
            }
        };
    }

    protected Supplier<String> getRequestUriSupplier()
    {
        return new Supplier<String>()
        {
            @Override
            public String get()
            {
                return getRequestURI();
            }
        };
    }

    protected Supplier<String> getQueryStringSupplier()
    {
        return new Supplier<String>()
        {
            @Override
            public String get()
            {
                return getQueryString();
            }
        };
    }

    protected Supplier<String> getContextPathSupplier()
    {
        return new Supplier<String>()
        {
            @Override
            public String get()
            {
                return getContextPath();
            }
        };
    }

    protected Supplier<String> getRemoteAddrSupplier()
    {
        return new Supplier<String>()
        {
            @Override
            public String get()
            {
                return getRemoteAddr();
            }
        };
    }

    @Override
    protected HttpRequestParameters getQueryStringParameters()
    {
        if (queryStringParameters == null)
        {
            // Parsed once; when the path has no '?' the query string is null and that null is
            // passed to parse.
            queryStringParameters = HttpRequestParameters.parse(getQueryString(), debug);
        }
        return queryStringParameters;
    }

    @Override
    protected UemAttribute createAndInitializeUemAttribute()
    {
        // Scheme, port and context path stay deferred, while the RequestURL is built, or reused
        // from the cache, right away.
        return new UemAttribute(this, getSchemeSupplier(), getServerPortSupplier(), getContextPathSupplier(), getRequestURL(),
                uemConfig, debug);
    }

    private int getServerPort()
    {
        // The port is the text after ':', so "host:8080" gives 8080; a non-numeric suffix is
        // logged and gives -1.
        String serverPortString = StringUtils.suffix(getServerNameAndPort(), ":");
        try
        {
            return Integer.parseInt(serverPortString);
        }
        catch (NumberFormatException e)
        {
            if (DebugFlags.debugNettyIntrospectionJava)
            {
                Logger.logException(Logger.LogLevel.DEBUG, "netty     ", String.format(
                        "Caught exception while extracting port from String '%s'!", getServerNameAndPort()), e);
            }
        }
        return -1;
    }

    private String getRequestURI()
    {
        // Both fields null means the path has not been split yet; if getPath returns null, the
        // split is tried again on each call.
        if (path == null && queryString == null)
        {
            initializePathAndQueryString();
        }
        return path;
    }

    private String getQueryString()
    {
        if (path == null && queryString == null)
        {
            initializePathAndQueryString();
        }
        return queryString;
    }

    private void initializePathAndQueryString()
    {
        String path = getPath();
        if (path == null)
        {
            return;
        }

        // For "/a/b?x=1" the path becomes "/a/b" and the query string "x=1"; "/a?" gives an empty,
        // non-null query string.
        int startOfQueryString = path.indexOf('?');
        if (startOfQueryString == -1)
        {
            // With no '?', queryString stays null, so getQueryString returns null.
            this.path = path;
            return;
        }

        this.path = path.substring(0, startOfQueryString);
        queryString = path.substring(startOfQueryString + 1);
    }
}
