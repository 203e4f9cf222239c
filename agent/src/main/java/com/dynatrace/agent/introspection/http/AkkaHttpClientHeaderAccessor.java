/*
 * Groups the headers of an Akka HTTP request or response by lowercase name and exposes them as
 * names and string values for header capture and tracing-header handling. The constructor reads
 * every header once through reflection. `getValues` then reads each stored header's `value` getter
 * when it is asked for.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AkkaHttpClientHeaderAccessor implements HttpIntrospection.HttpEntryAccessor {
    /**
     * Insertion-ordered map from lowercase header name to the header objects with that name. A
     * repeated name adds to the existing list rather than replacing it.
     */
    private final Map<String, List<Object>> headersMap = new LinkedHashMap<>();

    public AkkaHttpClientHeaderAccessor(Object source) {
        if (DebugFlags.debugHttpTaggingJava)
            Logger.logDebug("httpclient", Logger.Padding.INFO,"AkkaHttpClientHeaderAccessor - " + source.getClass().getName());
        ReflectiveInvoker reflectiveInvoker = HttpSensor.get().getReflectiveInvoker();

        MethodAccessorInterface<Iterable> methodAccessorInterface = reflectiveInvoker.getMethod(Iterable.class, source, "getHeaders");
        // Each element returned by `getHeaders` is filed under its `lowercaseName`.
        for (Object header : methodAccessorInterface.invoke()) {
            String name = reflectiveInvoker.invokeGetter(String.class, header, "lowercaseName");
            List<Object> list = headersMap.get(name);
            if (list == null) {
                list = new ArrayList<>();
                headersMap.put(name, list);
            }
            list.add(header);
        }

        if (DebugFlags.debugHttpTaggingJava)
            Logger.logDebug("httpclient", Logger.Padding.INFO,"AkkaHttpClientHeaderAccessor map " + headersMap);
    }

    @Override
    public Set<String> getKeys() {
        return headersMap.keySet();
    }

    @Override
    public List<String> getValues(String key) {
        // A key with no headers yields an empty list. Null header values are dropped, so two
        // headers with one null value give a one-element list.
        List<Object> headers = headersMap.get(key);
        if(headers == null)
            return Collections.emptyList();

        ReflectiveInvoker reflectiveInvoker = HttpSensor.get().getReflectiveInvoker();
        List<String> res = new ArrayList<>();
        for(Object header : headers) {
            String value = reflectiveInvoker.invokeGetter(String.class, header, "value");
            if (value != null) {
                res.add(value);
            }
        }
        return res;
    }
}
