/*
 * Drives webMethods Integration Server requests through the servlet entry points, with request and
 * response wrappers built from an HTTPState rather than from servlet objects. The first test sets
 * a 500 response code through the handler's response-code hook and checks the recorded path and
 * attachments. The second test names the application through the Spring DelegatingFilterProxy init
 * hook and checks that the name is reported on two successive requests. A few small classes stand
 * in for the Spring filter, servlet context, application context and environment that the hook
 * reads.
 */
package com.dynatrace.agent.introspection.servlet;

import static com.dynatrace.agent.introspection.servlet.JavaxServletTracingTest.any;
import static com.dynatrace.agent.introspection.servlet.JavaxServletTracingTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.servlet.impl.WebMethodsRequestWrapper;
import com.dynatrace.agent.introspection.servlet.impl.WebMethodsResponseWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;

import org.junit.jupiter.api.Test;

import java.util.List;

/**
 * A webMethods Integration Server request (its protocol state, from the stand-in in stubs/) through
 * the entry points the host puts into the server's HTTP handler.
 */
class WebMethodsTracingTest {

    static final long SERVLET_SENSOR = SensorConstants.FLAG_SERVLET;
    /**
     * One serial shared by enter, response-code capture, exit and after-exit in both tests.
     */
    static final int SERIAL = 401;

    @Test
    void integrationServerRequestReachesHost() {
        HTTPState state = new HTTPState();
        // The request path is given without a leading slash. The asserted URI
        // "/invoke/orders.flow/submit" has one.
        state.setRequest(HttpHeader.POST, "invoke/orders.flow/submit", "id=9");
        state.setLocal("http", "localhost", 5555);
        state.setHostAddr("127.0.0.1");
        state.setRequestFieldValue("Content-Type", "text/xml");
        // A plain object serves as the instrumented instance, since the enter takes the handler as
        // an Object.
        Object handler = new Object();
        // A fresh tag, not one taken from TraceTagStorage, so no state from other tests on this
        // thread is used.
        TraceTag tag = new TraceTag();

        int mark = HostCalls.mark();
        ServletRequestWrapperInterface req = WebMethodsRequestWrapper.createInstance(state);
        ServletResponseWrapperInterface res = WebMethodsResponseWrapper.createInstance(state);
        long sensors = ServletIntrospectionWrapper.FilterOrServletEnter(SERVLET_SENSOR, tag, SERIAL, handler, req, res);
        long methodSensors = DefaultIntrospection.MethodEnter(sensors, tag, SERVLET_SENSOR, SERIAL, 4713L, 0L, -1);
        // The code has to be on the state before the capture hook reads it. The exit then reports
        // it as the status in field 14.
        state.setResponseCode(500);
        ServletIntrospectionWrapper.WebMethodsHttpHandlerCaptureResponseCode(sensors, tag, state);
        ServletIntrospectionWrapper.FilterOrServletExit(sensors, tag, SERIAL, req, res);
        DefaultIntrospection.MethodExit(methodSensors, tag, SERVLET_SENSOR, SERIAL);
        ServletIntrospectionWrapper.FilterOrServletAfterMethodExit(tag, SERIAL);
        List<String> calls = HostCalls.since(mark);
        String all = String.join("\n", calls);

        assertEquals(1, count(calls, "CorrelationNative.startPath("), all);
        assertTrue(any(calls, "AttachmentField(", ", 1, POST"), all);
        assertTrue(any(calls, "/invoke/orders.flow/submit"), all);
        assertTrue(any(calls, "id=9"), all);
        assertTrue(any(calls, "setIntAttachmentField(", ", 14, 500)"), all);
        assertEquals(1, count(calls, "CorrelationNative.endPath("), all);
    }

    @Test
    void springApplicationNameIsReportedForEachRequestOnTheThread() {
        // Saves the global option so the finally block can restore it for other tests.
        boolean resourceAttributes = AgentOptions.optionEnableResourceAttributesJava;
        AgentOptions.optionEnableResourceAttributesJava = true;
        SpringFilter filter = new SpringFilter();
        // the Spring DelegatingFilterProxy's init: the application context names the application
        ServletIntrospectionWrapper.SpringDelegatingFilterInitDelegate(filter, new SpringContext());
        TraceTag tag = new TraceTag();
        try {
            // Two requests on the same thread and tag check that the name is reported each time,
            // not only on the first path.
            for (int request = 0; request < 2; request++) {
                HTTPState state = new HTTPState();
                // No query this time, so the wrapper is given a null query.
                state.setRequest(HttpHeader.POST, "invoke/orders.flow/submit", null);
                state.setLocal("http", "localhost", 5555);
                int mark = HostCalls.mark();
                ServletRequestWrapperInterface req = WebMethodsRequestWrapper.createInstance(state);
                ServletResponseWrapperInterface res = WebMethodsResponseWrapper.createInstance(state);
                long sensors = ServletIntrospectionWrapper.FilterOrServletEnter(SERVLET_SENSOR, tag, SERIAL, filter, req, res);
                long methodSensors = DefaultIntrospection.MethodEnter(sensors, tag, SERVLET_SENSOR, SERIAL, 4713L, 0L, -1);
                ServletIntrospectionWrapper.FilterOrServletExit(sensors, tag, SERIAL, req, res);
                DefaultIntrospection.MethodExit(methodSensors, tag, SERVLET_SENSOR, SERIAL);
                ServletIntrospectionWrapper.FilterOrServletAfterMethodExit(tag, SERIAL);
                List<String> calls = HostCalls.since(mark);

                assertTrue(any(calls, "CorrelationNative.addResourceAttributeToNode(", "spring.application.name=orders"),
                        "request " + request + ":\n" + String.join("\n", calls));
            }
        } finally {
            // Releases what the init hook registered for this filter before the option is
            // restored.
            ServletIntrospectionWrapper.FilterDestroy(filter);
            AgentOptions.optionEnableResourceAttributesJava = resourceAttributes;
        }
    }

    /** A filter that Spring's DelegatingFilterProxy set up, with its servlet context. */
    public static final class SpringFilter {
        /**
         * Returns a new servlet context object on each call.
         */
        public Object getServletContext() {
            return new ServletContext();
        }
    }

    public static final class ServletContext {
        public String getContextPath() {
            return "/orders";
        }
    }

    /** Spring's web application context and its environment. */
    public static final class SpringContext {
        /**
         * An id distinct from the application name, so the assertion shows the name comes from the
         * environment property.
         */
        public String getId() {
            return "orders-context";
        }

        public Environment getEnvironment() {
            return new Environment();
        }
    }

    public static final class Environment {
        /**
         * Returns "orders" only for spring.application.name and null for any other key.
         */
        public String getProperty(String key) {
            return "spring.application.name".equals(key) ? "orders" : null;
        }
    }
}
