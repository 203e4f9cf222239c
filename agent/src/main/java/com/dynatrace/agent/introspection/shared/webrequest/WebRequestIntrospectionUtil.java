package com.dynatrace.agent.introspection.shared.webrequest;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.servlet.ServletRequestSuppliers;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.introspection.servlet.ServletSensorConfig;
import com.dynatrace.agent.introspection.servlet.ServletState;
import com.dynatrace.agent.introspection.servlet.ServletWrapperInterface;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.apiobjects.UemRequest;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.Supplier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Capture steps shared by the incoming web request sensors (servlet, netty): server id and path
 * start, client and host data, and the configured request/response attributes.
 */
public final class WebRequestIntrospectionUtil {

	/**
	 * Prefix for the debug lines of the header and supplier helpers below.
	 */
	private static final String LOG_PREFIX = "servlet   ";

	private WebRequestIntrospectionUtil() {
	}

	/**
	 * Application data read from a Spring web application context.
	 */
	public static final class SpringApplicationData {
		public final String applicationId;
		public final String springApplicationName;

		public SpringApplicationData(String applicationId, String springApplicationName) {
			this.applicationId = applicationId;
			this.springApplicationName = springApplicationName;
		}
	}

	// =========================================================================
	// path start
	// =========================================================================

	/**
	 * The server id comes from the UEM request data (tag, session state) while UEM captures, else 0
	 * (any server). It is also put on the tracing headers, where the path start reads it, and with
	 * storeInUemState into the UEM state of the tag.
	 */
	public static int determineServerId(Sensor sensor, TraceTag tag, DistributedTracingHeaders tracingHeaders, UemRequest uemRequest,
			boolean storeInUemState) {
		// Stays the any-server id when there is no UEM request, UEM does not capture, or
		// determining the id throws.
		int serverId = Constants.ANY_SERVER_ID;
		if (uemRequest != null && UemSensor.get().isCapture()) {
			try {
				serverId = uemRequest.determineServerId();
			} catch (Exception e) {
				sensor.logException(Logger.LogLevel.WARNING, "determineServerId", e);
			}
		}
		// The id is set on the headers even when it is the default, because the path start reads
		// it from there.
		if (tracingHeaders != null) {
			tracingHeaders.setServerId(serverId);
		}
		// The UEM state keeps the same id that went to the headers.
		if (storeInUemState) {
			UemSensor.getState(tag).serverId = serverId;
		}
		if (sensor.isDebug()) {
			Logger.logDebug(sensor.getLoggingPrefix(), Logger.Padding.INFO, "serverId: " + serverId);
		}
		return serverId;
	}

	/**
	 * Starts the path with the incoming tracing headers as uplink if they are valid, otherwise as a
	 * root path for the given server.
	 */
	public static boolean startSubPath(Sensor sensor, TraceTag tag, DistributedTracingHeaders tracingHeaders, int serialNo, int serverId) {
		// Headers that are missing or invalid start a root path. Valid ones get the server id
		// again before they become the uplink, whether or not determineServerId already set it.
		if (tracingHeaders != null && tracingHeaders.isValid()) {
			tracingHeaders.setServerId(serverId);
			return tag.startSubPathWithUplink(sensor, serialNo, tracingHeaders);
		}
		return tag.startSubPathForSpecificServer(sensor, serialNo, serverId);
	}

	// =========================================================================
	// client and host
	// =========================================================================

	public static void captureRequestMethod(ServletRequestWrapperInterface request, ServletState state) {
		try {
			state.requestMethod = request.getMethod();
		} catch (Exception e) {
			ServletSensor.get().logException(Logger.LogLevel.WARNING, "captureRequestMethod", e);
		}
	}

	public static void captureClientIP(ServletRequestWrapperInterface request, ServletState state) {
		captureClientIP(request, ServletRequestSuppliers.getRemoteAddrSupplier(request), state.capturedInfo);
	}

