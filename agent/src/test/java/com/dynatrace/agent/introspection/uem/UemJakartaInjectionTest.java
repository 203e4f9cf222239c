package com.dynatrace.agent.introspection.uem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.TraceTag;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import jakarta.servlet.http.DynatraceJakartaUemIntrospectionWrapper;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The same injection for the jakarta servlet API (Jetty 11), through the jakarta wrapper entry
 * points.
 */
class UemJakartaInjectionTest {

    /**
     * Shared by all tests; started in setUp and stopped in tearDown.
     */
    private static Server server;

    @BeforeAll
    static void setUp() throws Exception {
        UemTestServer.configure(UemInjectionTest.CONFIG);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; body() reads the real one through
        // getLocalPort.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // One TraceTag per request is passed to every wrapper call made for that request.
                TraceTag tag = new TraceTag();
                // When this returns true the servlet returns at once and writes nothing itself.
                if (DynatraceJakartaUemIntrospectionWrapper.HandleSpecialWebRequests(tag, request, response)) {
                    return;
                }
                // This state is passed unchanged to both EnterServlet and ExitServlet.
                int state = DynatraceJakartaUemIntrospectionWrapper.IsTracingRequest(tag, request, response);
                // EnterServlet returns the response to write to; all output below goes through it
                // rather than the original response.
                HttpServletResponse out = (HttpServletResponse) DynatraceJakartaUemIntrospectionWrapper.EnterServlet(tag, this, request, response, state, false, false);
                // The finally block makes ExitServlet run with the same tag and state even if
                // writing throws.
                try {
                    out.setContentType("text/html");
                    // The URI ending picks the case: /reset, /gzipmidflush, /stream, and anything
                    // else, such as /shop/writer, falls through to the writer.
                    if (request.getRequestURI().endsWith("/reset")) {
                        // Unlike the writer-based reset in UemInjectionTest, this one writes bytes
                        // before the reset.
                        out.getOutputStream().write("<!DOCTYPE html><html><head><link rel=stale>".getBytes(StandardCharsets.UTF_8));
                        out.reset();
                        out.setContentType("text/html");
                        out.getOutputStream().write(UemInjectionTest.PAGE.getBytes(StandardCharsets.UTF_8));
                    } else if (request.getRequestURI().endsWith("/gzipmidflush")) {
                        // Same split as UemInjectionTest: the first 60 characters end at "<div",
                        // past </head>.
                        out.setHeader("Content-Encoding", "gzip");
                        GZIPOutputStream zip = new GZIPOutputStream(out.getOutputStream(), true);
                        zip.write(UemInjectionTest.PAGE.substring(0, 60).getBytes(StandardCharsets.UTF_8));
                        zip.flush();
                        zip.write(UemInjectionTest.PAGE.substring(60).getBytes(StandardCharsets.UTF_8));
                        zip.finish();
                        out.getOutputStream().flush();
                        out.getOutputStream().flush();
                    } else if (request.getRequestURI().endsWith("/stream")) {
                        out.getOutputStream().write(UemInjectionTest.PAGE.getBytes(StandardCharsets.UTF_8));
                    } else {
                        out.getWriter().write(UemInjectionTest.PAGE);
                    }
                } finally {
                    DynatraceJakartaUemIntrospectionWrapper.ExitServlet(tag, request, out, state, false, false, false);
                }
            }
        }), "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Sends no Accept-Encoding header and decodes the body as UTF-8.
     */
    static String get(String path) throws IOException {
        return new String(body(path, null), StandardCharsets.UTF_8);
    }

    /**
     * A null acceptEncoding leaves the header unset. Any status other than 200 fails before the
     * body is read.
     */
    static byte[] body(String path, String acceptEncoding) throws IOException {
        // The connector added in setUp is the only one, at index 0.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (acceptEncoding != null) {
            c.setRequestProperty("Accept-Encoding", acceptEncoding);
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
        }
        return buf.toByteArray();
    }

    @Test
    void injectsScriptFromHostThroughWriterAndStream() throws Exception {
        // Both paths contain /shop, so APPSHOP is chosen. Neither path ends like an injection
        // rule, so the default placement at the end of the head must appear for the writer and the
        // stream alike.
        for (String path : new String[] { "/shop/writer", "/shop/stream" }) {
            String page = get(path);
            assertTrue(page.startsWith("<!DOCTYPE html><html><head><title>t</title><script type=\"text/javascript\" data-dtconfig="), page);
            assertTrue(page.endsWith("window.standinJsAgent = { loaded: true }; })();\n</script></head><body><div id=x>hello</div></body></html>"), page);
        }
    }

    @Test
    void gzipBodyFlushedHalfwayIsInjectedWhole() throws Exception {
        // gzip recompression is switched on by the host's debug flag, as in UemInjectionTest
        DebugFlags.debugHtmlInjectionRecompressionJava = true;
        String page;
        // The flag is cleared in finally, so later tests run without recompression even if the
        // request fails.
        try {
            page = UemInjectionTest.gunzip(body("/shop/gzipmidflush", "gzip"));
        } finally {
            DebugFlags.debugHtmlInjectionRecompressionJava = false;
        }
        assertTrue(page.startsWith("<!DOCTYPE html><html><head><title>t</title><script type=\"text/javascript\" data-dtconfig="), page);
        assertTrue(page.endsWith("</script></head><body><div id=x>hello</div></body></html>"), page);
    }

    @Test
    void resetDropsBytesHeldBeforeTheReset() throws Exception {
        String page = get("/shop/reset");
        // The stale link written as bytes before the reset must be missing, so the title follows
        // the doctype and html tags directly.
        assertTrue(page.startsWith("<!DOCTYPE html><html><head><title>t</title><script type=\"text/javascript\" data-dtconfig="), page);
        assertTrue(page.endsWith("</script></head><body><div id=x>hello</div></body></html>"), page);
    }
}
