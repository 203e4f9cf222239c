/*
 * Exposes an Undertow-style exchange object through the servlet request wrapper interface by
 * calling its methods reflectively. Headers are read through its header map, query parameters
 * through its parameter map, and URI, method, protocol, host and source address directly. Every
 * call goes through one ReflectiveInvoker taken from the servlet sensor when the class
 * initializes, and no state is kept besides the exchange itself. Session, attribute, servlet-path
 * and context-path queries are not supported and answer with null, empty enumerations or false.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class UndertowResourceHandlerRequestWrapper implements ServletRequestWrapperInterface {
	/**
	 * Resolved once during class initialization, so the servlet sensor must be available before
	 * this class is first used.
	 */
	public static final ReflectiveInvoker reflectionInvoker = ServletSensor.get().getReflectiveInvoker();

	private final Object httpServerExchange;
	
	/**
	 * Unlike createInstance, the constructor stores whatever it is given, including null.
	 */
	public UndertowResourceHandlerRequestWrapper(Object httpServerExchange) {
		this.httpServerExchange = httpServerExchange;
	}

	public static ServletRequestWrapperInterface createInstance(Object toWrap) {
		if (toWrap == null) return null;
		return new UndertowResourceHandlerRequestWrapper(toWrap);
	}

	@Override
	public Object getAccessedObject() {
		return httpServerExchange;
	}

	@Override
	public Enumeration<String> getSessionAttributeNames() {
		return Collections.enumeration(Collections.<String>emptyList()); // unsupported
	}

	@Override
	public Object getSessionAttribute(String key) {
		return null; // unsupported
	}

	@Override
	public String getServletPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return null; // unsupported
	}

	@Override
	public String getPathInfo() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return null;
	}

	@Override
	public String getHeader(String name) {
		// The header map is fetched again on every call, and getFirst yields only the first value
		// of a repeated header.
		Object headerMap = reflectionInvoker.getMethod(Object.class, httpServerExchange, "getRequestHeaders").invoke();
		if (headerMap != null) {
			return reflectionInvoker.getMethod(String.class, headerMap, "getFirst", String.class).invoke(name);
		}

		return null;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		Object headerMap = reflectionInvoker.getMethod(Object.class, httpServerExchange, "getRequestHeaders").invoke();
		if (headerMap != null) {
			// The map's get result is treated as a collection of strings; a null result means the
			// header is absent and gives an empty enumeration.
			Collection<String> headerValues = (Collection<String>) reflectionInvoker.getMethod(Collection.class, headerMap, "get", String.class).invoke(name);
			if (headerValues != null) {
				return Collections.enumeration(headerValues);
			}
		}

		return Collections.enumeration(Collections.<String>emptySet());
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Object headerMap = reflectionInvoker.getMethod(Object.class, httpServerExchange, "getRequestHeaders").invoke();
		if (headerMap != null) {
			// Header names come back as objects rather than strings, so each is converted with
			// toString into a fresh list before enumerating.
			Collection headerNames = reflectionInvoker.getMethod(Collection.class, headerMap, "getHeaderNames").invoke();
			if (headerNames != null) {
                List<String> names = new ArrayList<String>();
                for (Object item : headerNames) {
                    names.add(item.toString());
                }
				return Collections.enumeration(names);
			}
		}

		return Collections.enumeration(Collections.<String>emptySet());
	}

	@Override
	public String getMethod() {
		// The method object is turned into text with toString, and a null result stays null.
		Object method = reflectionInvoker.getMethod(Object.class, httpServerExchange, "getRequestMethod").invoke();
		if (method != null) return method.toString();
		return null;
	}

	@Override
	public String getContextPath() {
		return null; // unsupported
	}

	@Override
	public String getQueryString() {
		return reflectionInvoker.getMethod(String.class, httpServerExchange, "getQueryString").invoke();
	}

	@Override
	public String getRequestURI() {
		return reflectionInvoker.getMethod(String.class, httpServerExchange, "getRequestURI").invoke();
	}

	@Override
	public StringBuffer getRequestURL() {
		String url = reflectionInvoker.getMethod(String.class, httpServerExchange, "getRequestURL").invoke();
		return url != null ? new StringBuffer(url) : null;
	}

	@Override
	public Object getSession(boolean create) {
		return null; // unsupported
	}

	@Override
	public Object getAttribute(String name) {
		return null; // unsupported
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(Collections.<String>emptySet());
	}

	@Override
	public int getContentLength() {
		// The invoker is asked for a long, which is narrowed to int for the interface.
		long contentLength = reflectionInvoker.getMethod(long.class, httpServerExchange, "getRequestContentLength").invoke();
		return (int)contentLength;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		// Names are the key set of the query-parameter map; a null map gives an empty enumeration.
		Map<String, Object> parameters = (Map<String, Object>) reflectionInvoker.getMethod(Map.class, httpServerExchange, "getQueryParameters").invoke();
		return parameters != null ? Collections.enumeration(parameters.keySet()) : Collections.enumeration(Collections.<String>emptyList());
	}

	@Override
	public String[] getParameterValues(String name) {
		// Each name's values are held in a queue and copied into a new array in queue order. An
		// unknown name gives null rather than an empty array.
		Map<String, Queue<String>> parameters = (Map<String, Queue<String>>) reflectionInvoker.getMethod(Map.class, httpServerExchange, "getQueryParameters").invoke();
		if (parameters != null) {
			Queue<String> values = parameters.get(name);
			if (values != null) {
				return values.toArray(new String[values.size()]);
			}
		}

		return null;
	}

	@Override
	public String getProtocol() {
		Object protocol = reflectionInvoker.getMethod(Object.class, httpServerExchange, "getProtocol").invoke();
		if (protocol != null) return protocol.toString();
		return null;
	}

	@Override
	public String getScheme() {
		return reflectionInvoker.getMethod(String.class, httpServerExchange, "getRequestScheme").invoke();
	}

	@Override
	public String getServerName() {
		return reflectionInvoker.getMethod(String.class, httpServerExchange, "getHostName").invoke();
	}

	@Override
	public int getServerPort() {
		return reflectionInvoker.getMethod(int.class, httpServerExchange, "getHostPort").invoke();
	}

	@Override
	public String getRemoteAddr() {
		// The client's source address is what gets reported as the remote address.
		InetSocketAddress addr = reflectionInvoker.getMethod(InetSocketAddress.class, httpServerExchange, "getSourceAddress").invoke();
		// getHostAddress yields the numeric address text of the socket address's InetAddress.
		return addr != null ? addr.getAddress().getHostAddress() : null;
	}

	@Override
	public void setAttribute(String name, Object value) { } // unsupported

	@Override
	public boolean isAsyncStarted() {
		return false; // unsupported
	}

	/**
	 * False tells callers that setAttribute here does nothing and getAttribute always returns
	 * null.
	 */
	@Override
	public boolean hasAttributeSupport() {
		return false;
	}

}
