/*
 * Adapts a reflectively accessed servlet request to the UEM request API. Most servlet getters
 * forward straight to the held ServletRequestWrapperInterface, and UEM-specific queries are
 * computed on top of those calls: client IP, Do-Not-Track, injection behavior, server-side include
 * detection and header sets. The remote IP, the parsed query string and the header map are cached
 * lazily in instance fields. jspDepth carries state across successive checkServerSideIncludes
 * calls on the same wrapper. The request URL is read from the UemAttribute returned by
 * getUemAttribute, so getURL, getQueryStringParameters, isProbablyHtml and isSpecialIgnoredRequest
 * all depend on that attribute's requestURL.
 */
package com.dynatrace.agent.introspection.uem.apiobjects;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletIntrospection;
import com.dynatrace.agent.introspection.servlet.ServletNamespaceEnum;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.shared.HttpRequestTagging;
import com.dynatrace.agent.introspection.shared.webrequest.HttpRequestParameters;
import com.dynatrace.agent.introspection.uem.DetectedApplication;
import com.dynatrace.agent.introspection.uem.InjectionBehavior;
import com.dynatrace.agent.introspection.uem.RequestURL;
import com.dynatrace.agent.introspection.uem.ServletRequestWrapperUtils;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.HttpUtil;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class derives from {@link UemRequestWrapper}, making it a wrapper around a
 * ServletRequest, or a HttpServletRequest - depending on the object accessed via
 * {@link #UemServletRequestWrapperImpl(ServletRequestWrapperInterface, UemConfiguration)}.<br/>
 * <br/>
 * Not only methods that forward to the wrapped request are implemented, but also methods that are
 * required by UEM specifically.
 *
 */
public class UemServletRequestWrapperImpl extends UemRequestWrapper implements UemServletRequestWrapperInterface {

	/**
	 * Cached result of getRemoteIP. It is recomputed while it is null or empty, so a request whose
	 * address cannot be resolved is looked up again on every call.
	 */
	private String remoteIP = null;
	/**
	 * Parsed once from the query string of getURL on the first call. It is not reparsed when
	 * checkInjectionBehavior later replaces requestURL in the attribute.
	 */
	private HttpRequestParameters queryStringParameters = null;
	/**
	 * Every forwarding method dereferences this without a null check; only shouldBeWrapped
	 * tolerates null.
	 */
	private final ServletRequestWrapperInterface request;
	/**
	 * Unmodifiable snapshot built on the first getAllRequestHeaders call and returned unchanged
	 * afterwards, so headers added later are not seen.
	 */
	private Map<String, String> requestHeaders = null;

	/**
	 * Once set to a depth other than -1 it is never reset, so every later checkServerSideIncludes
	 * call at a greater depth marks the request as a server-side include.
	 */
	private int jspDepth = -1; // we assume initially that we don't hit any jsp, this value is set in checkServerSideIncludes

	/**
	 * Takes the debug switch from the global DebugFlags setting.
	 */
	public UemServletRequestWrapperImpl(ServletRequestWrapperInterface request, UemConfiguration uemConfig) {
		this(request, uemConfig, DebugFlags.debugUemIntrospectionJava);
	}
	
	public UemServletRequestWrapperImpl(ServletRequestWrapperInterface request, UemConfiguration uemConfig,
			boolean debug) {
		super(uemConfig, debug);

		this.request = request;

		if (debug) {
			Logger.logDebug("uem       ", "UemServletRequestWrapperImpl.<init>");
		}
	}
	
	@Override
	public HttpRequestParameters getQueryStringParameters() {
		if (queryStringParameters == null) {
			// Reading getURL goes through getUemAttribute, so this also relies on the attribute
			// having a requestURL.
			queryStringParameters = HttpRequestParameters.parse(getURL().getQueryString(), debug);
		}
		return queryStringParameters;
	}
	@Override
	public String getMethod() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getMethod();
	}
	@Override
	protected UemAttribute createAndInitializeUemAttribute() {
		return UemAttribute.fromRequest(this, uemConfig, debug);
	}
	@Override
	protected String getSchemeInternal() throws NoSuchMethodException,
							IllegalAccessException, InvocationTargetException {
		return request.getScheme();
	}
	
	@Override
	public String getRemoteIP() {
		if (StringUtils.isNullOrEmpty(remoteIP)) {
			// Only the raw value chosen by getRemoteIPInternal is passed on to
			// HttpUtil.parseRemoteIP, which turns it into the result.
			remoteIP = HttpUtil.parseRemoteIP(getRemoteIPInternal());
		}
		return remoteIP;
	}
	
	/**
	 * Walks the configured header names in array order and returns the first non-empty value. For
	 * example, with names {A, B}, where A is absent and B holds a value, B's value is used. If no
	 * header matches, the servlet remote address is used, and null is returned when reading it
	 * throws.
	 */
	private String getRemoteIPInternal() {
		// configured client IP headers take precedence over the remote address
		for (int i = 0; i < uemConfig.getClientIpHeaderNames().length; i++) {
			String remoteIPInternal = getRequestHeader(uemConfig.getClientIpHeaderNames()[i]);
			if (!StringUtils.isNullOrEmpty(remoteIPInternal)) return remoteIPInternal;
		}
		// Fall back to 'null' if the remote address cannot be read
		try {
			return request.getRemoteAddr();
		} catch (Exception ex) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "Exception during request.getRemoteAddr(). Falling back to 'null'", ex);
			}
			return null;
		}
	}
	
	@Override
	public boolean isDoNotTrack() {
		// Only the exact value "1" counts; "0", "true", an empty value or a missing header all
		// yield false.
		String header = getRequestHeader("DNT");
		if (header != null)
			return header.equals("1");
		return false;
	}
	
	@Override
	public Object getRequestAttribute(final String attributeName) {
		return ServletRequestWrapperUtils.getRequestAttribute(this, attributeName, debug);
	}
	
	@Override
	public void setRequestAttribute(final String attributeName, final Object attributeValue) {
		ServletRequestWrapperUtils.setRequestAttribute(this, attributeName, attributeValue, debug);
	}
	
	@Override
	public InputStream getRequestInputStream() throws IOException {
		// The method is looked up reflectively on the underlying request object on each call, and
		// null is returned when that object has no getInputStream.
		MethodAccessorInterface<InputStream> method = UemSensor.get().getReflectiveInvoker().getMethod(InputStream.class, request.getAccessedObject(), "getInputStream");
		if (method.exists()) {
			return method.invoke();
		} else {
			return null;
		}
	}
	
	@Override
	public String getRequestContentType() {
		// Same reflective pattern as getRequestInputStream; null when the underlying object has no
		// getContentType.
		MethodAccessorInterface<String> method = UemSensor.get().getReflectiveInvoker().getMethod(String.class, request.getAccessedObject(), "getContentType");
		if (method.exists()) {
			return method.invoke();
		} else {
			return null;
		}
	}
	
	@Override
	public boolean shouldBeWrapped() {
		if (request == null) {
			return false;
		}
		// The decision is made on the class name of the underlying request object, not of the
		// wrapper interface instance.
		if (uemConfig.shouldInstrumentRequestObject(request.getAccessedObject().getClass().getName())) {
			return true;
		}
		if (debug) {
			Logger.logDebugF("uem       ", "will not wrap request of type '%s', since this type is excluded by current RUM configuration", request.getClass().getName());
		}
		return false;
	}
	
	@Override
	public void checkInjectionBehavior(UemState state, RequestURL currentRequestURL) {
		// Acts only when the given URL differs from the stored one, at least one JavaScript agent
		// injectable is registered, and the application header names no application. The behavior
		// is recomputed from the application configuration matching the new URL.
		UemAttribute attr = getUemAttribute();
		if (!Objects.isEqual(currentRequestURL, getURL())) {
			if (!state.javaScriptAgentInjectables.isEmpty() && !getApplicationHeader().hasApplication()) {
				InjectionBehavior injectionBehavior = DetectedApplication.findApplicationConfiguration(currentRequestURL, uemConfig, debug).getApplicationConfiguration().getInjectionSettings().getBehavior(currentRequestURL);
				
				// only update injection behavior, if it changes.
				if (attr.injectionBehavior == null || !attr.injectionBehavior.equals(injectionBehavior)) {
					if (debug) {
						Logger.logDebugF("uem       ", "URI changed from '%s' to '%s'; injection behavior changed, AgentInjectingResponseWrapper will be updated", getURL(), currentRequestURL);
					}
					
					// The attribute's URL is replaced only when the behavior changes. When the URL
					// changes but the behavior stays equal, getURL keeps the old URL, and later
					// calls compare against that old value.
					attr.injectionBehavior = injectionBehavior;
					attr.requestURL = currentRequestURL;
					
					if (injectionBehavior.rule == SerializationConstants.InjectionUriSpecificRule.DoNotInjectionOnThisAndSubsequent) {
						// The block flag is OR-ed into uemTraceState and is not cleared here, so
						// it persists for the rest of the trace state.
						state.uemTraceState |= UemIntrospectionHelper.STATE_BLOCK_INJECTION_IN_ALL_AGENTS;
					}
					
					// Each registered injectable receives the new behavior together with the
					// state; the list is walked from the last index to the first.
					for (int i = state.javaScriptAgentInjectables.size() - 1; i >= 0; i--) {
						state.javaScriptAgentInjectables.get(i).updateInjectionBehavior(injectionBehavior, state);
					}
				}
			}
		}
	}
	
	/**
	 * Derives the servlet API namespace from the names of every interface the class implements.
	 * The first name in the set's iteration order that matches the jakarta or javax Servlet,
	 * Filter or FilterChain interfaces, or one of the two listed container interfaces, decides. If
	 * none match, or if the lookup throws, a warning is logged and JAVAX is returned.
	 */
	private static class ServletNameSpaceClassValue extends com.dynatrace.agent.util.classvalue.ClassValue<ServletNamespaceEnum> {

		@Override
		protected ServletNamespaceEnum initialize(Class<?> cls) {
			try {
				Set<String> interfaceNames = Reflection.getAllInterfaceNames(cls, false);
				for (String name : interfaceNames) {
					if ("jakarta.servlet.Servlet".equals(name) || "jakarta.servlet.Filter".equals(name) || "jakarta.servlet.FilterChain".equals(name)){
						return ServletNamespaceEnum.JAKARTA;
					} else if ("javax.servlet.Servlet".equals(name) || "javax.servlet.Filter".equals(name) || "javax.servlet.FilterChain".equals(name)){
						return ServletNamespaceEnum.JAVAX;
					} else if ("com.ibm.wsspi.webcontainer.servlet.IServletWrapper".equals(name)
						   || "com.ibm.wsspi.webcontainer.RequestProcessor".equals(name)){
						return ServletNamespaceEnum.JAVAX;
					}
				}
				UemSensor.get().logThrottledWarning("ServletNameSpaceClassValue: Could not determine namespace for class " + cls.getName());
			} catch (Exception e) {
				UemSensor.get().logException(Logger.LogLevel.WARNING, "Unexpected exception in finding async.request_uri attribute name", e);
			}
			return ServletNamespaceEnum.JAVAX;
		}
		
	}
	
	/**
	 * One static instance shared by all wrappers, so the namespace lookup for a servlet class goes
	 * through this single object.
	 */
	private static ServletNameSpaceClassValue servletNameSpaceClassValue = new ServletNameSpaceClassValue();

	@Override
	public void checkServerSideIncludes(Object servlet, int currentDepth) {

		UemAttribute attr = getUemAttribute();

		try {
			// Once isSSI is true, detection is skipped on all further calls for this request; only
			// the debug attribute dump still runs.
			if (!attr.isSSI) {
				attr.isSSI = hasServerSideIncludeAttributes(servlet);

				// The class-name test is case-insensitive. For example, a component named
				// JspServlet seen at depth 2 sets jspDepth to 2. A later call at depth 3 then sets
				// isSSI, while another call at depth 2 does not.
				if (jspDepth == -1 && servlet.getClass().getName().toLowerCase().contains("jsp")) {
					if (debug) {
						Logger.logDebugF("uem       ", "found potential jsp-handling component '%s' at depth %d", servlet.getClass().getName(), currentDepth);
					}
					jspDepth = currentDepth;
				}

				if (jspDepth != -1 && jspDepth < currentDepth) {
					attr.isSSI = true;
					if (debug) {
						Logger.logDebugF("uem       ", "setting getState().isSSI to 'true', since deeper component '%s' (depth: %d) has been detected", servlet.getClass().getName(), currentDepth);
					}
				}
			}
			if (debug) {
				Logger.logDebug("uem       ", "HTTP request attributes:");
				// Debug-only dump of every request attribute name with its value, read through
				// getRequestAttribute.
				Enumeration<?> names = getAttributeNames();
				if (names != null) {
					while (names.hasMoreElements()) {
						String name = names.nextElement().toString();
						Logger.logDebugF("uem       ", "- %s : '%s'", name, getRequestAttribute(name));
					}
				}
			}
		} catch (Throwable ex) {
			// Throwable is caught so that a failing reflective attribute read never propagates
			// into the instrumented servlet call; it is only logged in debug mode.
			if (debug) {
				Logger.logDebugF("uem       ", "Exception when reading request attribute(s) from class '%s'", getAccessedObject().getClass().getName());
				Logger.logExceptionWithStackTrace(Logger.LogLevel.DEBUG, "uem       ", ex.getMessage(), ex);
			}
		}
	}

	/**
	 * tries to detect server side include by trying to access some request attributes that are actually only available in a 'server side include context'
	 * @param servlet
	 */
	private boolean hasServerSideIncludeAttributes(Object servlet) {
		boolean result = false;
		
		// The attribute prefix depends on the namespace of the servlet class, not of the request.
		// A JAKARTA servlet is checked only for jakarta.servlet.include.* attributes, and a JAVAX
		// servlet only for javax.servlet.include.* attributes.
		ServletNamespaceEnum namespace = servletNameSpaceClassValue.get(servlet.getClass());
		if(namespace == ServletNamespaceEnum.JAVAX) {
			// Any one of the three include attributes being non-null is enough to classify the
			// request as an include.
			result = getRequestAttribute("javax.servlet.include.context_path") != null
				|| getRequestAttribute("javax.servlet.include.request_uri") != null
				|| getRequestAttribute("javax.servlet.include.servlet_path") != null;
		}else if (namespace == ServletNamespaceEnum.JAKARTA) {
			result = getRequestAttribute("jakarta.servlet.include.context_path") != null
				|| getRequestAttribute("jakarta.servlet.include.request_uri") != null
				|| getRequestAttribute("jakarta.servlet.include.servlet_path") != null;
		}

		if (debug && result) {
			String log;
			// The listed names only mirror the attribute set that was checked above, for the debug
			// message.
			if(namespace != null && namespace == ServletNamespaceEnum.JAKARTA) {
				log = StringUtils.join(
					new String[] {
						"jakarta.servlet.include.context_path",
						"jakarta.servlet.include.request_uri",
						"jakarta.servlet.include.servlet_path"
					},
					", "
				);
			}else {
				log = StringUtils.join(
					new String[] {
						"javax.servlet.include.context_path",
						"javax.servlet.include.request_uri",
						"javax.servlet.include.servlet_path"
					},
					", "
				);
			}
			Logger.logDebug("uem       ", "request is identified as server-side include because one of the following request attributes is not null: " + log);
		}
		return result;
	}

	@Override
	public Enumeration<?> getRequestHeaders(String name) {
		try {
			// On any failure an empty enumeration is returned instead of null, so callers can
			// iterate without checks.
			return request.getHeaders(name);
		} catch (Throwable t) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "exception while request.getRequestHeaders('" + name + "')", t, true);
			}
			return Collections.enumeration(Collections.<String>emptyList());
		}
	}

	@Override
	public Enumeration<?> getRequestHeaderNames() {
		try {
			// Same fallback as getRequestHeaders: an empty enumeration when the underlying call
			// fails.
			return request.getHeaderNames();
		} catch (Throwable t) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "exception while request.getHeaderNames()", t, true);
			}
			return Collections.enumeration(Collections.<String>emptyList());
		}
	}
	
	@Override
	public long getRequestDateHeader(String name) {
		try {
			// -1 is returned when the underlying object has no getDateHeader(String) or when the
			// call yields null. This matches the servlet convention of -1 for a missing date
			// header.
			Method method = Reflection.findMethod(request.getAccessedObject().getClass(), "getDateHeader", String.class);
			if (method == null) {
				return -1L;
			}
			Object invoke = method.invoke(request.getAccessedObject(), name);
			
			if (invoke == null) {
				return -1L;
			}
			return (Long)invoke;
		} catch (Throwable t) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "exception while request.getDateHeader('" + name + "')", t, true);
			}
			
			// An InvocationTargetException wraps what the target threw. A RuntimeException cause,
			// such as the IllegalArgumentException the servlet API throws for an unparseable date,
			// is rethrown so callers see the same exception as a direct call. All other failures
			// give -1.
			if (t.getCause() instanceof RuntimeException) {
				throw (RuntimeException) t.getCause();
			}
			
			return -1L;
		}
	}
	
	@Override
	public boolean isProbablyHtml() {
		// An empty or null path is treated as not HTML, and a path without any dot as HTML.
		String path = getURL().getPath();
		if (StringUtils.isNullOrEmpty(path)) {
			return false;
		}
		
		// The last dot anywhere in the path is used, so "/v1.2/page" yields the suffix "2/page",
		// which cannot match a configured suffix.
		int dotIdx = path.lastIndexOf('.');
		if (dotIdx < 0) {
			return true;
		}

		String suffix = path.substring(dotIdx + 1).toLowerCase();
		// Suffixes shorter than two characters are never compared. For example, "/a.x" counts as
		// HTML, while "/style.CSS" is rejected when "css" is configured, because the suffix is
		// lower-cased first.
		if (suffix.length() >= 2) {
			for (String injectionPreventingRequestUriSuffix : uemConfig.getInjectionPreventingRequestUriSuffixes()) {
				if (suffix.equals(injectionPreventingRequestUriSuffix)) {
					return false;
				}
			}
		}

		return true;
	}
	
	@Override
	public String getMobileTag() {
		String mobileTag = getRequestHeader("X-dynaTrace");
		if (debug) {
			Logger.logDebugF("uem       ", "createUemMobileWebRequestAttachmentMessage: tagging header '%s'", mobileTag);
		}
		// The prefix test is case-sensitive, so a header value starting with "mt" is rejected and
		// null is returned.
		if (mobileTag == null || mobileTag.isEmpty() || !mobileTag.startsWith("MT")) {
			return null;
		}

		if (debug) {
			Logger.logDebugF("uem       ", "found valid mobile tag via request header '%s': '%s'", "X-dynaTrace", mobileTag);
		}

		return mobileTag;
	}
	
	@Override
	public boolean isSpecialIgnoredRequest(Class<?> httpResponseClass) {
		// The URL path check runs first; the response class is inspected only when the path is not
		// ignored.
		if (HttpUtil.isSpecialIgnoredRequest(getURL().getPath())) return true;

		String responseClassName = httpResponseClass.getName();

		// exclude spring security context response wrappers
		if ("org.springframework.security.web.context.SaveContextOnUpdateOrErrorResponseWrapper".equals(responseClassName)
				|| "org.springframework.security.web.context.HttpSessionSecurityContextRepository$SaveToSessionResponseWrapper".equals(responseClassName)) {
			return true;
		}
		
		return false;
	}
	@Override
	public String getLatencyCookie() {
		// Looks up the cookie under the name configured in uemConfig, using the map returned by
		// getRequestCookies.
		return getRequestCookies().get(uemConfig.getLatencyCookieName());
	}
	
	@Override
	public boolean isExceptionHandlingContext() {
		return ServletIntrospection.isErrorHandlingRequest(this);
	}
	
	public RequestURL getURL() {
		// Goes through getUemAttribute on each call, which per the interface contract returns the
		// request's attribute or creates and attaches a new one.
		return getUemAttribute().requestURL;
	}
	
	@Override
	public Object getAccessedObject() {
		return request.getAccessedObject();
	}
	
	@Override
	public Enumeration<String> getSessionAttributeNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getSessionAttributeNames();
	}
	
	@Override
	public Object getSessionAttribute(String key) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getSessionAttribute(key);
	}
	
	@Override
	public String getServletPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getServletPath();
	}
	
	@Override
	public String getPathInfo() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getPathInfo();
	}
	
	@Override
	public String getHeader(String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getHeader(name);
	}
	
	@Override
	public Enumeration<String> getHeaders(String name) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getHeaders(name);
	}
	
	@Override
	public Enumeration<String> getHeaderNames() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getHeaderNames();
	}
	
	@Override
	public String getContextPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getContextPath();
	}

	@Override
	public String getQueryString() throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getQueryString();
	}

	@Override
	public String getRequestURI() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getRequestURI();
	}

	@Override
	public StringBuffer getRequestURL() throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getRequestURL();
	}

	@Override
	public Object getSession(boolean create) throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getSession(create);
	}

	@Override
	public Object getAttribute(String name) throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getAttributeNames();
	}

	@Override
	public int getContentLength() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getContentLength();
	}

	@Override
	public Enumeration<String> getParameterNames() throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) throws IllegalAccessException, InvocationTargetException,
			NoSuchMethodException {
		return request.getParameterValues(name);
	}

	@Override
	public String getProtocol() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getProtocol();
	}
	
	@Override
	public String getServerName() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getServerName();
	}
	
	@Override
	public int getServerPort() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return request.getServerPort();
	}
	
	@Override
	public String getRemoteAddr() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return request.getRemoteAddr();
	}
	
	@Override
	public void setAttribute(String name, Object value) throws NoSuchMethodException, InvocationTargetException,
			IllegalAccessException {
		request.setAttribute(name, value);
	}
	
	@Override
	public boolean isAsyncStarted() throws IllegalAccessException, InvocationTargetException {
		return request.isAsyncStarted();
	}
	
	@Override
	public boolean hasAttributeSupport() {
	    // Unconditionally true: this wrapper reports attribute support regardless of the
	    // underlying request type.
	    return true;
	}
	
	@Override
	public Set<String> getRequestHeaderValuesCommaSeparated(String requestHeaderName) {
		try {
			// Splits every value of the header at commas, then trims and lower-cases each part.
			// For example, the values "GZIP, deflate" and "br" give {"gzip", "deflate", "br"}.
			// Duplicates collapse because the result is a set.
			final Set<String> ret = new HashSet<String>();
	
			Enumeration<String> headers = request.getHeaders(requestHeaderName);
			if (headers == null) return ret;
	
			while (headers.hasMoreElements()) {
	
				// A null header element is treated as an empty string, which addRequestHeader then
				// drops.
				String val = Objects.firstNonNull(headers.nextElement(), "");
	
				if (val.indexOf(',') > -1) {
					StringUtils.tokenize(
							val, ',', new StringUtils.TokenHandler() {
								@Override
								public void handle(int index, String value) {
									addRequestHeader(ret, value);
								}
							}
					);
				} else {
					addRequestHeader(ret, val);
				}
			}
	
			return ret;
		} catch (Exception ex) {
			if (debug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem       ", "exception while request.getRequestHeaderValuesCommaSeparated('" + requestHeaderName + "')", ex, true);
			}
			// Any failure yields a new empty set, so callers never receive null.
			return new HashSet<String>();
		}
	}

	private static void addRequestHeader(Set<String> requestHeaders, String value) {
		// Empty parts, such as the one between two adjacent commas in "a,,b", are discarded after
		// trimming.
		value = StringUtils.trimSafe(value).toLowerCase();
		if (!StringUtils.isNullOrEmpty(value)) {
			requestHeaders.add(value);
		}
	}
	
	@Override
	public DistributedTracingHeaders getDistributedTracingHeaders() {
		return HttpRequestTagging.getDistributedTracingHeadersFromRequest(this.request);
	}
	
	@Override
	public boolean hasXDynatraceTracingHeader() {
		DistributedTracingHeaders distributedTracingHeaders = getDistributedTracingHeaders();
		// True only when tracing headers were extracted and their dynatrace field is non-empty; a
		// null result counts as absent.
		return distributedTracingHeaders == null ? false : !StringUtils.isNullOrEmpty(distributedTracingHeaders.dynatrace);
	}
	
	@Override
	public Map<String, String> getAllRequestHeaders() {
		if (requestHeaders == null) {
			final Map<String, String> headers = new HashMap<String, String>();
			@SuppressWarnings("unchecked")
			Enumeration<String> requestHeaderNames = (Enumeration<String>) getRequestHeaderNames();
			while (requestHeaderNames.hasMoreElements()) {
				String requestHeaderName =  requestHeaderNames.nextElement().toString();
				// Header names that are empty, and headers whose value from getRequestHeader is
				// empty, are left out of the map.
				if (StringUtils.isNullOrEmpty(requestHeaderName)) continue;
				String requestHeaderValue = getRequestHeader(requestHeaderName);
				if (StringUtils.isNullOrEmpty(requestHeaderValue)) continue;
				headers.put(requestHeaderName, requestHeaderValue);
			}
						
			// Wrapped as unmodifiable because the same map instance is handed to every later
			// caller.
			requestHeaders = Collections.unmodifiableMap(headers);
		}
		return requestHeaders;
	}
	
	@Override
	public boolean isSpecialRequest() {
		try {
			// When getRequestURI throws, the exception is logged at INFO level and the request is
			// treated as not special.
			return uemConfig.isSpecialRequest(request.getRequestURI());
		} catch (Exception ex) { 
			Logger.logException(Logger.LogLevel.INFO, "uem       ", String.format("%s.getRequestURI() caused exception of type '%s' with message '%s'. Returning fallback 'null'.", request.getClass().getName(), ex.getClass().getName(), ex.getMessage()), ex, debug);
			return false;
		}
	}
}