	/**
	 * The client IP is the first entry of the first configured client IP header that is present,
	 * else the remote address.
	 */
	public static void captureClientIP(HeaderGetter headers, Supplier<String> remoteAddrSupplier, WebRequestCapturedInfo capturedInfo) {
		String clientIP = null;
		// The order of the configured names decides which header wins. A header that is present
		// but holds an empty first entry counts as absent.
		for (String headerName : UemConfigurationManager.instance().getClientIpHeaderNames()) {
			String value = firstListEntry(getHeader(headers, headerName));
			if (!StringUtils.isNullOrEmpty(value)) {
				clientIP = value;
				break;
			}
		}
		// The remote address may also be null when its supplier is missing or throws; null is then
		// stored as the client IP.
		if (clientIP == null) {
			clientIP = get(remoteAddrSupplier);
		}
		capturedInfo.setClientIP(clientIP);
	}

	public static void captureRequestedHostName(ServletRequestWrapperInterface request, WebRequestCapturedInfo capturedInfo) {
		captureRequestedHostName(request, ServletRequestSuppliers.getServerNameSupplier(request), capturedInfo);
	}

	public static void captureRequestedHostName(HeaderGetter headers, Supplier<String> serverNameSupplier, WebRequestCapturedInfo capturedInfo) {
		capturedInfo.setRequestedHostName(getHost(headers, serverNameSupplier, capturedInfo));
	}

	public static void captureRequestedPort(ServletRequestWrapperInterface request, WebRequestCapturedInfo capturedInfo) {
		captureRequestedPort(request, ServletRequestSuppliers.getSchemeSupplier(request), ServletRequestSuppliers.getServerPortSupplier(request),
				capturedInfo);
	}

	public static void captureRequestedPort(HeaderGetter headers, Supplier<String> schemeSupplier, Supplier<Integer> serverPortSupplier,
			WebRequestCapturedInfo capturedInfo) {
		capturedInfo.setRequestedPort(getServerPort(headers, schemeSupplier, serverPortSupplier));
	}

	/**
	 * The host (possibly with ":port") named by the first configured host header that is present,
	 * else the server name from the supplier. A header value found is kept as host header in
	 * capturedInfo, when given.
	 */
	public static String getHost(HeaderGetter headers, Supplier<String> serverNameSupplier, WebRequestCapturedInfo capturedInfo) {
		String hostHeader = getHostFromHeaders(headers);
		if (hostHeader != null) {
			if (capturedInfo != null) {
				capturedInfo.setHostHeader(hostHeader);
			}
			return hostHeader;
		}
		return get(serverNameSupplier);
	}

