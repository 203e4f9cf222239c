/*
 * Wraps a servlet request object of unknown type and reaches each accessor by name through the
 * sensor's ReflectiveInvoker. Header accessors turn Enumeration results into plain collections.
 * The request body context is kept on the request object itself, in a field named
 * dynatraceCloudEventContext, so any later code holding the same request can find it again.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {

    /**
     * Shared by all instances and resolved once, when the class is initialised, from the sensor
     * singleton.
     */
    private static final ReflectiveInvoker invoker = IncomingHttpCloudEventsSensor.get().getReflectiveInvoker();

    private final Object request;

    public Request(Object request) {
        this.request = request;
    }

    public String getMethod() {
        return invoker.getMethod(String.class, request, "getMethod").invoke();
    }

    public String getRequestURI() {
        return invoker.getMethod(String.class, request, "getRequestURI").invoke();
    }

    public String getQueryString() {
        return invoker.getMethod(String.class, request, "getQueryString").invoke();
    }

    /**
     * Returns an empty immutable map when the names enumeration is null or empty. A LinkedHashMap
     * keeps header order, names whose values enumeration is null are left out, and repeated values
     * stay in order. For example, two Accept headers give one entry with a two-element list.
     */
    public Map<String, List<String>> getHeaders() {
        Enumeration<String> headerNames = invoker.getMethod(Enumeration.class, request, "getHeaderNames").invoke();
        if (headerNames == null || !headerNames.hasMoreElements()) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> res = new LinkedHashMap<>();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            Enumeration<String> values = getHeaders(headerName);
            if (values != null) {
                List<String> valuesList = new ArrayList<>();
                while (values.hasMoreElements()) {
                    String value = values.nextElement();
                    valuesList.add(value);
                }
                res.put(headerName, valuesList);
            }
        }
        return res;
    }

    public Enumeration<String> getHeaders(String name) {
        return invoker.getMethod(Enumeration.class, request, "getHeaders", String.class).invoke(name);
    }

    public String getHeader(String name) {
        return invoker.getMethod(String.class, request, "getHeader", String.class).invoke(name);
    }

    public String[] getParameterValues(String name) {
        return invoker.getMethod(String[].class, request, "getParameterValues", String.class).invoke(name);
    }

    public boolean isAsyncStarted() {
        return invoker.getMethod(boolean.class, request, "isAsyncStarted").invoke();
    }

    public Object getAttribute(String name) {
        return invoker.getMethod(Object.class, request, "getAttribute", String.class).invoke(name);
    }

    public InputStream getInputStream() {
        return invoker.getMethod(InputStream.class, request, "getInputStream").invoke();
    }

    public BufferedReader getReader() {
        return invoker.getMethod(BufferedReader.class, request, "getReader").invoke();
    }

    public RequestBodyContext getRequestBodyContext() {
        // The field is read as Object and cast, so any value stored there other than a
        // RequestBodyContext makes this throw ClassCastException.
        return (RequestBodyContext) invoker.getField(Object.class, request, "dynatraceCloudEventContext").get();
    }

    public void setRequestBodyContext(RequestBodyContext context) {
        // Passing null detaches the context, which is how RequestBodyContext.dispose uses it.
        invoker.getField(Object.class, request, "dynatraceCloudEventContext").set(context);
    }

    public int getContentLength() {
        return (int) invoker.getMethod(int.class, request, "getContentLength").invoke();
    }

}
