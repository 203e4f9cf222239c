/*
 * Works out, per request class, which request-attribute name holds the original URI of an async
 * dispatch. Classes implementing a Jakarta servlet request interface get the jakarta form, and
 * everything else gets the javax form. initialize computes the value for a given class and never
 * returns null.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;

import java.util.Set;

public class NameAsyncRequestUriClassValue extends com.dynatrace.agent.util.classvalue.ClassValue<String> {

    private static final String JAVAX_SERVLET_ASYNC_REQUEST_URI = "javax.servlet.async.request_uri";
    private static final String JAKARTA_SERVLET_ASYNC_REQUEST_URI = "jakarta.servlet.async.request_uri";

    @Override
    protected String initialize(Class<?> cls) {
        try {
            // Interfaces are checked in the set's iteration order and the first servlet request
            // interface found decides, so a class implementing both jakarta and javax ones gets
            // whichever comes first.
            Set<String> interfaceNames = Reflection.getAllInterfaceNames(cls, false);
            for (String name : interfaceNames) {
                if ("jakarta.servlet.http.HttpServletRequest".equals(name) || "jakarta.servlet.ServletRequest".equals(name)) {
                    return JAKARTA_SERVLET_ASYNC_REQUEST_URI;

                } else if ("javax.servlet.http.HttpServletRequest".equals(name) || "javax.servlet.ServletRequest".equals(name)) {
                    return JAVAX_SERVLET_ASYNC_REQUEST_URI;
                }
            }

            String className = cls.getName();
            // Listed request types that are not servlet requests get the javax name without a
            // warning; any other class falls through to the throttled warning below.
            if ("org.apache.coyote.Request".equals(className) || "org.apache.catalina.connector.Request".equals(className)
                    || "org.apache.http.HttpRequest".equals(className)
                    // Apache HttpComponents 5
                    || "org.apache.hc.core5.http.ClassicHttpRequest".equals(className)
                    // Jetty
                    || "org.mortbay.http.HttpRequest".equals(className)
                    // wM Integration Server
                    || "com.wm.app.b2b.server.ProtocolState".equals(className)
                    // Mule
                    || "org.mule.transport.http.HttpServerConnection".equals(className)
                    || "org.mule.module.http.internal.domain.request.HttpRequestContext".equals(className)
                    || "org.mule.runtime.http.api.domain.request.HttpRequestContext".equals(className)
                    // Undertow server
                    || "io.undertow.server.HttpServerExchange".equals(className)
                    // Java Builtin server
                    || "com.sun.net.httpserver.HttpExchange".equals(className)) {
                /* Known non-servlet request types default to the javax attribute name */
                return JAVAX_SERVLET_ASYNC_REQUEST_URI;
            }
            // The warning is throttled because this runs for every unrecognised class.
            ServletSensor.get().logThrottledWarning("NameAsyncRequestUriClassValue: Could not determine namespace for class " + cls.getName());

        } catch (Exception e) {
            ServletSensor.get().logException(Logger.LogLevel.WARNING, "Unexpected exception in finding async.request_uri attribute name", e);
        }
        // Both the unmatched case and any exception end here, so callers always receive the javax
        // name as the fallback.
        return JAVAX_SERVLET_ASYNC_REQUEST_URI;
    }
}
