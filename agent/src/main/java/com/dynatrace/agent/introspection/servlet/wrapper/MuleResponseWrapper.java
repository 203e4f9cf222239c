/*
 * A response wrapper that wraps nothing. createInstance returns one shared instance for any
 * argument, null included. setHeader discards its input, and every read returns null, false or -1,
 * so callers must accept null header enumerations.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;

import java.util.Enumeration;

/**
 * Response wrapper for Mule
 */
@SuppressWarnings("unused")
public final class MuleResponseWrapper implements ServletResponseWrapperInterface {

    /**
     * One stateless instance serves all callers because no wrapper holds any data.
     */
    private static final MuleResponseWrapper INSTANCE = new MuleResponseWrapper();

    private MuleResponseWrapper() {}

    public Object getAccessedObject() {
        return null;
    }

    /**
     * Header writes are dropped without effect.
     */
    public void setHeader(String name, String value) {

    }

    public boolean isCommitted()  {
        return false;
    }

    public static ServletResponseWrapperInterface createInstance(Object ignoredObject) {
        return INSTANCE;
    }

    public Enumeration<String> getHeaders(String name) {
        // Returns null rather than an empty enumeration, unlike some other wrappers.
        return null;
    }

    public Enumeration<String> getHeaderNames() {
        return null;
    }

    public String getContentType() {
        return null;
    }

    public int getStatus() {
        // -1 reports the status as unknown.
        return -1;
    }
}
