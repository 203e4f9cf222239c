/*
 * Runs one asynchronous jakarta.servlet request end to end through embedded Jetty and the agent's
 * servlet and async entry points. It then checks the host calls recorded by HostCalls. The first
 * pass runs the filter, whose enter starts the path, then the servlet, which calls startAsync plus
 * the host's hook and queues a dispatch. The dispatch runs the filter and the servlet a second
 * time, and the servlet writes 202 on that pass. The test waits for the listener's endPath because
 * it can arrive after the client already has its response.
 */
package com.dynatrace.agent.introspection.servlet;

import static com.dynatrace.agent.introspection.servlet.JavaxServletTracingTest.any;
import static com.dynatrace.agent.introspection.servlet.JavaxServletTracingTest.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.servlet.async.AsyncServletIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.DispatcherType;
import jakarta.servlet.DynatraceServletWrapper;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.DynatraceHttpServletRequestWrapper;
import jakarta.servlet.http.DynatraceHttpServletResponseWrapper;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * An async jakarta.servlet request in an embedded Jetty on 127.0.0.1: the servlet starts async
 * (with the host's startAsync hook) and dispatches; the dispatch passes the filter again, and the
 * response is written there. The path is started once, suspended when the filter returns and ended
 * by the async listener with the final status.
 */
class JakartaAsyncServletTracingTest {

    /**
     * The sensor flag passed as the sensor argument to every enter and exit call in this test.
     */
    static final long SERVLET_SENSOR = SensorConstants.FLAG_SERVLET;
    /**
     * The serial that ties enter, exit and after-exit calls to the filter. The servlet uses this
     * value plus one as its own serial.
     */
    static final int FILTER_SERIAL = 201;

    /**
     * Shared by all tests. It is set up once in start, and the connector's real port is stored in
     * port.
     */
    static Server server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port. The real port can only be read from the
        // connector after server.start().
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/app");
        context.setDisplayName("async-app");
        FilterHolder filter = new FilterHolder(new TracedFilter());
        filter.setAsyncSupported(true);
        // The filter is mapped for both REQUEST and ASYNC dispatches so the async dispatch passes
        // through it again. That second pass is what the single startPath assertion checks.
        context.addFilter(filter, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC));
        ServletHolder servlet = new ServletHolder("work", new AsyncServlet());
        // Both the filter and the servlet must allow async, or the container refuses
        // request.startAsync() on this request.
        servlet.setAsyncSupported(true);
        context.addServlet(servlet, "/work/*");
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void asyncRequestIsEndedByListener() throws Exception {
        int mark = HostCalls.mark();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/work/1").openConnection();
        // 202 can only come from the second, ASYNC pass of the servlet, so this also proves the
        // dispatch ran.
        assertEquals(202, c.getResponseCode());
        c.getInputStream().close();
        List<String> calls = HostCalls.since(mark);
        // Polls for up to 50 rounds of 100 ms, about five seconds, because the async listener may
        // end the path after the client has read its response.
        for (int i = 0; i < 50 && count(calls, "CorrelationNative.endPath(") == 0; i++) {
            Thread.sleep(100);
            calls = HostCalls.since(mark);
        }
        // All recorded calls joined by newlines, used as the failure message so a failing
        // assertion shows the full host trace.
        String all = String.join("\n", calls);

        // the async dispatch passes the filter again but starts no second path
        assertEquals(1, count(calls, "CorrelationNative.startPath("), all);
        assertTrue(any(calls, "AttachmentField(", ", 1, GET"), all);
        assertTrue(any(calls, "/app/work/1"), all);
        assertTrue(any(calls, "async-app"), all);
        // suspended when the filter returned, resumed and ended with the listener's status
        assertTrue(any(calls, "CorrelationNative.methodSuspend("), all);
        assertTrue(any(calls, "CorrelationNative.methodResume("), all);
        // Attachment field 14 carries the status. Here it is 202, the value set on the dispatch,
        // not any value from the first pass.
        assertTrue(any(calls, "setIntAttachmentField(", ", 14, 202)"), all);
        assertEquals(1, count(calls, "CorrelationNative.endPath("), all);
    }

    /** Filter.init and doFilter as instrumented, on the request and on the async dispatch. */
    static final class TracedFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
            ServletIntrospectionWrapper.FilterInit(this, filterConfig);
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // Gets the trace tag kept for the current thread, creating one if there is none.
            // Enter, exit and after-exit must all receive the same tag.
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            ServletRequestWrapperInterface req = DynatraceHttpServletRequestWrapper.createInstance((HttpServletRequest) request);
            ServletResponseWrapperInterface res = DynatraceHttpServletResponseWrapper.createInstance((HttpServletResponse) response);
            // Runs on both passes. The returned sensors value feeds MethodEnter and the exit call,
            // and on the dispatch pass it must not lead to a second startPath.
            long sensors = ServletIntrospectionWrapper.FilterOrServletEnter(SERVLET_SENSOR, tag, FILTER_SERIAL, this, req, res);
            long methodSensors = DefaultIntrospection.MethodEnter(sensors, tag, SERVLET_SENSOR, FILTER_SERIAL, 4712L, 0L, -1);
            try {
                chain.doFilter(request, response);
                // The exit is called only after a normal return from the chain. If the chain
                // throws, it is skipped, while the finally block still runs the method exit and
                // the after-exit cleanup.
                ServletIntrospectionWrapper.FilterOrServletExit(sensors, tag, FILTER_SERIAL, req, res);
            } finally {
                DefaultIntrospection.MethodExit(methodSensors, tag, SERVLET_SENSOR, FILTER_SERIAL);
                // Runs last, after the default sensor's MethodExit, on every pass whether the
                // chain returned or threw.
                ServletIntrospectionWrapper.FilterOrServletAfterMethodExit(tag, FILTER_SERIAL);
            }
        }

        @Override
        public void destroy() {
            ServletIntrospectionWrapper.FilterDestroy(this);
        }
    }

    /** Starts async on the request (with the hook the host puts into startAsync), answers on the dispatch. */
    static final class AsyncServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            // Captures servlet info under the servlet's own serial (FILTER_SERIAL + 1) on both
            // passes, before the dispatcher type is checked.
            ServletIntrospectionWrapper.ServletCaptureInfo(tag, FILTER_SERIAL + 1, DynatraceServletWrapper.createInstance(this),
                    jakarta.servlet.DynatraceServletRequestWrapper.createInstance(request));
            // On the async dispatch, the servlet only writes the final status and body, then
            // returns.
            if (request.getDispatcherType() == DispatcherType.ASYNC) {
                response.setStatus(202);
                response.getWriter().write("done");
                return;
            }
            final AsyncContext asyncContext = request.startAsync();
            // Called right after startAsync, as the host does inside startAsync. This is the point
            // where the path is linked to the async context, which later lets the listener resume
            // and end it.
            AsyncServletIntrospectionWrapper.RequestStartAsync(SERVLET_SENSOR, tag, asyncContext, request, response);
            // Runs the dispatch on a container thread after service returns. The dispatch
            // re-enters the filter and the servlet with DispatcherType.ASYNC.
            asyncContext.start(new Runnable() {
                @Override
                public void run() {
                    asyncContext.dispatch();
                }
            });
        }
    }
}
