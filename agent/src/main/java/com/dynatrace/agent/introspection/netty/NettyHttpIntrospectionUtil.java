package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.shared.webrequest.CapturingUtil;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.shared.webrequest.HttpHeaderAccessor;
import com.dynatrace.agent.introspection.shared.webrequest.HttpRequestParameters;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestSensorConfig;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.util.CollectionUtils;
import com.dynatrace.agent.util.InetAddressUtil;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

class NettyHttpIntrospectionUtil {
	/**
	 * request header name containing referrer.
	 */
	public static final String HEADER_REFERRER = "referer";

	/**
	 * request header name for "X-Forwarded-For".
	 */
	public static final String HEADER_XFORWARDEDFOR = "x-forwarded-for";

	public static final String HEADER_CONTENT_TYPE = "Content-Type";

	private static final String HEADER_CONTENT_TYPE_VALUE_APPLICATION_FORM = "application/x-www-form-urlencoded";
	private static final String HEADER_CONTENT_TYPE_VALUE_TEXT_PLAIN = "text/plain";

	private NettyHttpIntrospectionUtil() {}

	/**
	 * Invokes a public no-arg method on the target, using the netty 3.x method name if it exists, otherwise the netty 4.x one.
	 *
	 * @param reflectiveInvoker the reflectiveInvoker
	 * @param returnType the expected return type
	 * @param target the object to invoke the method on
	 * @param netty3MethodName the method name in netty 3.x
	 * @param netty4MethodName the method name in netty 4.x
	 * @return the result of the invocation
	 */
	public static <T> T netty3or4reflectiveInvoke(ReflectiveInvoker reflectiveInvoker, Class<T> returnType, Object target, String netty3MethodName, String netty4MethodName) {
		// The 3.x name is probed first; only when it does not exist is the 4.x name invoked, and
		// its result is returned whatever it is.
		MethodAccessorInterface<T> methodAccessor = reflectiveInvoker.publicOnly().getMethod(returnType, target, netty3MethodName);
		if (!methodAccessor.exists()) {
			return reflectiveInvoker.publicOnly().getMethod(returnType, target, netty4MethodName).invoke();
		}
		return methodAccessor.invoke();
	}

	/**
	 * Extracts a server-name, port combo from the local address of the channel's parent.
	 *
	 *
	 * @param reflectiveInvoker the reflectiveInvoker
	 * @param channel the netty channel.
	 * @return something like "host.example:80", or "localhost" if no address could be found
	 */
	public static String extractNettyServerNameAndPort(ReflectiveInvoker reflectiveInvoker, Object channel) {
		/*
		 * we use the local server address to identify the server
		 *
		 *
		 * try to fetch the server's address from the surrounding channel this is the address of the netty server port it contains the server's name (hopefully). If not possible, at least put "localhost" in there.
		 */
		String serverName = "localhost";
		// If the netty 3.x name is absent, the 4.x name is tried, so a channel from either version
		// resolves its parent; a null parent leaves the result at "localhost".
		Object parentChannel = netty3or4reflectiveInvoke(reflectiveInvoker, Object.class, channel, "getParent", "parent");
		if (parentChannel != null) {
			// look for the parent channel's local socket address
			SocketAddress localAddress = netty3or4reflectiveInvoke(reflectiveInvoker, SocketAddress.class, parentChannel, "getLocalAddress", "localAddress");
			// Non-internet addresses such as local or in-memory sockets are skipped, keeping the
			// "localhost" default without a port.
			if (localAddress instanceof InetSocketAddress) {
				InetSocketAddress localInetAddress = (InetSocketAddress) localAddress;
				// The host name is read without a DNS lookup so the request thread never blocks on
				// name resolution.
				String hostName = InetAddressUtil.getHostnameNoDNSLookup(localInetAddress);
				if ("127.0.0.1".equals(hostName) || "::1".equals(hostName)) {
					hostName = "localhost";
				}
				serverName = hostName + ":" + localInetAddress.getPort();
			}
		}
		return serverName;
	}

