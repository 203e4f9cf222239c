/*
 * Runs an embedded Tomcat on loopback whose servlet calls the cloud event entry and exit wrappers
 * around its own body read and answer. Each test POSTs a JSON body and collects the host calls
 * made from the mark on. It takes the builder handle from createBuilder and checks that the
 * expected CloudEventsNative calls for that builder come in the given order. The request wrapper
 * attaches the body context to its stream, and each byte read goes through the read hook.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.testhost.HostCalls;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Cloud events from incoming HTTP requests: a POST with a JSON body to an embedded Tomcat on
 * 127.0.0.1 whose servlet calls the cloud event entry points where the host puts them into
 * Servlet.service, and the request body's read hooks. The host's bindings (stubs/native-agent/sample/
 * bindings.txt) get the request method, a header, the response status and the request body.
 */
class ServletCloudEventsTest {

    static final long CLOUD_EVENTS_SENSOR = SensorConstants.FLAG_CLOUDEVENTS;
    /**
     * Entry and exit of the servlet must use the same serial, or the exit would not close the
     * invocation the entry opened.
     */
    static final int SERIAL = 301;

    static Tomcat tomcat;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("cloudevents-tomcat").toString());
        // Port 0 lets the system pick a free port; the real one is read after start.
        tomcat.setPort(0);
        // The connector is bound to loopback so only this machine can reach the server.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "orders", new OrderServlet());
        context.addServletMappingDecoded("/orders", "orders");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void eventBuilderRunsThroughStagesOfRequest() throws Exception {
        String all = post("application/json; charset=UTF-8");
        String b = builder(all);
        // Order shows the stages: request method and header, then status and the JSON body with
        // its content type, then the builder is released.
        assertInOrder(all, "provideString(" + b + ", POST, request.method) -> 0",
                "provideString(" + b + ", application/json; charset=UTF-8, request.headers[Content-Type]) -> 0",
                "provideLong(" + b + ", 200, response.statusCode) -> 0",
                "provideHttpContent(" + b + ", 4, application/json; charset=UTF-8, {\"order\":42}) -> 0",
                "notProvidable(" + b + ", response.body) -> 1",
                "getId(" + b + ") -> event-", "releaseBuilder(" + b + ")");
    }

    @Test
    void bodyOfUnsupportedTypeSkipsRequestBodyStage() throws Exception {
        String all = post("application/octet-stream");
        String b = builder(all);
        // An octet-stream body is not of a type the body stage takes, so request.body is reported
        // as not providable and the builder is still released.
        assertInOrder(all, "notProvidable(" + b + ", request.body) -> 0", "releaseBuilder(" + b + ")");
    }

    /** The calls contain the parts in this order (the binding ids of the provide calls left out). */
    static void assertInOrder(String calls, String... parts) {
        // The second number of these calls is removed, so "provideString(12, 3, POST, ..." becomes
        // "provideString(12, POST, ...", and the expected parts stay free of those ids.
        String text = calls.replaceAll("(provideString|provideLong|notProvidable)\\((\\d+), \\d+, ", "$1($2, ");
        int at = 0;
        for (String part : parts) {
            // Each search starts where the last part was found, so the parts must appear in the
            // given order, not just somewhere.
            at = text.indexOf("CloudEventsNative." + part, at);
            assertTrue(at >= 0, part + " in\n" + calls);
        }
    }

    /** POSTs a body of the content type and returns the host calls it caused. */
    static String post(String contentType) throws IOException {
        int mark = HostCalls.mark();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/orders").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", contentType);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"order\":42}".getBytes(StandardCharsets.UTF_8));
        }
        // The answer has to come back before the calls are read, so the servlet's exit hook and
        // the builder release have run by then.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
        List<String> calls = HostCalls.since(mark);
        return String.join("\n", calls);
    }

    static String builder(String calls) {
        // Group 2 is the handle createBuilder returned; the other calls name the builder by this
        // handle.
        Matcher created = Pattern.compile("CloudEventsNative\\.createBuilder\\(\\d+, (true|false)\\) -> (\\d+)").matcher(calls);
        assertTrue(created.find(), calls);
        return created.group(2);
    }

    /** Servlet.service as instrumented for cloud events; the page reads the JSON body and answers. */
    static final class OrderServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            InstrumentedRequest instrumented = new InstrumentedRequest(request, tag);
            // The entry runs before the body is read, so the context is on the request when
            // getInputStream hands it to the stream.
            ServletCloudEventsIntrospectionWrapper.FilterOrServletEnter(CLOUD_EVENTS_SENSOR, tag, SERIAL, instrumented, response);
            try (InputStream in = instrumented.getInputStream()) {
                // The body is read a byte at a time up to -1, so each byte and the end of the body
                // pass through the read hook.
                while (in.read() != -1) {
                    // consume the body
                }
            }
            response.setContentType("application/json");
            response.getWriter().write("{\"accepted\":true}");
            // The exit comes after the answer is written, so the status reported is the one the
            // response has by then.
            ServletCloudEventsIntrospectionWrapper.FilterOrServletExit(tag, SERIAL, instrumented, response);
        }
    }

    /** The request and its stream as the host instruments them: the context field and the read hooks. */
    public static final class InstrumentedRequest extends HttpServletRequestWrapper {
        public Object dynatraceCloudEventContext;
        private final TraceTag tag;

        InstrumentedRequest(HttpServletRequest request, TraceTag tag) {
            super(request);
            this.tag = tag;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // The container's stream is wrapped, and the hook puts the request's body context on
            // the wrapper before the servlet reads from it.
            InstrumentedStream in = new InstrumentedStream(super.getInputStream());
            ServletCloudEventsRequestBodyIntrospectionWrapper.GetInputStream(CLOUD_EVENTS_SENSOR, tag, this, in);
            return in;
        }
    }

    public static final class InstrumentedStream extends ServletInputStream {
        public Object dynatraceCloudEventContext;
        private final ServletInputStream in;

        InstrumentedStream(ServletInputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            // The hook is called after each read with the value read, including the -1 at the end.
            ServletCloudEventsRequestBodyIntrospectionWrapper.InputStreamReadByte(this, dynatraceCloudEventContext, value);
            return value;
        }

        @Override
        public boolean isFinished() {
            return in.isFinished();
        }

        @Override
        public boolean isReady() {
            return in.isReady();
        }

        @Override
        public void setReadListener(ReadListener listener) {
            in.setReadListener(listener);
        }
    }
}
