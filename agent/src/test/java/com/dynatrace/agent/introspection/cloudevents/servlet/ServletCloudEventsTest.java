package com.dynatrace.agent.introspection.cloudevents.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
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

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cloud events from incoming HTTP requests: a POST with a JSON body to an embedded Tomcat on
 * 127.0.0.1 whose servlet calls the cloud event entry points where the host puts them into
 * Servlet.service. The event builder goes through the entry stage, asks for the bodies, goes through
 * the exit stage and is released.
 */
class ServletCloudEventsTest {

    static final long CLOUD_EVENTS_SENSOR = 0x8_0000_0000_0000L;
    static final int SERIAL = 301;

    static Tomcat tomcat;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("cloudevents-tomcat").toString());
        tomcat.setPort(0);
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
        String builder = builder(all);
        int enter = all.indexOf("CloudEventsNative.setCurrentStage(" + builder + ", 1)");
        int requestBody = all.indexOf("CloudEventsNative.isAnyBindingFromStagePotentiallyNeeded(" + builder + ", 4)");
        int responseBody = all.indexOf("CloudEventsNative.isAnyBindingFromStagePotentiallyNeeded(" + builder + ", 8)");
        int exit = all.indexOf("CloudEventsNative.setCurrentStage(" + builder + ", 2)");
        int release = all.indexOf("CloudEventsNative.releaseBuilder(" + builder + ")");
        assertTrue(enter > 0 && requestBody > enter && responseBody > requestBody && exit > responseBody && release > exit, all);
    }

    @Test
    void bodyOfUnsupportedTypeSkipsRequestBodyStage() throws Exception {
        String all = post("application/octet-stream");
        String builder = builder(all);
        assertTrue(all.contains("CloudEventsNative.setCurrentStage(" + builder + ", 4)"), all);
        assertTrue(all.contains("CloudEventsNative.releaseBuilder(" + builder + ")"), all);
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
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
        List<String> calls = HostCalls.since(mark);
        return String.join("\n", calls);
    }

    static String builder(String calls) {
        Matcher created = Pattern.compile("CloudEventsNative\\.createBuilder\\(\\d+, (true|false)\\) -> (\\d+)").matcher(calls);
        assertTrue(created.find(), calls);
        return created.group(2);
    }

    /** Servlet.service as instrumented for cloud events; the page reads the JSON body and answers. */
    static final class OrderServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            ServletCloudEventsIntrospectionWrapper.FilterOrServletEnter(CLOUD_EVENTS_SENSOR, tag, SERIAL, request, response);
            try (InputStream in = request.getInputStream()) {
                while (in.read() != -1) {
                    // consume the body
                }
            }
            response.setContentType("application/json");
            response.getWriter().write("{\"accepted\":true}");
            ServletCloudEventsIntrospectionWrapper.FilterOrServletExit(tag, SERIAL, request, response);
        }
    }
}
