/*
 * Exposes a response object through the response wrapper interface by calling its public methods
 * by name through Reflection.invokePublicMethod. Headers are written with setField and read with
 * getFieldValues and getFieldNames, and content type and committed state come from same-named
 * methods. The status is not read and always reports -1. createInstance returns null for a null
 * response.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.util.Reflection;

import java.util.Enumeration;

@SuppressWarnings("unused")
public class Jetty5HandlerResponseWrapper implements ServletResponseWrapperInterface {

    private final Object response;

    @IntrospectionCall
    public static ServletResponseWrapperInterface createInstance(Object response) {
        // A null response gives no wrapper, so the reflective calls always have a target.
        if (response == null)
            return null;

        if (DebugFlags.debugServletIntrospectionJava) {
            Logger.logDebugF("servlet   ", "Creating Jetty5HandlerResponseWrapper for " + response.getClass().getName());
        }

        return new Jetty5HandlerResponseWrapper(response);
    }

    private Jetty5HandlerResponseWrapper(Object response) {
        this.response = response;
    }

    public Object getAccessedObject() {
        return response;
    }

    public void setHeader(String key, String value) {
        // setField takes the key and value as two String parameters, matching the parameter types
        // passed to the lookup.
        Reflection.invokePublicMethod(response, "setField",
                new Class[]{String.class, String.class},
                new Object[]{key, value});
    }

    public Enumeration<String> getHeaders(String name) {
        return (Enumeration<String>) Reflection.invokePublicMethod(response,
                "getFieldValues",
                new Class[]{String.class},
                new Object[]{name});
    }

    public Enumeration<String> getHeaderNames() {
        return (Enumeration<String>) Reflection.invokePublicMethod(response, "getFieldNames");
    }

    public String getContentType() {
        return (String) Reflection.invokePublicMethod(response, "getContentType");
    }

    public boolean isCommitted() {
        // The Boolean result is unboxed, so this depends on isCommitted returning a non-null
        // value.
        return (Boolean) Reflection.invokePublicMethod(response, "isCommitted");
    }

    public int getStatus() {
        // -1 marks the status as unknown for callers.
        return -1;
    }
}
