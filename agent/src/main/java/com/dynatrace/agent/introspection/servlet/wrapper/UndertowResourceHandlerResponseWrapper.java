/*
 * Adapts an Undertow server exchange object to the agent's servlet response interface, so response
 * headers can be read and added without compiling against Undertow. Each header method first
 * fetches the exchange's response header map by calling getResponseHeaders reflectively, then
 * works on that map. Writing a header also needs Undertow's HttpString class, which is resolved
 * through the class loader of the map's own class. Content type, committed state and status are
 * not read from the exchange and return fixed values.
 */
package com.dynatrace.agent.introspection.servlet.wrapper;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public final class UndertowResourceHandlerResponseWrapper implements ServletResponseWrapperInterface {

    /**
     * Shared invoker, taken from the servlet sensor when this class is initialized; every
     * reflective call below goes through it.
     */
    static final ReflectiveInvoker reflectionInvoker = ServletSensor.get().getReflectiveInvoker();

    private final Object httpServerExchange;

    public UndertowResourceHandlerResponseWrapper(Object toWrap) {
        this.httpServerExchange = toWrap;
    }

    /**
     * Returns null instead of a wrapper when there is no exchange to wrap.
     */
    public static ServletResponseWrapperInterface createInstance(final Object toWrap) {
        if (toWrap == null) {
            return null;
        } else {
            return new UndertowResourceHandlerResponseWrapper(toWrap);
        }
    }

    @Override
    public Object getAccessedObject() {
        return httpServerExchange;
    }

    /**
     * Loads HttpString, without initializing it, from the class loader of the class it is given. A
     * missing class is logged as a warning and yields null, which makes setHeader skip the write.
     */
    private static class UndertowHttpStringClass extends ClassValue<Class<?>> {
        @Override
        protected Class<?> initialize(Class<?> cls) {
            try {
                ClassLoader cl = cls.getClassLoader();
                return Class.forName("io.undertow.util.HttpString", false, cl);
            } catch (ClassNotFoundException e) {
                ServletSensor.get().logException(Logger.LogLevel.WARNING, "UndertowResourceHandlerResponseWrapper#UnderTowHttpStringClass " + e.getMessage(), e);
                return null;
            }
        }
    }

    private static final UndertowHttpStringClass underTowHttpStringClassValue = new UndertowHttpStringClass();

    @Override
    public void setHeader(String name, String value) {
        Object headerMap = reflectionInvoker.getMethod(Object.class, httpServerExchange,
                "getResponseHeaders").invoke();
        if (headerMap != null) {
            // Keyed by the header map's class, so HttpString comes from the same loader as the map
            // that will receive it.
            final Class<?> httpStringClass = underTowHttpStringClassValue.get(headerMap.getClass());
            if (httpStringClass == null) {
                return;
            }
            // The map's add method takes an HttpString name rather than a String, so the name is
            // first wrapped through HttpString's String constructor.
            Object headerName = reflectionInvoker.getConstructor(httpStringClass, String.class).newInstance(name);
            if (headerName != null) {
                reflectionInvoker.getMethod(Object.class, headerMap, "add").invoke(headerName, value);
            }
        }
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        Object headerMap = reflectionInvoker.getMethod(Object.class, httpServerExchange,
                "getResponseHeaders").invoke();
        // Values are looked up through the map's get overload that takes a String name; a null
        // result gives an empty enumeration.
        @SuppressWarnings("unchecked")
        Collection<String> headerValues = (Collection<String>) reflectionInvoker.getMethod(
                Collection.class, headerMap, "get", String.class).invoke(name);
        if (headerValues != null) {
            return Collections.enumeration(headerValues);
        } else {
            return Collections.enumeration(Collections.<String>emptyList());
        }
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        Object headerMap = reflectionInvoker.getMethod(Object.class, httpServerExchange,
                "getResponseHeaders").invoke();
        if (headerMap != null) {
            Collection<?> headerNames = (Collection<?>) reflectionInvoker.getMethod(
                    Collection.class, headerMap, "getHeaderNames").invoke();
            if (headerNames != null) {
                List<String> names = new ArrayList<String>();
                // Each name is converted with toString, since the names the map returns need not
                // be Strings.
                for (Object headerName : headerNames) {
                    names.add(headerName.toString());
                }
                return Collections.enumeration(names);
            }
        }
        return Collections.enumeration(Collections.<String>emptyList());
    }

    /**
     * Not read from the exchange: this always returns null, and isCommitted and getStatus likewise
     * return the fixed values false and -1.
     */
    @Override
    public String getContentType() {
        return null;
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
