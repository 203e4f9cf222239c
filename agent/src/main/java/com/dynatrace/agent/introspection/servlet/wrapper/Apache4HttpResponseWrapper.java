/*
 * Adapts an HTTP response object from the Apache HttpCore 4 API to the servlet-style response
 * interface, reaching its methods by name through a reflective invoker shared by every instance.
 * Headers are read and set on the response directly, and the content type is taken from the body
 * entity's Content-Type header. Commit state and status are not read from the response: they are
 * always false and -1.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class Apache4HttpResponseWrapper implements ServletResponseWrapperInterface {

    /**
     * Obtained when the class loads, so the sensor must be ready before this wrapper is first
     * used.
     */
    private final static ReflectiveInvoker INVOKER = ServletSensor.get().getReflectiveInvoker().publicOnly();

    private final Object response;

    public Apache4HttpResponseWrapper(final Object response) {
        if (response == null) {
            throw new NullPointerException();
        }
        this.response = response;
    }

    public static ServletResponseWrapperInterface createInstance(final Object object) {
        return new Apache4HttpResponseWrapper(object);
    }

    @Override
    public Object getAccessedObject() {
        return response;
    }

    @Override
    public void setHeader(final String name, final String value) {
        // Looks up setHeader(String, String) on the response; the Apache 5 wrapper uses a
        // different signature for the same call.
        INVOKER.getMethod(Void.class, response, "setHeader", String.class, String.class).invoke(name, value);
    }

    @Override
    public Enumeration<String> getHeaders(final String name) {
        final List<String> headers = new ArrayList<String>();
        for (final Object header : INVOKER.getMethod(Object[].class, response, "getHeaders", String.class).invoke(name)) {
            headers.add(INVOKER.getMethod(String.class, header, "getValue").invoke());
        }
        return Collections.enumeration(headers);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        final List<String> headerNames = new ArrayList<String>();
        // getAllHeaders supplies every header; each contributes its name, so repeated names stay
        // in the list.
        for (final Object header : INVOKER.getMethod(Object[].class, response, "getAllHeaders").invoke()) {
            headerNames.add(INVOKER.getMethod(String.class, header, "getName").invoke());
        }
        return Collections.enumeration(headerNames);
    }

    @Override
    public String getContentType() {
        // Walks entity, then Content-Type header, then its value; a missing entity or header
        // yields null rather than failing.
        final Object entity = INVOKER.getMethod(Object.class, response, "getEntity").invoke();
        if(entity == null) {
            return null;
        }
        final Object contentTypeHeader = INVOKER.getMethod(Object.class, entity, "getContentType").invoke();
        if(contentTypeHeader == null) {
            return null;
        }
        return INVOKER.getMethod(String.class, contentTypeHeader, "getValue").invoke();
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    @Override
    public int getStatus() {
        return -1;
    }
}
