/*
 * Sets a tracing header on any object by reflectively calling a supplied two-argument method with
 * the header key and value.
 */
package com.dynatrace.agent.introspection.shared;

import com.dynatrace.agent.DistributedTracingHeaders;

import java.lang.reflect.Method;

public class ReflectionHeaderSetter implements DistributedTracingHeaders.HeaderSetter {

    private final Object obj;
    private final Method setHeader;

    public ReflectionHeaderSetter(Object obj, Method setHeader) {
        this.obj = obj;
        this.setHeader = setHeader;
    }

    @Override
    public void setHeader(String key, String value) throws Exception {
        // A failure of the reflective call, including an exception thrown by the target method,
        // reaches the caller as a checked exception.
        setHeader.invoke(obj, key, value);
    }

}
