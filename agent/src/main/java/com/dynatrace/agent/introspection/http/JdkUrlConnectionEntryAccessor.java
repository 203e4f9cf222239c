/*
 * Exposes either the request or the response headers of an HttpURLConnection as keys and value
 * lists, chosen once by the source byte passed to the constructor. Response headers come from
 * getHeaderFields; request headers are read reflectively from the connection's field named
 * requests. When the chosen map is absent, or the source matches neither constant, getKeys returns
 * an empty set while getValues returns null.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sun.net.www.MessageHeader;

class JdkUrlConnectionEntryAccessor implements HttpIntrospection.HttpEntryAccessor {
    static final byte REQUESTS_HEADER = 0;
    static final byte RESPONSE_HEADER = 1;

    private final byte source;

    private Map<String, List<String>> requestHeader;
    private Map<String, List<String>> responseHeader;

    public JdkUrlConnectionEntryAccessor(final byte source, final HttpURLConnection connection) {
        this.source = source;

        if (source == RESPONSE_HEADER) {
            responseHeader = connection.getHeaderFields();
        }

        // request headers are read from the connection's internal "requests" field
        if (source == REQUESTS_HEADER) {
            final ReflectiveInvoker reflectiveInvoker = HttpSensor.get().getReflectiveInvoker();
            MessageHeader request = reflectiveInvoker.getField(MessageHeader.class, connection, "requests").get();
            // A null field value leaves requestHeader null, which both getters treat as having no
            // headers.
            if (request != null) {
                requestHeader = request.getHeaders();
            }
        }
    }

    @Override
    public Set<String> getKeys() {
        if (source == RESPONSE_HEADER && responseHeader != null) {
            return responseHeader.keySet();
        }
        if (source == REQUESTS_HEADER && requestHeader != null) {
            return requestHeader.keySet();
        }
        return Collections.emptySet();
    }

    @Override
    public List<String> getValues(final String key) {
        if (source == RESPONSE_HEADER && responseHeader != null) {
            return responseHeader.get(key);
        }
        if (source == REQUESTS_HEADER && requestHeader != null) {
            return requestHeader.get(key);
        }
        return null;
    }
}
