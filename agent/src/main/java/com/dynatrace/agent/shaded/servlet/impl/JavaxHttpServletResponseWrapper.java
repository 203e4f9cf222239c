/*
 * Adapts a jakarta.servlet HttpServletResponse to the agent's ServletResponseWrapperInterface.
 * Header writes and isCommitted go straight to the response. Header reads and the content type go
 * through a ReflectiveServlet30Accessor, built once in the constructor for the same response.
 * getStatus always returns -1.
 */
package com.dynatrace.agent.shaded.servlet.impl;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.wrapper.ReflectiveServlet30Accessor;

import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

public class JavaxHttpServletResponseWrapper implements ServletResponseWrapperInterface {

    protected final HttpServletResponse response;
    /**
     * Bound to the same response in the constructor and used for header names, header values and
     * content type.
     */
    private final ReflectiveServlet30Accessor servlet30Accessor;

    public JavaxHttpServletResponseWrapper(HttpServletResponse response) {
        // Null is rejected so that both the field and the accessor are bound to a real response.
        if (response == null) {
            throw new NullPointerException();
        }
        this.response = response;
        this.servlet30Accessor = new ReflectiveServlet30Accessor(response);
    }

    @Override
    public Object getAccessedObject() {
        return response;
    }

    @Override
    public void setHeader(String name, String value) throws SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        response.setHeader(name, value);
    }

    @Override
    public boolean isCommitted() throws SecurityException {
        return response.isCommitted();
    }

    @Override
    public Enumeration getHeaders(String name) {
        return servlet30Accessor.getHeaders(name);
    }

    @Override
    public Enumeration getHeaderNames() {
        return servlet30Accessor.getHeaderNames();
    }

    @Override
    public int getStatus() {
        // Callers must read -1 as "status unknown", not as an HTTP status code.
        return -1; // not supported
    }

    @Override
    public String getContentType() {
        return servlet30Accessor.getContentType();
    }

}
