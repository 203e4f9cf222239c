/*
 * Sets one response header on a headers object by reflection and serves as the header setter for
 * distributed tracing headers. The set method is looked up on each call through the public-only
 * invoker.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public class NettyResponseHeaderSetter implements DistributedTracingHeaders.HeaderSetter {
    private final Object responseHeaders;

    public NettyResponseHeaderSetter(Object responseHeaders) {
        super();
        this.responseHeaders = responseHeaders;
    }

    public void setHeader(String key, String value) throws Exception {
        // Debug messages identify the headers object by its object id rather than its contents.
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebugF(NettySensor.logModuleName, Logger.Padding.INFO, "adding response header '%s' with value '%s' to httpHeaders '%s'",
                    key, value, Reflection.getObjectId(responseHeaders));
        }

        ReflectiveInvoker reflectiveInvoker = NettySensor.get().getReflectiveInvoker().publicOnly();

        // The CharSequence signature is tried first and the String signature second. When neither
        // exists, the call logs under the debug flag and returns without setting anything or
        // throwing.
        MethodAccessorInterface<?> setMethod = reflectiveInvoker.getMethod(Object.class, responseHeaders, "set", CharSequence.class, Object.class);
        if (!setMethod.exists()) {
            setMethod = reflectiveInvoker.getMethod(Object.class, responseHeaders, "set", String.class, Object.class);
        }

        if (!setMethod.exists()) {
            if (DebugFlags.debugNettyIntrospectionJava) {
                Logger.logDebugF(NettySensor.logModuleName, Logger.Padding.ABORT, "could not find proper method on '%s' to set response header", Reflection.getObjectId(responseHeaders));
            }
            return;
        }

        setMethod.invoke(key, value);
        if (DebugFlags.debugNettyIntrospectionJava) {
            Logger.logDebugF(NettySensor.logModuleName, Logger.Padding.SUCCESS, "successfully added response header onto '%s'.", Reflection.getObjectId(responseHeaders));
        }
    }
}
