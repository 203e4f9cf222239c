/*
 * Reads header names and values reflectively from a request or response object for consumers of
 * HttpEntryAccessor. getKeys calls the no-argument header method and collects each header's
 * getName result into a set. getValues calls the same-named method with a String argument and
 * collects getValue results in array order. Null or empty arrays give the empty collections from
 * Collections, and null or empty names or values are skipped.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Objects;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ApacheHttpHeaderAccessor implements HttpIntrospection.HttpEntryAccessor {
    private static final HttpSensor httpSensor = HttpSensor.get();
    private final Object source;
    private final String getAllHeadersMethodName;
    private final String getHeadersMethodName;

    public ApacheHttpHeaderAccessor(
            Object source,
            String getAllHeadersMethodName,
            String getHeadersMethodName) {
        // The source must be non-null when the accessor is built, so later reflective calls always
        // have a target.
        this.source = Objects.checkNotNull(source);
        this.getAllHeadersMethodName = getAllHeadersMethodName;
        this.getHeadersMethodName = getHeadersMethodName;
    }

    @Override
    public Set<String> getKeys() {
        if (DebugFlags.debugHttpTaggingJava) {
            Logger.logDebug("httpclient", Logger.Padding.INFO, "ApacheHttpHeaderAccessor#getKeys - " + source.getClass().getName());
        }

        ReflectiveInvoker reflectiveInvoker = httpSensor.getReflectiveInvoker();
        // Looked up with no parameter types, so for "getHeaders" this resolves the no-argument
        // overload.
        MethodAccessorInterface<Object[]> methodAccessorInterface = reflectiveInvoker.getMethod(Object[].class, source, getAllHeadersMethodName);
        Object[] allHeaders = methodAccessorInterface.invoke();
        if (allHeaders == null || allHeaders.length <= 0) {
            // This is the shared immutable empty set, so callers cannot add to it.
            return Collections.emptySet();
        } else {
            if (DebugFlags.debugHttpTaggingJava) {
                Logger.logDebug("httpclient", Logger.Padding.INFO, "    knownHeaders=" + Arrays.toString(allHeaders));
            }

            // A HashSet merges duplicates by exact string: two "Set-Cookie" headers give one key,
            // but "Accept" and "accept" stay separate.
            Set<String> names = new HashSet<String>();
            addAllHeaderProperties(reflectiveInvoker, allHeaders, "getName", names);
            return names;
        }
    }

    @Override
    public List<String> getValues(String key) {
        ReflectiveInvoker reflectiveInvoker = httpSensor.getReflectiveInvoker();
        // The String parameter type selects the by-name overload, and key is passed to it
        // unchanged.
        Object[] headers = reflectiveInvoker
                .getMethod(Object[].class, source, getHeadersMethodName, String.class)
                .invoke(key);
        if (headers == null || headers.length <= 0) {
            return Collections.emptyList();
        } else {
            // Keeps array order and repeated values; for example, headers with values "a", "" and
            // "a" give ["a", "a"].
            List<String> values = new ArrayList<String>(headers.length);
            addAllHeaderProperties(reflectiveInvoker, headers, "getValue", values);
            return values;
        }
    }

    private void addAllHeaderProperties(
            ReflectiveInvoker reflectiveInvoker,
            Object[] headers,
            String propertyName,
            Collection<String> targetCollection) {
        for (Object header : headers) {
            String value = reflectiveInvoker
                    .invokeGetter(String.class, header, propertyName);
            // Null and empty strings are dropped, so a result can be shorter than the header
            // array.
            if (value != null && value.length() > 0) {
                targetCollection.add(value);
            }
        }
    }

}
