/*
 * Adapts an HTTP exchange object to the agent's response wrapper interface by calling its methods
 * through a shared reflective invoker. Header reads and writes fetch the map from
 * getResponseHeaders on every call and work on that map directly. The status comes from
 * getResponseCode. Content type and committed state are not read from the exchange; they return
 * fixed values.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.EmptyEnumeration;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Response wrapper for com.sun.net.httpserver.HttpHandler
 */
@SuppressWarnings("unused")
public final class JdkHttpHandlerResponseWrapper implements ServletResponseWrapperInterface {

    /**
     * Reflection invoker
     */
    final static ReflectiveInvoker reflectionInvoker = ServletSensor.get().getReflectiveInvoker();

    /**
     * The wrapped HttpExchange
     */
    private final Object httpExchange;


    /**
     * Constructor
     *
     * @param httpServerExchange the wrapped HttpExchange
     */
    public JdkHttpHandlerResponseWrapper(Object httpServerExchange) {
        // The exchange is kept untyped, so every access goes through the reflective invoker rather
        // than a compile-time dependency on the server classes.
        this.httpExchange = httpServerExchange;
    }

    /**
     * Creates an instance for the given ServerExchange
     *
     * @param toWrap http server exchange
     * @return a new instance of JdkHttpHandlerResponseWrapper or null if toWrap is null
     */
    public static ServletResponseWrapperInterface createInstance(Object toWrap) {
        // A null exchange yields no wrapper rather than one whose calls would all fail.
        if (toWrap == null) return null;
        return new JdkHttpHandlerResponseWrapper(toWrap);
    }

    public Object getAccessedObject() {
        return this.httpExchange;
    }

    public void setHeader(String name, String value) {

        // The map is looked up again on each call instead of being cached, so the write goes into
        // whatever map the exchange currently returns.
        Map<String, List<String>> headerMap = reflectionInvoker
                .getMethod(Map.class, httpExchange, "getResponseHeaders").invoke();

        // When the invoker yields no map, the header is silently not set.
        if (headerMap != null) {
            // A fresh single-element list replaces any existing values under that name, e.g.
            // setHeader("X", "a") where X held ["b", "c"] leaves ["a"].
            ArrayList<String> values = new ArrayList<String>();
            values.add(value);
            headerMap.put(name, values);
        }
    }

    public Enumeration<String> getHeaders(String name) {

        Map<String, List<String>> headerMap = reflectionInvoker
                .getMethod(Map.class, httpExchange, "getResponseHeaders").invoke();

        // Both a missing map and a missing entry produce an empty enumeration, never null, so
        // callers can iterate without checks.
        if (headerMap == null) {
            return EmptyEnumeration.instance();
        }

        List<String> list = headerMap.get(name);
        if (list == null) {
            return EmptyEnumeration.instance();
        }

        return Collections.enumeration(list);
    }

    public Enumeration<String> getHeaderNames() {

        Map<String, List<String>> headerMap = reflectionInvoker
                .getMethod(Map.class, httpExchange, "getResponseHeaders").invoke();

        if (headerMap == null) {
            return EmptyEnumeration.instance();
        }

        // The enumeration walks the map's own key set, so it reflects every name present at the
        // moment of iteration.
        return Collections.enumeration(headerMap.keySet());
    }

    public String getContentType() {
        // only from header available
        return null;
    }

    public boolean isCommitted() {
        return false;
    }

    public int getStatus() {
        // The int result arrives boxed; null means the invoker could not obtain it.
        Integer responseCode = reflectionInvoker
                .getMethod(int.class, httpExchange, "getResponseCode").invoke();

        if (responseCode == null) {
            // -1 stands for an unknown status, the same value the other response wrappers return
            // when they have none.
            return -1;
        }

        return responseCode;
    }
}
