/*
 * Reads HTTP header names and values from a headers object by reflection. Both accessors are
 * resolved once in the constructor, and each later call answers with an empty list when an
 * accessor is missing or returns null.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.introspection.shared.webrequest.HttpHeaderAccessor;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.Collections;
import java.util.List;
import java.util.Set;

class NettyRequestHeaderAccessor implements HttpHeaderAccessor {

    private final MethodAccessorInterface<Set> getKeysMethod;
    private final MethodAccessorInterface<List> getEntriesMethod;

    /**
     * Each accessor tries its first name, then the alternative, and a missing pair is logged as a
     * throttled warning. The values accessor is looked up with a single String parameter that
     * carries the header name.
     */
    NettyRequestHeaderAccessor(Object httpHeaders, ReflectiveInvoker invoker) {
        getKeysMethod = NettyReflectionUtil.findMethodWithAlternative(invoker, Set.class, httpHeaders, "names", "getHeaderNames", true);
        getEntriesMethod = NettyReflectionUtil.findMethodWithAlternative(invoker, List.class, httpHeaders, "getHeaders", "getAll", true, String.class);
    }

    public Iterable<String> getKeys() {
        if (!getKeysMethod.exists()) {
            return Collections.emptyList();
        }

        Set<String> allKeys = getKeysMethod.invoke();
        if (allKeys == null) {
            return Collections.emptyList();
        }
        return allKeys;
    }

    public Iterable<String> getEntries(String key) {
        if (!getEntriesMethod.exists()) {
            return Collections.emptyList();
        }

        List<String> allEntries = getEntriesMethod.invoke(key);
        if (allEntries == null) {
            return Collections.emptyList();
        }

        return allEntries;
    }
}
