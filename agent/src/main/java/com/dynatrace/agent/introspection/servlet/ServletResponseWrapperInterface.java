/*
 * Describes a servlet response through methods named after the servlet response API, with
 * getAccessedObject giving the wrapped object. Only setHeader, isCommitted and getStatus declare
 * reflective exceptions; the header readers and getContentType declare none.
 */
package com.dynatrace.agent.introspection.servlet;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;

public interface ServletResponseWrapperInterface {

    /**
     * @return the wrapped response object
     */
    Object getAccessedObject();

    void setHeader(String name, String value) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    Enumeration<String> getHeaders(String name);

    Enumeration<String> getHeaderNames();

    String getContentType();

    boolean isCommitted() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException;

    int getStatus() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException;
}
