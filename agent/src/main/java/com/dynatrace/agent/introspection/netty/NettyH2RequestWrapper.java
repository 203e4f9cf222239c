/*
 * Presents an HTTP/2 request, given as a Netty headers object plus its channel context, as a
 * request wrapper for the shared web request logic. Method, path, scheme and authority are read
 * through reflective calls on the headers, and the channel through a reflective call on the
 * context. Plain headers go through NettyH2RequestHeaderAccessor. The private constructor records
 * client IP, requested host name and port as soon as the wrapper is built.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestIntrospectionUtil;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;

public class NettyH2RequestWrapper extends AbstractNettyRequestWrapper {

	private final Object http2Headers;
	private final Object ctx;

	public static NettyH2RequestWrapper create(Object http2Headers, Object ctx, UemConfiguration uemConfig) {
		return create(http2Headers, ctx, uemConfig, DebugFlags.debugUemIntrospectionJava);
	}

	public static NettyH2RequestWrapper create(Object http2Headers, Object ctx, UemConfiguration uemConfig, boolean debug) {
		return new NettyH2RequestWrapper(http2Headers, ctx, uemConfig, debug);
	}

	@Override
	public String getHeader(String name) {
		// Names are lowercased before lookup because HTTP/2 carries header field names in
		// lowercase; the first non-null value wins, and null means none was found.
		for (String next : headerAccessor.getEntries(name.toLowerCase())) {
			if (next != null) {
				return next;
			}
		}

		return null;
	}

	@Override
	public void setHeader(String key, String value) throws Exception {
		// The set method is resolved on every call; if the headers object has none, the header is
		// not written and no error is raised.
		MethodAccessorInterface<Void> setMethod =
				NettyReflectionUtil.findMethod(reflectiveInvoker, Void.class, http2Headers, "set", Object.class, Object.class);
		if (setMethod.exists()) {
			setMethod.invoke(key, value);
		}
	}

	@Override
	public String getServerNameAndPort() {
		// The result is cached in serverNameAndPort. An authority of "example:8443" contains ':'
		// and is used as is. Both "example" and a missing authority fall back to the name and port
		// derived from the channel. A null fallback leaves the cache null, so the lookup repeats
		// on the next call.
		if (serverNameAndPort == null) {
			int separatorIndex = -1;
			String currentServerNameAndPort = null;

			CharSequence authorityChrSeq = NettyReflectionUtil.invokeMethod(reflectiveInvoker, CharSequence.class, http2Headers, "authority");
			if (authorityChrSeq != null) {
				currentServerNameAndPort = authorityChrSeq.toString();
				separatorIndex = currentServerNameAndPort.indexOf(':');
			}

			if (separatorIndex == -1) {
				currentServerNameAndPort = NettyHttpIntrospectionUtil.extractNettyServerNameAndPort(reflectiveInvoker, getChannel());
			}

			serverNameAndPort = currentServerNameAndPort;
		}
		return serverNameAndPort;
	}

	@Override
	public Object getChannel() {
		return NettyReflectionUtil.invokeMethod(reflectiveInvoker, Object.class, ctx, "channel");
	}

	@Override
	public String getMethod() {
		CharSequence result = NettyReflectionUtil.invokeMethod(reflectiveInvoker, CharSequence.class, http2Headers, "method");
		if (result == null) {
			return null;
		}
		return result.toString();
	}

	@Override
	protected String getPath() {
		CharSequence path = NettyReflectionUtil.invokeMethod(reflectiveInvoker, CharSequence.class, http2Headers, "path");
		if (path == null) {
			return null;
		}
		return path.toString();
	}

	@Override
	protected String getSchemeInternal() {
		String methodName = "scheme";
		// When the scheme call returns null, "https" is returned instead, and in debug mode the
		// null result is logged.
		String fallbackValue = "https";

		CharSequence scheme = NettyReflectionUtil.invokeMethod(reflectiveInvoker, CharSequence.class, http2Headers, methodName);
		if (scheme == null) {
			if (debug) {
				Logger.logDebugF(
						"netty     ",
						"Exception occurred during reflection: Method '%s' for class '%s' returned null! Using fallback value '%s'.",
						methodName,
						http2Headers.getClass().getName(),
						fallbackValue);
			}
			return fallbackValue;
		}
		return scheme.toString();
	}

	private NettyH2RequestWrapper(Object http2Headers, Object ctx, UemConfiguration uemConfig, boolean debug) {
		super(new NettyH2RequestHeaderAccessor(http2Headers, NettySensor.get().getReflectiveInvoker()), uemConfig, debug);
		this.http2Headers = http2Headers;
		this.ctx = ctx;
		if (debug) {
			Logger.logDebug("netty     ", "NettyH2RequestWrapper.<init>");
		}

		// These captures come last so that any of this class's getters they reach already see
		// http2Headers and ctx assigned.
		WebRequestIntrospectionUtil.captureClientIP(this, getRemoteAddrSupplier(), getCapturedInfo());
		WebRequestIntrospectionUtil.captureRequestedHostName(this, getServerNameAndPortSupplier(), getCapturedInfo());
		// Pass schemeSupplier and serverPortSupplier as we cannot simply re-use serverNameAndPort as it might not contain a port...
		WebRequestIntrospectionUtil.captureRequestedPort(this, getSchemeSupplier(), getServerPortSupplier(), getCapturedInfo());
	}
}