	/**
	 * Determine the application type.
	 *
	 * @param isElasticsearch - set to {@code true} if running inside of Elasticsearch
	 * @param channel - the Netty request channel
	 * @param pipeline - the Netty pipeline (passing this is optional).
	 * @return "Elasticsearch", "Play" or "Netty"
	 */
	public static String getApplicationType(boolean isElasticsearch, Object channel, Object pipeline) {
		// check whether we're running inside of Elasticsearch
		if (isElasticsearch) {
			// Elasticsearch takes precedence over any handler found in the pipeline.
			return "Elasticsearch";
		}

		// The pipeline argument is optional; without it the 3.x getter "getPipeline" is tried, and
		// if that yields nothing the result falls through to "Netty".
		if (pipeline == null) {
			pipeline = Reflection.getPropertyValue(channel, "getPipeline", null);
		}

		// check for the name of the request handler
		if (pipeline != null) {
			// Pipeline interface - public Handler get(String handlerName)
			Method get = Reflection.findPublicMethod(pipeline.getClass(), "get", String.class);
			if (get != null) {
				// get the "handler" handler
				Object handler = Reflection.invokeMethod(get, pipeline, "handler");
				// The handler is looked up under "handler" first and only then under
				// "request-handler"; either one counts as Play when its class lies in a "play."
				// package.
				if (handler == null) {
					// in Play! it is named "request-handler"
					handler = Reflection.invokeMethod(get, pipeline, "request-handler");
				}

				if ((handler != null) && handler.getClass().getName().startsWith("play.")) {
					return "Play";
				}
			}
		}

		return "Netty";
	}

	/**
	 * Read the remote address from the parsed channel.
	 *
	 * @param reflectiveInvoker the reflectiveInvoker
	 * @param channel the netty channel
	 * @return The IP Address of the remote side, or {@code null} if it is not an internet socket address.
	 */
	public static String readRemoteAddress(ReflectiveInvoker reflectiveInvoker, Object channel) {
		SocketAddress remoteAddressSocketAddress = netty3or4reflectiveInvoke(reflectiveInvoker, SocketAddress.class, channel, "getRemoteAddress", "remoteAddress");
		if (remoteAddressSocketAddress instanceof InetSocketAddress) {
			InetSocketAddress remoteInetAddress = (InetSocketAddress) remoteAddressSocketAddress;
			// Returns the textual IP, never a host name, so no reverse lookup happens; an address
			// that was never resolved has no InetAddress to read.
			return remoteInetAddress.getAddress().getHostAddress();
		}
		return null;
	}

	/**
	 * Check HTTP headers to find out real client IP (for example if a proxy is between the client and our Netty engine).
	 *
	 * @param headerGetter accessor for the request headers
	 * @param lowerCaseOnly whether the configured header names are looked up in lower case
	 * @return the client IP adress or {@code null} if no client IP address could be found (e.g., no such header)
	 */
	public static String getClientIp(HeaderGetter headerGetter, boolean lowerCaseOnly) {
		if (headerGetter == null) {
			return null;
		}

		String remoteIP = null;
		// Header names are tried in configured order and the first non-empty value wins; later
		// headers are not consulted.
		String[] headerNames = UemConfigurationManager.instance().getClientIpHeaderNames();
		try {
			for (int i = 0; i < headerNames.length; i++) {
				// With lowerCaseOnly the configured names are lowered before lookup, for header
				// stores that keep names in lower case only.
				String headerName = lowerCaseOnly ? headerNames[i].toLowerCase() : headerNames[i];
				String commaSeparatedList = headerGetter.getHeader(headerName);
				remoteIP = extractClientIpFromCommaSeparatedList(commaSeparatedList);
				if (remoteIP != null && remoteIP.length() > 0) {
					// The value is already cut at the first comma by the helper, so this second
					// cut finds no comma in practice.
					int idx = remoteIP.indexOf(',');
					if (idx > -1) {
						return remoteIP.substring(0, idx);
					}
					return remoteIP;
				}
			}
		} catch (Exception e) {
			remoteIP = null;
		}
		return remoteIP;
	}

	/**
	 * Extract the first element of a comma separated list
	 *
	 * @param list input list
	 * @return first element of the list
	 */
	private static String extractClientIpFromCommaSeparatedList(String list) {
		if (list != null) {
			// try to extract the first part of the "X-Forwarded-For"
			int end = list.indexOf(',');
			if (end != -1) {
				return list.substring(0, end).trim();
			} else {
				return list.trim();
			}
		}
		return null;
	}

