/*
 * Adapts a JDK built-in HTTP server exchange, held as Object, to ServletRequestWrapperInterface by
 * calling its accessors reflectively through a shared invoker that is not limited to public
 * methods. Headers come from the map returned by getRequestHeaders, path, query and URL from the
 * java.net.URI returned by getRequestURI, and port and client address from the exchange's socket
 * addresses. Query parameters are parsed locally by parseQueryString into an insertion-ordered map
 * that both getParameterNames and getParameterValues use. Every accessor reads the exchange again
 * on each call. Sessions, attributes, servlet path, context path and scheme are not supported.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.EmptyEnumeration;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Exposes a JDK built-in HTTP server exchange through the servlet request interface via
 * reflection.
 */
public final class JdkHttpHandlerRequestWrapper implements ServletRequestWrapperInterface {

    /**
     * Not limited to public methods, unlike the Apache wrappers.
     */
    final static ReflectiveInvoker reflectionInvoker = ServletSensor.get().getReflectiveInvoker();

    private final Object httpExchange;

    /**
     * Accepts null without a check; only createInstance filters null out before construction.
     */
    public JdkHttpHandlerRequestWrapper(Object httpServerExchange) {
        this.httpExchange = httpServerExchange;
    }

    /**
     * A null exchange yields no wrapper at all; the constructor itself accepts null.
     */
    public static ServletRequestWrapperInterface createInstance(Object toWrap) {
        if(toWrap == null) {
            return null;
        }
        return new JdkHttpHandlerRequestWrapper(toWrap);
    }

    @Override
    public Object getAccessedObject() {
        return this.httpExchange;
    }

    @Override
    public Enumeration<String> getSessionAttributeNames() {
        // Gives an empty enumeration rather than null, and builds a new one on each call.
        return Collections.enumeration(Collections.<String>emptyList());
    }

    @Override
    public Object getSessionAttribute(String key) {
        return null;
    }

