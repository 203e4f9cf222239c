package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.List;
import java.util.Set;

/**
 * OkHttpHeadersAccessor offers conforming methods to access the headers in an okhttp library
 */
class OkHttpHeadersAccessor implements HttpIntrospection.HttpEntryAccessor {
    /**
     * Raw OkHttp Headers object, reached only through reflection chains.
     */
    private final Object headers;

    OkHttpHeadersAccessor(Object headers) {
        // Null is rejected up front, so the accessor methods always have a target to evaluate
        // against.
        if (headers == null) {
            throw new IllegalArgumentException("headers must not be null");
        }
        this.headers = headers;
    }


    /**
     * @return a set of keys contained in the current headers (eg: <i>X-Foo</i>)
     */
    public Set<String> getKeys() {
        ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        return OkHttpChainSpecs.Headers.NAMES.eval(Set.class, invoker, headers);
    }

    /**
     * @param key (eg: <i>X-Foo</i>)
     * @return values for the relative header
     */
    public List<String> getValues(String key) {
        ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
        return OkHttpChainSpecs.Headers.VALUES.eval(List.class, invoker, headers, key);
    }
}
