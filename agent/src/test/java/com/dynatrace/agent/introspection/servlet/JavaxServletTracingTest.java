package com.dynatrace.agent.introspection.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.http.UrlConnectionHttpIntrospectionWrapper;
import com.dynatrace.agent.introspection.http.UrlConnectionTest;
import com.dynatrace.agent.testhost.HostCalls;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.DynatraceServletRequestWrapper;
import javax.servlet.DynatraceServletResponseWrapper;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.DynatraceHttpServletRequestWrapper;
import javax.servlet.http.DynatraceHttpServletResponseWrapper;
import javax.servlet.http.DynatraceHttpServletWrapper;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Incoming javax.servlet requests in an embedded Tomcat on 127.0.0.1. The filter and the servlet
 * call the wrapper entry points where the host puts them into Filter.doFilter and Servlet.service
 * (with the default sensor's method enter and exit around them) and into
 * HttpServletResponse.setStatus; the filter is the entry point, the servlet's enter is nested.
 */
class JavaxServletTracingTest {

    static final long SERVLET_SENSOR = SensorConstants.FLAG_SERVLET;
    /**
     * Separate serials for the filter and the servlet keep the enter, exit and after-exit calls of
     * the two levels apart.
     */
    static final int FILTER_SERIAL = 101;
    static final int SERVLET_SERIAL = 102;
    /**
     * A fixed incoming traceparent value. The test only checks that it reaches startPath
     * unchanged.
     */
    static final String TRACEPARENT = "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01";

    /**
     * Created once for all tests. It is stopped and destroyed in stop.
     */
    static Tomcat tomcat;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        // Tomcat needs a base directory for its work files, so a fresh temporary one is used.
        tomcat.setBaseDir(Files.createTempDirectory("servlet-tomcat").toString());
        // Port 0 lets the system choose a free port, which is read back from the connector after
        // start.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Context path "/store" with no document base, so all requests go to the registered filter
        // and servlet.
        Context context = tomcat.addContext("/store", null);
        context.setDisplayName("store-app");
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("tracing");
        filterDef.setFilter(new TracedFilter());
        context.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("tracing");
        filterMap.addURLPattern("/*");
        context.addFilterMap(filterMap);
        Tomcat.addServlet(context, "items", new TracedServlet());
        // This mapping is what the test expects as http.route on the node.
        context.addServletMappingDecoded("/api/*", "items");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void requestThroughFilterAndServletReachesHost() throws Exception {
        int mark = HostCalls.mark();
        // The query carries "color" and the "user" parameter that the sensor configuration
        // captures on exit.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/store/api/items/7?color=red&user=bob").openConnection();
        c.setRequestProperty("traceparent", TRACEPARENT);
        // A header that the sensor configuration captures on entry, as the map entry of field 8.
        c.setRequestProperty("X-Example-Tenant", "acme");
        // 201 is set only by TracedServlet, so this proves the request reached the servlet.
        assertEquals(201, c.getResponseCode());
        c.getInputStream().close();
        List<String> calls = HostCalls.since(mark);

        // one path, started by the filter's (outer) enter, with the incoming traceparent as uplink
        assertEquals(1, count(calls, "CorrelationNative.startPath("), String.join("\n", calls));
        assertTrue(any(calls, "CorrelationNative.startPath(11, ", TRACEPARENT), String.join("\n", calls));
        // the web request attachment: method, URI, query, application (servlet context name), status
        assertTrue(any(calls, "AttachmentField(", ", 1, GET"), String.join("\n", calls));
        assertTrue(any(calls, "/store/api/items/7"), String.join("\n", calls));
        assertTrue(any(calls, "color=red"), String.join("\n", calls));
        assertTrue(any(calls, "store-app"), String.join("\n", calls));
        assertTrue(any(calls, "setIntAttachmentField(", ", 14, 201)"), String.join("\n", calls));
        // the header and the parameter that the sample sensor configuration names (entry: 8, exit: 20)
        assertTrue(any(calls, ", acme, ") && any(calls, "addMapEntryAttachmentField(", ", 8, "), String.join("\n", calls));
        // Field 20 is the exit-side map entry, holding the "user" parameter value "bob".
        assertTrue(any(calls, ", bob, ") && any(calls, "addMapEntryAttachmentField(", ", 20, "), String.join("\n", calls));
        // the servlet's mapping ("/api/*") goes on the node as the route
        assertTrue(any(calls, "CorrelationNative.addSpanAttributeToNode(", "http.route=/api/*"), String.join("\n", calls));
        assertEquals(1, count(calls, "CorrelationNative.endPath("), String.join("\n", calls));
    }

    @Test
    void exceptionInServletEndsPathWithStatus500() throws Exception {
        int mark = HostCalls.mark();
        // The "/fail" suffix is what makes TracedServlet throw.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/store/api/fail").openConnection();
        // The body is not read here, because on an error status the input stream of
        // HttpURLConnection throws.
        assertEquals(500, c.getResponseCode());
        List<String> calls = HostCalls.since(mark);

        assertEquals(1, count(calls, "CorrelationNative.startPath("), String.join("\n", calls));
        assertTrue(any(calls, "setIntAttachmentField(", ", 14, 500)"), String.join("\n", calls));
        // Recorded by the filter's catch block, which calls both the servlet exception entry point
        // and the default sensor's MethodException.
        assertTrue(any(calls, "CorrelationNative.methodException("), String.join("\n", calls));
        assertEquals(1, count(calls, "CorrelationNative.endPath("), String.join("\n", calls));
    }

    @Test
    void tagOfATracedOutgoingCallIsTheUplinkOfTheServletPath() throws Exception {
        URL url = new URL("http://127.0.0.1:" + port + "/store/api/items/8");
        // the outgoing call of another traced tier: the wrapper writes the tag on it
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        UrlConnectionTest.Connection out = new UrlConnectionTest.Connection(url, "HTTP/1.1 201 Created");
        // Enter, insert link, connect and exit run in the same order the host calls them on
        // URLConnection.getInputStream. The header is written on out along the way.
        long sensors = UrlConnectionHttpIntrospectionWrapper.GetInputStreamEnter(-1L, tag, 61, out);
        UrlConnectionHttpIntrospectionWrapper.GetInputStreamInsertLink(sensors, tag, 61, out);
        UrlConnectionHttpIntrospectionWrapper.ConnectEnter(sensors, tag, out, false);
        UrlConnectionHttpIntrospectionWrapper.GetInputStreamExit(sensors, tag, 61, out);
        // Clears the tag again so this thread carries no trace state into the real request sent
        // below.
        TraceTagStorage.clear();
        // Reads the X-dynaTrace value that the outgoing-call wrapper wrote onto the fake
        // connection.
        String sent = out.getRequestProperty("X-dynaTrace");

        int mark = HostCalls.mark();
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestProperty("X-dynaTrace", sent);
        assertEquals(201, c.getResponseCode());
        List<String> calls = HostCalls.since(mark);
        // The incoming request sends that exact value, so it must appear as its own argument of
        // the new path's startPath call.
        assertTrue(any(calls, "CorrelationNative.startPath(11, ", ", " + sent + ", "), sent + "\n" + String.join("\n", calls));
    }

    /**
     * True when at least one recorded call contains every given part.
     */
    static boolean any(List<String> calls, String... parts) {
        return count(calls, parts) > 0;
    }

    /**
     * Counts calls that contain all parts, in any order. With no parts, every call counts, because
     * all starts as true. For example, the parts "startPath(" and "11, " match only calls holding
     * both substrings.
     */
    static int count(List<String> calls, String... parts) {
        int n = 0;
        for (String call : calls) {
            boolean all = true;
            for (String part : parts) {
                all &= call.contains(part);
            }
            if (all) {
                n++;
            }
        }
        return n;
    }

    /** Filter.init, doFilter and destroy as instrumented. */
    static final class TracedFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
            ServletIntrospectionWrapper.FilterInit(this, filterConfig);
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            ServletRequestWrapperInterface req = DynatraceServletRequestWrapper.createInstance(request);
            ServletResponseWrapperInterface res = DynatraceServletResponseWrapper.createInstance(response);
            long sensors = ServletIntrospectionWrapper.FilterOrServletEnter(SERVLET_SENSOR, tag, FILTER_SERIAL, this, req, res);
            // The default sensor's method enter uses the sensors returned by the servlet enter, so
            // it follows that enter's decision.
            long methodSensors = DefaultIntrospection.MethodEnter(sensors, tag, SERVLET_SENSOR, FILTER_SERIAL, 4711L, 0L, -1);
            // Filter info is captured after the enter, under the filter's serial.
            ServletIntrospectionWrapper.FilterCaptureInfo(tag, FILTER_SERIAL, this, req);
            try {
                chain.doFilter(request, response);
                // The exit and the method exit run only on a normal return from the chain.
                ServletIntrospectionWrapper.FilterOrServletExit(sensors, tag, FILTER_SERIAL, req, res);
                DefaultIntrospection.MethodExit(methodSensors, tag, SERVLET_SENSOR, FILTER_SERIAL);
            } catch (IOException | ServletException | RuntimeException e) {
                // Reports the failure to both sensors and rethrows the same exception, so the
                // container still sees it and answers 500.
                ServletIntrospectionWrapper.FilterOrServletException(sensors, tag, FILTER_SERIAL, req, e);
                DefaultIntrospection.MethodException(methodSensors, tag, SERVLET_SENSOR, FILTER_SERIAL, e);
                throw e;
            } finally {
                // Always runs, after either the exit or the exception calls, and clears the
                // per-serial state of the filter level.
                ServletIntrospectionWrapper.FilterOrServletAfterMethodExit(tag, FILTER_SERIAL);
            }
        }

        @Override
        public void destroy() {
            ServletIntrospectionWrapper.FilterDestroy(this);
        }
    }

    /** Servlet.service as instrumented; the page itself answers 201. */
    static final class TracedServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            // Wraps the HTTP request and response. This nested enter runs inside the filter's
            // enter on the same thread and the same tag.
            ServletRequestWrapperInterface req = DynatraceHttpServletRequestWrapper.createInstance(request);
            ServletResponseWrapperInterface res = DynatraceHttpServletResponseWrapper.createInstance(response);
            long sensors = ServletIntrospectionWrapper.FilterOrServletEnter(SERVLET_SENSOR, tag, SERVLET_SERIAL, this, req, res);
            // Servlet info, whose mapping gives the route, is captured right after the enter and
            // before the page code runs.
            ServletIntrospectionWrapper.ServletCaptureInfo(tag, SERVLET_SERIAL, DynatraceHttpServletWrapper.createInstance(this), req);
            try {
                // On "/fail" the servlet throws before setting a status. The exit is then skipped,
                // and only the finally block's after-exit runs here.
                if (request.getRequestURI().endsWith("/fail")) {
                    throw new IllegalStateException("failed");
                }
                // the call the host puts into HttpServletResponse.setStatus
                ServletIntrospectionWrapper.HttpServletResponseSetStatus(response, response.isCommitted(), 201);
                response.setStatus(201);
                response.getWriter().write("created");
                // Reached only on success. On the failure path, the filter's exception handling
                // ends the request instead.
                ServletIntrospectionWrapper.FilterOrServletExit(sensors, tag, SERVLET_SERIAL, req, res);
            } finally {
                ServletIntrospectionWrapper.FilterOrServletAfterMethodExit(tag, SERVLET_SERIAL);
            }
        }
    }
}