	/**
	 * Read the posted request parameters from the chunk's "content" field.
	 *
	 * @return the request parameters, or {@code null} if the content could not be read.
	 */
	static HttpRequestParameters getPOSTParameters(Object chunk) {
		ReflectiveInvoker reflectiveInvoker = NettySensor.get().getReflectiveInvoker();
		FieldAccessorInterface<Object> contentField = reflectiveInvoker.getField(Object.class, chunk, "content");
		if (contentField.exists()) {
			Object content = contentField.get();
			/* Read the content via one of:
			 * toString(Charset)
			 * toString(String)
			 */
			MethodAccessorInterface<String> toStringMethod = reflectiveInvoker.publicOnly().getMethod(String.class, content, "toString", Charset.class);
			if (toStringMethod.exists()) {
				if (DebugFlags.debugNettyIntrospectionJava) {
					Logger.logDebugF("netty     ", Logger.Padding.INFO, "trying to read postBody via %s.toString(java.nio.Charset)", Reflection.getObjectId(content));
				}
				// The body is decoded with the JVM default charset, not the charset named in the
				// request.
				String postBody = toStringMethod.invoke(Charset.defaultCharset());
				if (DebugFlags.debugNettyIntrospectionJava) {
					Logger.logDebugF("netty     ", Logger.Padding.SUCCESS, "successfully read POST body: '%s'", postBody);
				}
				return HttpRequestParameters.parse(postBody);
			} else {
				toStringMethod = reflectiveInvoker.publicOnly().getMethod(String.class, content, "toString", String.class);
				if (toStringMethod.exists()) {
					if (DebugFlags.debugNettyIntrospectionJava) {
						Logger.logDebugF("netty     ", Logger.Padding.INFO, "trying to read postBody via %s.toString(String)", Reflection.getObjectId(content));
					}
					String postBody = toStringMethod.invoke(Charset.defaultCharset().name());
					if (DebugFlags.debugNettyIntrospectionJava) {
						Logger.logDebugF("netty     ", Logger.Padding.SUCCESS, "successfully read POST body: '%s'", postBody);
					}
					return HttpRequestParameters.parse(postBody);
				}
			}
		}
		// Reached when the field is absent or neither toString overload exists; both cases return
		// null.
		if (DebugFlags.debugNettyIntrospectionJava) {
			Logger.logDebugF("netty     ", Logger.Padding.ABORT, "unable to capture POST body; did not find field 'content' on '%s', or toString(...) function unavailable",
					Reflection.getObjectId(chunk));
		}
		return null;
	}

	/**
	 * Check whether we actually support capturing the given content type
	 *
	 * @param httpHeaderContentTypeValue the full content type header value
	 * @return True if we support capturing that particular content-type.
	 */
	static boolean isTextBasedContentType(String httpHeaderContentTypeValue) {
		// Matching is a case-insensitive substring test, so "text/plain; charset=UTF-8" qualifies;
		// a null header counts as empty and is rejected.
		httpHeaderContentTypeValue = StringUtils.nullToEmpty(httpHeaderContentTypeValue).toLowerCase();
		return httpHeaderContentTypeValue.indexOf(HEADER_CONTENT_TYPE_VALUE_APPLICATION_FORM) > -1 || httpHeaderContentTypeValue.indexOf(HEADER_CONTENT_TYPE_VALUE_TEXT_PLAIN) > -1;
	}

	static void captureResponseHeaders(AttachmentBuilder attachment, HttpHeaderAccessor headerAccessor) {
		WebRequestSensorConfig config = NettySensor.get().getConfig();

		// check whether we have any headers to be captured
		if (config.getResponseHeaderCapturingSettings().isActive()) {
			if (DebugFlags.debugNettyIntrospectionJava) {
				Logger.logDebug("netty     ", Logger.Padding.INFO, "Response headers to capture: " + config.getResponseHeaderCapturingSettings());
			}

			// read the headers from the response and set them onto the attachment
			Map<String, Collection<Object>> capturedHeaders = CapturingUtil.captureHttpHeaders(NettySensor.get(), config.getResponseHeaderCapturingSettings(), headerAccessor);
			// Headers are attached only when at least one was captured, with each value truncated
			// to the web request string limit.
			if (CollectionUtils.isNotEmpty(capturedHeaders)) {
				int stringLimit = Agent.getConfig().getStringTruncationLimitWebRequest();
				attachment.setMultiMap(AttachmentConstants.WEBREQUEST_RESPONSE_HEADERS, capturedHeaders, stringLimit);
			}
		}
	}
}