	/**
	 * The port of a configured host header: the one it names, or the default port of the scheme.
	 * Without such a header, the server port from the supplier; -1 if that is not available.
	 */
	public static int getServerPort(HeaderGetter headers, Supplier<String> schemeSupplier, Supplier<Integer> serverPortSupplier) {
		String hostHeader = getHostFromHeaders(headers);
		if (hostHeader != null) {
			// "example.com:8443" gives 8443. "[::1]" has its last colon at 2, before the ']' at 4,
			// so it has no port. "[::1]:8080" gives 8080.
			int colon = hostHeader.lastIndexOf(':');
			// a colon inside an IPv6 literal ("[::1]") is no port separator
			if (colon > hostHeader.lastIndexOf(']')) {
				try {
					// A non-numeric or empty port, as in "host:" or "host:x", gives the scheme
					// default below.
					return Integer.parseInt(hostHeader.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					// fall through to the scheme default
				}
			}
			// A scheme that is unknown (missing or failing supplier) counts as plain http, so 80.
			return "https".equalsIgnoreCase(get(schemeSupplier)) ? 443 : 80;
		}
		Integer port = get(serverPortSupplier);
		// -1 when the supplier is missing, throws or yields null.
		return port == null ? -1 : port.intValue();
	}

	/**
	 * Null headers, or no configured header with a non-empty first entry, give null.
	 */
	private static String getHostFromHeaders(HeaderGetter headers) {
		if (headers == null) {
			return null;
		}
		for (String headerName : UemConfigurationManager.instance().getHostDomainHeaderNames()) {
			String value = firstListEntry(getHeader(headers, headerName));
			if (!StringUtils.isNullOrEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	public static void captureForwardedFor(ServletRequestWrapperInterface request, ServletState state) {
		// The raw header value with all its list entries, unlike the client IP, which keeps only
		// the first.
		state.forwardedFor = getHeader(request, "X-Forwarded-For");
	}

	public static void captureRemoteAddress(ServletRequestWrapperInterface request, ServletState state) {
		state.remoteAddress = get(ServletRequestSuppliers.getRemoteAddrSupplier(request));
	}

	/**
	 * The request URL with query string, for logging.
	 */
	public static String getUrl(ServletRequestWrapperInterface request) {
		try {
			StringBuffer url = request.getRequestURL();
			String queryString = request.getQueryString();
			// A failing getter gives null instead of an exception, since the URL only serves
			// logging.
			if (url == null) {
				return null;
			}
			if (queryString != null) {
				url.append('?').append(queryString);
			}
			return url.toString();
		} catch (Exception e) {
			return null;
		}
	}

	// =========================================================================
	// servlet deployment data
	// =========================================================================

	public static void captureApplicationId(ServletWrapperInterface servlet, ServletState state) throws Exception {
		// The capture methods below only fill fields that are still null, so the first value
		// captured for this state stays. They pass exceptions on to the caller.
		if (state.applicationId == null) {
			state.applicationId = servlet.getServletContextName();
		}
	}

	public static void captureServletName(ServletWrapperInterface servlet, ServletState state) throws Exception {
		if (state.servletName == null) {
			state.servletName = servlet.getServletName();
		}
	}

	public static void captureContextRoot(ServletWrapperInterface servlet, ServletState state) throws Exception {
		if (state.contextRoot == null) {
			state.setContextRoot(servlet.getContextPath());
		}
	}

	public static void captureVirtualServerName(ServletWrapperInterface servlet, ServletState state) throws Exception {
		if (state.serverName == null) {
			state.serverName = servlet.getVirtualServerName();
		}
	}

	/**
	 * Reads the context id and the "spring.application.name" property of a Spring
	 * WebApplicationContext; null when the context has no id.
	 */
	public static SpringApplicationData readSpringApplicationDataFromWebApplicationContext(Object webApplicationContext) {
		Object id = Reflection.getPropertyValue(webApplicationContext, "getId");
		// Any id that is not a String, null included, ends the read with no application data.
		if (!(id instanceof String)) {
			return null;
		}
		String springApplicationName = null;
		Object environment = Reflection.getPropertyValue(webApplicationContext, "getEnvironment");
		if (environment != null) {
			// Called reflectively, so no Spring type is referenced here. A missing or non-String
			// property leaves the name null.
			Object name = Reflection.invokeMethod(environment, "getProperty", new Class<?>[] { String.class },
					new Object[] { "spring.application.name" });
			if (name instanceof String) {
				springApplicationName = (String) name;
			}
		}
		return new SpringApplicationData((String) id, springApplicationName);
	}

	// =========================================================================
	// configured attributes
	// =========================================================================

	/**
	 * Request headers, request attributes and session attributes, as configured, go to the servlet
	 * state for the entry attachment.
	 */
	public static void captureEntryAttributes(TraceTag tag, ServletRequestWrapperInterface request, ServletSensorConfig config) {
		// Each source has its own try, so one failing capture leaves the others intact.
		ServletState state = ServletSensor.getState(tag);
		try {
			state.requestHeaders = captureHeaders(config.getRequestHeaderCapturingSettings(), request.getHeaderNames(), request);
		} catch (Exception e) {
			ServletSensor.get().logException(Logger.LogLevel.WARNING, "capture request headers", e);
		}

		try {
			CapturingKeys requestAttributes = config.getRequestAttributeCapturingSettings();
			// Request attributes are read only when the wrapper supports them. Otherwise the state
			// field is left unchanged.
			if (requestAttributes.isActive() && request.hasAttributeSupport()) {
				// Stays null when no name matches, and then the state gets null rather than an
				// empty map.
				Map<String, Object> captured = null;
				Enumeration<String> names = request.getAttributeNames();
				while (names != null && names.hasMoreElements()) {
					String name = names.nextElement();
					if (requestAttributes.shouldCapture(name)) {
						captured = put(captured, name, request.getAttribute(name));
					}
				}
				state.requestAttributes = addAccessorValues(captured, config, WebRequestAttributeSourceType.REQUESTATTRIBUTE);
			}
		} catch (Exception e) {
			ServletSensor.get().logException(Logger.LogLevel.WARNING, "capture request attributes", e);
		}

		try {
			CapturingKeys sessionAttributes = config.getSessionAttributeCapturingSettings();
			if (sessionAttributes.isActive()) {
				Map<String, Object> captured = null;
				// A null enumeration is treated as no names.
				Enumeration<String> names = request.getSessionAttributeNames();
				while (names != null && names.hasMoreElements()) {
					String name = names.nextElement();
					if (sessionAttributes.shouldCapture(name)) {
						captured = put(captured, name, request.getSessionAttribute(name));
					}
				}
				state.sessionAttributes = addAccessorValues(captured, config, WebRequestAttributeSourceType.SESSIONATTRIBUTE);
			}
		} catch (Exception e) {
			ServletSensor.get().logException(Logger.LogLevel.WARNING, "capture session attributes", e);
		}
	}

	/**
	 * Request parameters and response headers, as configured, go to the servlet state for the exit
	 * attachment. Parameters are read at exit, after the application has read the request body.
	 */
	public static void captureExitAttributes(TraceTag tag, ServletRequestWrapperInterface request, ServletResponseWrapperInterface response,
			ServletSensorConfig config) {
		ServletState state = ServletSensor.getState(tag);
		try {
			CapturingKeys parameters = config.getParameterCapturingSettings();
			// When capturing is active the field is overwritten, with null if nothing matched.
			// When it is inactive the field is left as it was.
			if (parameters.isActive()) {
				Map<String, String[]> captured = null;
				Enumeration<String> names = request.getParameterNames();
				while (names != null && names.hasMoreElements()) {
					String name = names.nextElement();
					if (parameters.shouldCapture(name)) {
						if (captured == null) {
							captured = new HashMap<String, String[]>();
						}
						// Keeps the whole array as returned, so a parameter sent several times
						// keeps all its values.
						captured.put(name, request.getParameterValues(name));
					}
				}
				state.requestParameters = captured;
			}
		} catch (Exception e) {
			ServletSensor.get().logException(Logger.LogLevel.WARNING, "capture request parameters", e);
		}

		// Without a response, response headers are not captured and the field keeps its previous
		// value.
		if (response != null) {
			try {
				// A final copy for the anonymous class, as required before Java 8.
				final ServletResponseWrapperInterface res = response;
				state.responseHeaders = captureHeaders(config.getResponseHeaderCapturingSettings(), response.getHeaderNames(), new HeaderValues() {
					@Override
					public Enumeration<String> getHeaders(String name) {
						return res.getHeaders(name);
					}
				});
			} catch (Exception e) {
				ServletSensor.get().logException(Logger.LogLevel.WARNING, "capture response headers", e);
			}
		}
	}

	private interface HeaderValues {
		Enumeration<String> getHeaders(String name) throws Exception;
	}

	private static Map<String, List<String>> captureHeaders(CapturingKeys settings, Enumeration<String> names, final ServletRequestWrapperInterface request)
			throws Exception {
		return captureHeaders(settings, names, new HeaderValues() {
			@Override
			public Enumeration<String> getHeaders(String name) throws Exception {
				return request.getHeaders(name);
			}
		});
	}

	/**
	 * Keys are lower-cased, as header names are case-insensitive; null when nothing is captured.
	 */
	private static Map<String, List<String>> captureHeaders(CapturingKeys settings, Enumeration<String> names, HeaderValues values) throws Exception {
		// Inactive settings or no names give null, the same as when nothing matches.
		if (!settings.isActive() || names == null) {
			return null;
		}
		Map<String, List<String>> captured = null;
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (name == null || !settings.shouldCapture(name)) {
				continue;
			}
			// A header that is listed but has no values still gets an empty list.
			List<String> list = new ArrayList<String>();
			Enumeration<String> headerValues = values.getHeaders(name);
			while (headerValues != null && headerValues.hasMoreElements()) {
				list.add(headerValues.nextElement());
			}
			if (captured == null) {
				captured = new HashMap<String, List<String>>();
			}
			// Names differing only in case, such as "Accept" and "accept", share one key, and the
			// later one replaces the earlier.
			captured.put(name.toLowerCase(), list);
		}
		return captured;
	}

	/**
	 * Adds, for each configured accessor of the source type whose attribute was captured, the value
	 * it reads under "name.expression".
	 */
	private static Map<String, Object> addAccessorValues(Map<String, Object> captured, ServletSensorConfig config,
			WebRequestAttributeSourceType sourceType) {
		List<WebRequestAttributeDeepObjectAccessor> accessors = config.getAccessors();
		if (captured == null || accessors == null) {
			return captured;
		}
		// The result is a copy, so the captured map itself gets no accessor entries.
		Map<String, Object> withAccessors = new HashMap<String, Object>(captured);
		for (WebRequestAttributeDeepObjectAccessor accessor : accessors) {
			if (accessor.getSourceType() != sourceType || accessor.getExpression() == null) {
				continue;
			}
			Object root = captured.get(accessor.getName());
			// An attribute that was not captured, or is null, adds nothing. An exception from eval
			// reaches the caller's try, and then no attributes of this source are stored.
			if (root != null) {
				Object value = accessor.getExpression().eval(root, ServletSensor.get().getReflectiveInvoker());
				withAccessors.put(accessor.getName() + "." + accessor.getExpression().getInputString(), value);
			}
		}
		return withAccessors;
	}

	/**
	 * Creates the map on the first put, so the caller holds null until something matches.
	 */
	private static Map<String, Object> put(Map<String, Object> map, String key, Object value) {
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(key, value);
		return map;
	}

	// =========================================================================
	// helpers
	// =========================================================================

	private static String getHeader(HeaderGetter headers, String name) {
		// A null or empty name is never looked up.
		if (headers == null || StringUtils.isNullOrEmpty(name)) {
			return null;
		}
		try {
			return headers.getHeader(name);
		} catch (Exception e) {
			// A failing read is logged only under the debug flag and is treated as an absent
			// header.
			if (DebugFlags.debugServletIntrospectionJava) {
				Logger.logDebugF(LOG_PREFIX, "reading header %s failed: %s", name, e.getMessage());
			}
			return null;
		}
	}

	/**
	 * A missing supplier and a throwing one both give null.
	 */
	private static <T> T get(Supplier<T> supplier) {
		if (supplier == null) {
			return null;
		}
		try {
			return supplier.get();
		} catch (Exception e) {
			if (DebugFlags.debugServletIntrospectionJava) {
				Logger.logDebugF(LOG_PREFIX, "supplier failed: %s", e.getMessage());
			}
			return null;
		}
	}

	/**
	 * "a, b" gives "a"; proxies append their addresses to such lists.
	 */
	private static String firstListEntry(String list) {
		if (list == null) {
			return null;
		}
		// " , x" gives an empty string, which the callers treat as absent. A value without a comma
		// is only trimmed.
		int comma = list.indexOf(',');
		return (comma == -1 ? list : list.substring(0, comma)).trim();
	}
}
