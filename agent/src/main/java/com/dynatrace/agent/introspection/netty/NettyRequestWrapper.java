/*
 * Adapts a framework HTTP request and its channel to the shared request-wrapper base. It reads
 * headers, method, URI, host and scheme by reflection, trying a primary and an alternative method
 * name for each. create finds the headers object; the constructor then builds a header accessor,
 * stores the objects and at once captures client IP, requested host name and port into the
 * captured info. The scheme comes from walking the channel's pipeline to an SSL handler's engine
 * and checking that engine's enabled protocols.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestIntrospectionUtil;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;

/**
 * Wraps Netty specific request-based things
 */
public class NettyRequestWrapper extends AbstractNettyRequestWrapper {
    /**
     * Maps a channel class to the SSL handler class loaded through that class's loader, trying the
     * io.netty name first and the org.jboss.netty name second.
     */
    private static final ClassValue<Class<?>> getSslHandlerClass = new ClassWithAlternativeClassValue("io.netty.handler.ssl.SslHandler", "org.jboss.netty.handler.ssl.SslHandler");

    private final Object channel;
    private final Object request;
    private final Object headers;

    /**
     * Uses the UEM introspection debug flag for constructor logging.
     */
    public static NettyRequestWrapper create(Object request, Object channel, UemConfiguration uemConfig) {
        return create(request, channel, uemConfig, DebugFlags.debugUemIntrospectionJava);
    }

    public static NettyRequestWrapper create(Object request, Object channel, UemConfiguration uemConfig, boolean debug) {
        Object headers = NettyReflectionUtil.invokeMethod(NettySensor.get().getReflectiveInvoker(), Object.class, request, "headers");
        if (headers == null) {
            // no separate headers object, so the request carries the headers itself
            headers = request;
        }
        return new NettyRequestWrapper(headers, request, channel, uemConfig, debug);
    }