    @Override
    public String getServletPath() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    @Override
    public String getPathInfo() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return null;
    }

    @Override
    public String getHeader(String name) {
        // The whole header map is fetched on every call and the given name is used as the key as
        // is, so case matching depends on the map the exchange returns.
        Map<String, List<String>> headerMap = reflectionInvoker.getMethod(Map.class, this.httpExchange, "getRequestHeaders").invoke();
        if(headerMap == null) {
            return null;
        }

        List<String> headerValues = headerMap.get(name);
        // Only the first value counts; a missing or empty list gives null.
        return (headerValues == null || headerValues.isEmpty()) ? null : headerValues.get(0);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        Map<String, List<String>> headerMap = reflectionInvoker.getMethod(Map.class, this.httpExchange, "getRequestHeaders").invoke();
        if(headerMap == null) {
            return EmptyEnumeration.instance();
        }

        List<String> headerValues = headerMap.get(name);
        // All values for the name, in list order; an unknown name gives an empty enumeration
        // rather than null.
        return headerValues == null ? EmptyEnumeration.<String> instance() : Collections.enumeration(headerValues);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        Map<String, List<String>> headerMap = reflectionInvoker.getMethod(Map.class, this.httpExchange, "getRequestHeaders").invoke();
        if(headerMap == null) {
            return EmptyEnumeration.instance();
        }
        // Each name appears once because names are map keys, even when a header has several
        // values.
        return Collections.enumeration(headerMap.keySet());
    }

    @Override
    public String getMethod() {
        // Any non-null result is turned into text with toString, so a non-String return value
        // still yields a name.
        Object method = reflectionInvoker.getMethod(Object.class, this.httpExchange, "getRequestMethod").invoke();
        return method != null ? method.toString() : null;
    }

    @Override
    public String getContextPath() {
        return null;
    }

    @Override
    public String getQueryString() {
        URI uri = getURI();
        if(uri == null) {
            return null;
        }
        // The raw query keeps percent escapes: for "/a?x=%20" this returns "x=%20".
        return uri.getRawQuery();
    }

    private URI getURI() {
        return reflectionInvoker.getMethod(URI.class, this.httpExchange, "getRequestURI").invoke();
    }

    @Override
    public String getRequestURI() {
        URI uri = getURI();
        if(uri == null) {
            return null;
        }
        // getPath decodes escapes and drops the query: for "/a%20b?x=1" it gives "/a b".
        return uri.getPath();
    }

    @Override
    public StringBuffer getRequestURL() {
        URI uri = getURI();
        if(uri == null) {
            return null;
        }
        // Nothing is added: the result is the URI's own string form, with its query, and with
        // scheme and host only if the exchange's URI already holds them.
        return new StringBuffer(uri.toString());
    }

    @Override
    public Object getSession(boolean create) {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return null;
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return EmptyEnumeration.instance();
    }

    @Override
    public int getContentLength() {
        String headerValue = getHeader("Content-Length");
        if(headerValue == null) {
            // -1 means the length is unknown: the header is missing or not a valid int.
            return -1;
        }

        // "1024" gives 1024; "abc" or a value outside the int range throws NumberFormatException
        // and gives -1.
        try {
            return Integer.parseInt(headerValue);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public Enumeration<String> getParameterNames() {
        URI uri = getURI();
        if(uri == null) {
            // Returns null when the URI is missing but an empty enumeration when only the query is
            // missing.
            return null;
        }
        String query = uri.getRawQuery();

        if(query == null) {
            return EmptyEnumeration.instance();
        }

        try {
            // Decoded as UTF-8 in order of appearance; a repeated key keeps only its last value.
            Map<String, String> params = parseQueryString(query);
            return Collections.enumeration(params.keySet());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return EmptyEnumeration.instance();
        }
    }

    /**
     * Each call parses the whole query again; nothing is cached between getParameterNames and
     * getParameterValues.
     */
    private static Map<String, String> parseQueryString(String queryString) throws UnsupportedEncodingException {
        Map<String, String> result = new LinkedHashMap<>();
        // Splits on '&': "a=1&b&a=2" gives a -> "2" and b -> "", and a keeps its first position in
        // the LinkedHashMap.
        String[] pairs = queryString.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            // a parameter without '=' has an empty value
            String rawKey = idx < 0 ? pair : pair.substring(0, idx);
            String rawValue = idx < 0 ? "" : pair.substring(idx + 1);
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
            // escape such as "%zz", which both callers catch and turn into an empty or null
            // result.
            String decodedKey = URLDecoder.decode(rawKey, "UTF-8");
            String decodedValue = URLDecoder.decode(rawValue, "UTF-8");
            result.put(decodedKey, decodedValue);
        }

        return result;
    }

    @Override
    public String[] getParameterValues(String name) {
        // Values come from the same query parsing as getParameterNames; a missing query or name
        // gives null.
        URI uri = getURI();
        if(uri == null || uri.getRawQuery() == null) {
            return null;
        }
        try {
            String value = parseQueryString(uri.getRawQuery()).get(name);
            // The array holds exactly one element because the parsed map keeps one value per key.
            return value != null ? new String[] { value } : null;
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getProtocol() {
        // The protocol text comes straight from the exchange, for example "HTTP/1.1", without any
        // parsing.
        return reflectionInvoker.getMethod(String.class, this.httpExchange, "getProtocol").invoke();
    }

    @Override
    public String getScheme() {
        return null;
    }

    @Override
    public String getServerName() {
        // The Host header is returned as-is, so any ":port" suffix stays in the name.
        return getHeader("Host");
    }

    @Override
    public int getServerPort() {
        // Port of the local socket address that received the request, not the one named in the
        // Host header.
        InetSocketAddress addr = reflectionInvoker.getMethod(InetSocketAddress.class, this.httpExchange, "getLocalAddress").invoke();
        if(addr == null) {
            return -1;
        }
        return addr.getPort();
    }

    @Override
    public String getRemoteAddr() {
        // The exchange's remote socket address; a null address gives null before any host lookup
        // is made.
        InetSocketAddress addr = reflectionInvoker.getMethod(InetSocketAddress.class, this.httpExchange, "getRemoteAddress").invoke();
        if(addr == null) {
            return null;
        }
        // Gives the numeric IP of the client socket.
        return addr.getAddress().getHostAddress();
    }

    /**
     * Attributes are dropped, which matches hasAttributeSupport returning false and getAttribute
     * always returning null.
     */
    @Override
    public void setAttribute(String attributeName, Object attributeValue) {
    }

    @Override
    public boolean isAsyncStarted() {
        return false;
    }

    @Override
    public boolean hasAttributeSupport() {
        return false;
    }
}
