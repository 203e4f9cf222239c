/*
 * Reads HTTP/2 header values by reflectively calling a given accessor method on a headers object
 * and returning only text results.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;

import java.lang.reflect.Method;

class NettyH2HeaderGetter implements HeaderGetter {
    private final Method accessorMethod;
    private final Object http2Headers;

    public NettyH2HeaderGetter(Method accessorMethod, Object http2Headers) {
        this.accessorMethod = accessorMethod;
        this.http2Headers = http2Headers;
    }

    @Override
    public String getHeader(String key) throws Exception {
        // Reflection exceptions from invoke are not caught and propagate to the caller.
        Object value = this.accessorMethod.invoke(this.http2Headers, key);
        if (DebugFlags.debugNettyIntrospectionVerboseJava) {
            Logger.logDebugF("netty     ", Logger.Padding.INFO, "getHeader(\"%s\") ==> %s", key, value);
        }
        // A missing header or a non-text value gives null.
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return null;
    }
}
