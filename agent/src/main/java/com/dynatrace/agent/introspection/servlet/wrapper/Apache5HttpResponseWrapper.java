/*
 * Adapts an HTTP response from the Apache HttpCore 5 API to the servlet-style response interface
 * through reflective, by-name calls sharing one invoker. Unlike the version 4 adapter, header
 * names come from the no-argument getHeaders, the content type is read directly as a string from
 * the entity, and the status is read from getCode.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class Apache5HttpResponseWrapper implements ServletResponseWrapperInterface {

    private final static ReflectiveInvoker INVOKER = ServletSensor.get().getReflectiveInvoker().publicOnly();

    private final Object response;

    public Apache5HttpResponseWrapper(final Object response) {
        if (response == null) {
            throw new NullPointerException();
        }
        this.response = response;
    }

    public static ServletResponseWrapperInterface createInstance(final Object object) {
        return new Apache5HttpResponseWrapper(object);
    }

    @Override
    public Object getAccessedObject() {
        return response;
    }

    @Override
    public void setHeader(final String name, final String value) {
        // The value parameter is looked up as Object, matching the setHeader(String, Object)
        // signature this API exposes.
        INVOKER.getMethod(Void.class, getAccessedObject(), "setHeader", String.class, Object.class)
                .invoke(name, value);
    }

    @Override
    public Enumeration<String> getHeaders(final String name) {
        final List<String> headers = new ArrayList<String>();
        for (final Object header : INVOKER.getMethod(Object[].class, getAccessedObject(), "getHeaders", String.class).invoke(name)) {
            headers.add(INVOKER.getMethod(String.class, header, "getValue").invoke());
        }
        return Collections.enumeration(headers);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        final List<String> headerNames = new ArrayList<String>();
        // The no-argument getHeaders returns all headers; each yields its name, so repeated names
        // appear repeatedly.
        for (final Object header : INVOKER.getMethod(Object[].class, getAccessedObject(), "getHeaders").invoke()) {
            headerNames.add(INVOKER.getMethod(String.class, header, "getName").invoke());
        }
        return Collections.enumeration(headerNames);
    }

    @Override
    public String getContentType() {
        final Object entity = INVOKER.getMethod(Object.class, getAccessedObject(), "getEntity").invoke();
        if(entity == null) {
            return null;
        }
        // The entity reports its content type as a string, so no header object is unwrapped; no
        // entity means null.
        return INVOKER.getMethod(String.class, entity, "getContentType").invoke();
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    @Override
    public int getStatus() {
        // The status code is fetched as a primitive int from the response on each call.
        return INVOKER.getMethod(int.class, getAccessedObject(), "getCode").invoke();
    }
}