    /**
     * Returns the first non-null value for the name, or null when there is none.
     */
    public String getHeader(String name) {
        final Iterable<String> entries = headerAccessor.getEntries(name);

        for (String next : entries) {
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    public void setHeader(String key, String value) throws Exception {
        // The setter is looked up on every call. When neither set nor setHeader with (String,
        // Object) exists, the header is silently not set.
        final MethodAccessorInterface<Void> setMethod = NettyReflectionUtil.findMethodWithAlternative(reflectiveInvoker, Void.class, headers, "set", "setHeader", String.class, Object.class);
        if (setMethod.exists()) {
            setMethod.invoke(key, value);
        }
    }

    @Override
    public String getServerNameAndPort() {
        // Computed lazily into the inherited field. A null result is not kept, so the extraction
        // runs again on the next call.
        if (serverNameAndPort == null) {
            serverNameAndPort = NettyHttpIntrospectionUtil.extractNettyServerNameAndPort(reflectiveInvoker, getChannel());
        }

        return serverNameAndPort;
    }

    @Override
    public String getMethod() {
        // Works in two steps: the method accessor returns a method object, and that object's name
        // is then read. A null at either step yields null.
        final Object httpMethod = NettyReflectionUtil.invokeMethodWithAlternative(reflectiveInvoker, Object.class, request, "method", "getMethod");
        if (httpMethod == null) {
            return null;
        }

        return NettyReflectionUtil.invokeMethodWithAlternative(reflectiveInvoker, String.class, httpMethod, "name", "getName");
    }

    @Override
    protected String getPath() {
        return NettyReflectionUtil.invokeMethodWithAlternative(reflectiveInvoker, String.class, request, "uri", "getUri");
    }

    @Override
    protected Object getChannel() {
        return channel;
    }

    @Override
    protected String getSchemeInternal() {
        return httpsEnabled() ? "https" : "http";
    }

    private boolean httpsEnabled() {
        final Object channelPipeline = NettyReflectionUtil.invokeMethodWithAlternative(reflectiveInvoker, Object.class, channel, "pipeline", "getPipeline");
        if (channelPipeline == null) {
            return false;
        }

        // The handler context is looked up by handler class. When that class could not be loaded,
        // null is passed as the argument.
        final MethodAccessorInterface<Object> channelHandlerContextMethod = NettyReflectionUtil.findMethodWithAlternative(reflectiveInvoker, Object.class, channelPipeline, "context", "getContext", Class.class);
        final Object channelHandlerContext;
        // The context is also null when the channel is null, because there is then no class to
        // look up the handler class by.
        if (!channelHandlerContextMethod.exists() || channel == null) {
            channelHandlerContext = null;
        } else {
            channelHandlerContext = channelHandlerContextMethod.invoke(getSslHandlerClass.get(channel.getClass()));
        }

        if (channelHandlerContext == null) {
            return false;
        }

        final Object channelHandler = NettyReflectionUtil.invokeMethodWithAlternative(reflectiveInvoker, Object.class, channelHandlerContext, "handler", "getHandler");
        if (channelHandler == null) {
            return false;
        }

        final Object sslEngine = NettyReflectionUtil.invokeMethodWithAlternative(reflectiveInvoker, Object.class, channelHandler, "engine", "getEngine");
        if (sslEngine == null) {
            return false;
        }

        final String[] enabledProtocols = NettyReflectionUtil.invokeMethod(reflectiveInvoker, String[].class, sslEngine, "getEnabledProtocols");
        if (enabledProtocols == null) {
            return false;
        }

        // Any protocol name containing TLS or SSL counts. For example, an engine enabling
        // "TLSv1.2" makes the scheme https, while an empty array gives http.
        for (String enabledProtocol : enabledProtocols) {
            if (enabledProtocol.contains("TLS") || enabledProtocol.contains("SSL")) {
                return true;
            }
        }

        return false;
    }

    private NettyRequestWrapper(Object headers, Object request, Object channel, UemConfiguration uemConfig, boolean debug) {
        super(new NettyRequestHeaderAccessor(headers, NettySensor.get().getReflectiveInvoker()), uemConfig, debug);

        this.channel = channel;
        this.request = request;
        this.headers = headers;

        if (debug) {
            Logger.logDebug(NettySensor.logModuleName, "NettyRequestWrapper.<init>");
        }

        // The fields are assigned before these captures because the captures receive this wrapper
        // and its suppliers, and methods such as getSchemeInternal read channel.
        WebRequestIntrospectionUtil.captureClientIP(this, getRemoteAddrSupplier(), getCapturedInfo());
        WebRequestIntrospectionUtil.captureRequestedHostName(this, getServerNameAndPortSupplier(), getCapturedInfo());
        WebRequestIntrospectionUtil.captureRequestedPort(this, getSchemeSupplier(), getServerPortSupplier(), getCapturedInfo());
    }

    private static class ClassWithAlternativeClassValue extends ClassValue<Class<?>> {
        private final String className;
        private final String alternativeClassName;

        public ClassWithAlternativeClassValue(final String className, final String alternativeClassName) {
            super();
            this.className = className;
            this.alternativeClassName = alternativeClassName;
        }

        @Override
        protected Class<?> initialize(Class<?> cls) {
            // Returns null for a null class or for a class from the bootstrap loader, since there
            // is then no loader to search. It also returns null when neither class name can be
            // loaded, and logs that only under the Netty debug flag.
            if (cls == null) {
                return null;
            }

            ClassLoader cl = cls.getClassLoader();
            if (cl == null) {
                return null;
            }

            Class<?> sslHandlerClass = null;

            try {
                sslHandlerClass = cl.loadClass(this.className);
            } catch (ClassNotFoundException e0) {
                try {
                    sslHandlerClass = cl.loadClass(alternativeClassName);
                } catch (ClassNotFoundException e1) {
                    if (DebugFlags.debugNettyIntrospectionJava) {
                        Logger.logDebugF(NettySensor.logModuleName, "Unable to fetch SslHandlerClass for neither of the class names '%s' and '%s'!", className, alternativeClassName);
                    }
                }
            }

            return sslHandlerClass;
        }
    }
}
