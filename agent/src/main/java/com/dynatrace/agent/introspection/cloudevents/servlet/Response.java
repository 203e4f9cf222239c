/*
 * Wraps a servlet response object and calls its accessors by name through the sensor's
 * ReflectiveInvoker. Header methods work on the Collection results of getHeaderNames and
 * getHeaders and convert to an Enumeration where a request-style signature is needed. The response
 * body context lives in a field named dynatraceCloudEventContext on the response object.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Response {

    private static final ReflectiveInvoker invoker = IncomingHttpCloudEventsSensor.get().getReflectiveInvoker();

    private final Object response;
    private final int responseCode;

    /**
     * Create a Response wrapper using the status code of the response object.
     */
    public Response(Object response) {
        this(response, -1);
    }

    /**
     * Create a Response wrapper overwriting the status code of the response object.
     */
    public Response(Object response, int responseCode) {
        this.response = response;
        this.responseCode = responseCode;
    }

    /**
     * -1 is the sentinel for "ask the response", so a status of -1 cannot be forced. For example,
     * new Response(r, 404) reports 404 whatever r says, while new Response(r) calls getStatus each
     * time.
     */
    public int getStatus() {
        if (responseCode != -1) {
            return responseCode;
        }
        return (int) invoker.getMethod(int.class, response, "getStatus").invoke();
    }

    /**
     * Returns an empty immutable map when there are no names. Names with a null values collection
     * are skipped, and each list is a copy in the collection's order, kept in header order by the
     * LinkedHashMap.
     */
    public Map<String, List<String>> getHeaders() {
        Collection<String> headerNames = invoker.getMethod(Collection.class, response, "getHeaderNames").invoke();
        if (headerNames == null || headerNames.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> res = new LinkedHashMap<>();
        for (String headerName : headerNames) {
            Collection<String> values = getHeadersCollection(headerName);
            if (values != null) {
                List<String> valuesList = new ArrayList<>(values);
                res.put(headerName, valuesList);
            }
        }
        return res;
    }

    public Enumeration<String> getHeaders(String name) {
        Collection<String> result = getHeadersCollection(name);
        // A null collection stays null instead of becoming an empty enumeration.
        if (result == null) {
            return null;
        }
        return Collections.enumeration(result);
    }

    public Collection<String> getHeadersCollection(String name) {
        return invoker.getMethod(Collection.class, response, "getHeaders", String.class).invoke(name);
    }

    public String getHeader(String name) {
        return invoker.getMethod(String.class, response, "getHeader", String.class).invoke(name);
    }

    public String getContentType() {
        return invoker.getMethod(String.class, response, "getContentType").invoke();
    }

    public ResponseBodyContext getResponseBodyContext() {
        // Read as Object and cast, so a value of another type in the field throws
        // ClassCastException.
        return (ResponseBodyContext) invoker.getField(Object.class, response, "dynatraceCloudEventContext").get();
    }

    public void setResponseBodyContext(ResponseBodyContext context) {
        invoker.getField(Object.class, response, "dynatraceCloudEventContext").set(context);
    }

}
