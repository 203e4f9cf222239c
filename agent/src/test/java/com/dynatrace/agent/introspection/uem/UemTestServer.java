/*
 * Serves test pages from an embedded Tomcat so that UEM tests can drive the servlet wrapper over
 * real HTTP. A test calls start once, registers Page handlers in PAGES keyed by path, pushes a UEM
 * configuration with configure, and then sends requests with request or get. Each request goes
 * through InstrumentedServlet, which looks up the handler by request URI. The raw status, headers
 * and body come back as a Reply.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.AgentManaged;
import com.dynatrace.agent.TraceTag;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.DynatraceUemIntrospectionWrapper;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Embedded Tomcat on 127.0.0.1 whose one servlet runs the UEM wrapper entry points in the order the
 * instrumented HttpServlet.service does: special request handling, tracing decision, enter, the
 * page itself (a handler per path), exit.
 */
final class UemTestServer {

    /**
     * Writes the body for one path to the response that EnterServlet handed back, so everything it
     * writes passes through the UEM wrapper.
     */
    interface Page {
        void write(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    /**
     * Keyed by request URI, which is the path without the query string. It is concurrent because
     * tests fill it from their own thread while Tomcat request threads read it.
     */
    static final Map<String, Page> PAGES = new ConcurrentHashMap<String, Page>();

    /**
     * Null until start has run, so it also serves as the started flag.
     */
    private static Tomcat tomcat;
    private static int port;

    private UemTestServer() {
    }

    /**
     * Synchronized and returns at once after the first call, so several test classes can call it
     * from their setup and still share one server.
     */
    static synchronized void start() throws Exception {
        if (tomcat != null) {
            return;
        }
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("uem-tomcat").toString());
        tomcat.setHostname("localhost");
        // Port 0 lets the operating system pick a free port; the chosen port is read back only
        // after tomcat.start().
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Root context with no document base, so every request URI maps directly onto a PAGES key.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "instrumented", new InstrumentedServlet());
        context.addServletMappingDecoded("/*", "instrumented");
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    /** Hands on a UEM configuration and the JavaScript agent versions it has. */
    static void configure(String uemJson) {
        // Tests write the JSON with single quotes to avoid escaping. Every single quote becomes a
        // double quote, so no value can carry an apostrophe.
        AgentManaged.updateUemConfiguration(uemJson.replace('\'', '"'));
        // After the configuration, announces one available JavaScript agent version, 10.
        AgentManaged.notifyJSAgentVersionsChanged(new long[] { 10 });
    }

    static final class Reply {
        final int status;
        final Map<String, List<String>> headers;
        final byte[] body;

        Reply(int status, Map<String, List<String>> headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * Header names are matched ignoring case because the map keeps the server's spelling.
         * Several values are joined with a newline. Returns null when the header is absent, which
         * tests check for Set-Cookie. The map's null key for the status line never matches,
         * because equalsIgnoreCase(null) is false.
         */
        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    return String.join("\n", e.getValue());
                }
            }
            return null;
        }
    }

    /**
     * headerPairs alternate name and value; an odd trailing name is ignored. A null body sends no
     * request body.
     */
    static Reply request(String method, String pathAndQuery, byte[] body, String... headerPairs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        for (int i = 0; i + 1 < headerPairs.length; i += 2) {
            c.setRequestProperty(headerPairs[i], headerPairs[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        // For a status of 400 or more, the error stream is read so that a 404 does not throw; that
        // stream may be null, which gives an empty body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
            in.close();
        }
        return new Reply(status, c.getHeaderFields(), buf.toByteArray());
    }

    static Reply get(String pathAndQuery, String... headerPairs) throws IOException {
        return request("GET", pathAndQuery, null, headerPairs);
    }

    private static final class InstrumentedServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // One fresh tag per request, passed to all four wrapper calls.
            TraceTag tag = new TraceTag();
            // True means the wrapper answered the request itself, so no page is looked up and
            // neither EnterServlet nor ExitServlet runs.
            if (DynatraceUemIntrospectionWrapper.HandleSpecialWebRequests(tag, request, response)) {
                return;
            }
            int state = DynatraceUemIntrospectionWrapper.IsTracingRequest(tag, request, response);
            // The page and ExitServlet both get the response EnterServlet returns, not the
            // container's original one.
            HttpServletResponse out = (HttpServletResponse) DynatraceUemIntrospectionWrapper.EnterServlet(tag, this, request, response, state, false, false);
            try {
                Page page = PAGES.get(request.getRequestURI());
                if (page == null) {
                    // Unknown paths still pass through EnterServlet and, in the finally block,
                    // ExitServlet.
                    out.sendError(404);
                } else {
                    page.write(request, out);
                }
            } finally {
                // In a finally block, so ExitServlet runs with the same tag and state even when
                // the page throws.
                DynatraceUemIntrospectionWrapper.ExitServlet(tag, request, out, state, false, false, false);
            }
        }
    }
}
