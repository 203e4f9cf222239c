/*
 * Sends one request per test through the servlet entry and exit hooks, using a handler-specific
 * request and response wrapper, and checks what the host received. serve runs the hooks in a fixed
 * order with a fresh tag and returns the calls recorded since its mark. The JDK test goes through
 * a real HttpServer on a free local port and runs serve inside the exchange handler. The Undertow
 * and Mule tests pass small classes below that expose only the members the wrappers read, with
 * fixed values the asserts look for.
 */
package com.dynatrace.agent.introspection.servlet;

import static com.dynatrace.agent.introspection.servlet.JavaxServletTracingTest.any;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.servlet.wrapper.JdkHttpHandlerRequestWrapper;
import com.dynatrace.agent.introspection.servlet.wrapper.JdkHttpHandlerResponseWrapper;
import com.dynatrace.agent.introspection.servlet.wrapper.MuleRequest40Wrapper;
import com.dynatrace.agent.introspection.servlet.wrapper.MuleResponseWrapper;
import com.dynatrace.agent.introspection.servlet.wrapper.UndertowResourceHandlerRequestWrapper;
import com.dynatrace.agent.introspection.servlet.wrapper.UndertowResourceHandlerResponseWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Requests of HTTP servers without the servlet API (the JDK's HttpServer, Undertow's resource
 * handler, Mule 4's listener) through the servlet entry points the host puts into their handlers,
 * with the handler's request wrapper. Undertow and Mule are played by stand-ins of the members
 * the wrappers read.
 */
class HandlerWrappersTracingTest {

    /**
     * Used both as the incoming mask for the servlet enter and as the flag for the method enter
     * and exit.
     */
    static final long SERVLET_SENSOR = SensorConstants.FLAG_SERVLET;
    /**
     * One serial for all five hooks in serve, so the enter and exit calls pair up.
     */
    static final int SERIAL = 501;

    /** One request through the entry points on the current thread; returns what reached the host. */
    static List<String> serve(Object handler, ServletRequestWrapperInterface req, ServletResponseWrapperInterface res) {
        // A new TraceTag rather than one from storage, so a request served on the JDK server's own
        // thread does not touch that thread's stored tag.
        TraceTag tag = new TraceTag();
        int mark = HostCalls.mark();
        // The servlet enter's mask feeds the method enter, and the method enter's mask is kept for
        // the method exit.
        long sensors = ServletIntrospectionWrapper.FilterOrServletEnter(SERVLET_SENSOR, tag, SERIAL, handler, req, res);
        long methodSensors = DefaultIntrospection.MethodEnter(sensors, tag, SERVLET_SENSOR, SERIAL, 4714L, 0L, -1);
        // The servlet exit runs before the method exit, and the after-method-exit hook comes last,
        // after both.
        ServletIntrospectionWrapper.FilterOrServletExit(sensors, tag, SERIAL, req, res);
        DefaultIntrospection.MethodExit(methodSensors, tag, SERVLET_SENSOR, SERIAL);
        ServletIntrospectionWrapper.FilterOrServletAfterMethodExit(tag, SERIAL);
        return HostCalls.since(mark);
    }

    @Test
    void jdkHttpServerRequestReportsItsQueryAndParameters() throws Exception {
        // A one-element array carries the calls out of the handler lambda, which can only capture
        // effectively final locals.
        final List<String>[] calls = new List[1];
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue size to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Runs on the server's dispatcher thread, with the test instance itself passed as the
            // handler object.
            calls[0] = serve(this, JdkHttpHandlerRequestWrapper.createInstance(exchange), JdkHttpHandlerResponseWrapper.createInstance(exchange));
            // Status 204 with length -1 sends no body. The client's getResponseCode waits for this
            // response.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // The note value contains an encoded "&" as %26. The second assert expects the query
            // string exactly as sent, still encoded.
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/orders?user=bob&note=a%26b");
            // The handler fills calls[0] before sending its headers, and this call returns only
            // once those headers have arrived.
            assertEquals(204, ((HttpURLConnection) url.openConnection()).getResponseCode());
        } finally {
            // Stops the server with no delay, even when the request or the assert fails.
            server.stop(0);
        }
        String all = String.join("\n", calls[0]);

        // the parameter that the sample sensor configuration names, with its value
        assertTrue(any(calls[0], ", bob, ") && any(calls[0], "addMapEntryAttachmentField(", ", 20, "), all);
        // the query as it was sent
        assertTrue(any(calls[0], "user=bob&note=a%26b"), all);
    }

    @Test
    void undertowRequestReportsTheClientAddress() {
        UndertowExchange exchange = new UndertowExchange();
        List<String> calls = serve(this, UndertowResourceHandlerRequestWrapper.createInstance(exchange),
                UndertowResourceHandlerResponseWrapper.createInstance(exchange));
        String all = String.join("\n", calls);

        assertTrue(any(calls, "AttachmentField(", ", 10, 10.0.0.7"), all);
    }

    @Test
    void muleRequestReportsTheQueryAsSent() {
        MuleRequestContext context = new MuleRequestContext(URI.create("/orders?note=a%26b"));
        List<String> calls = serve(this, MuleRequest40Wrapper.createInstance(context), MuleResponseWrapper.createInstance(context));
        String all = String.join("\n", calls);

        assertTrue(any(calls, "note=a%26b"), all);
    }

    /** Undertow's HttpServerExchange: the members the wrappers read. */
    public static final class UndertowExchange {
        /**
         * Returned as Object, not as a String type, because the wrappers read it only through this
         * member.
         */
        public Object getRequestMethod() {
            return "GET";
        }

        public String getRequestURI() {
            return "/static/app.js";
        }

        public String getRequestURL() {
            return "http://localhost:8080/static/app.js";
        }

        /**
         * An empty query string together with an empty parameter map describes a request with no
         * query.
         */
        public String getQueryString() {
            return "";
        }

        public Map<String, Object> getQueryParameters() {
            return Collections.emptyMap();
        }

        /**
         * -1 is Undertow's value for a request body of unknown length.
         */
        public long getRequestContentLength() {
            return -1L;
        }

        public Object getProtocol() {
            return "HTTP/1.1";
        }

        public String getRequestScheme() {
            return "http";
        }

        public String getHostName() {
            return "localhost";
        }

        public int getHostPort() {
            return 8080;
        }

        /**
         * Declares Exception because InetAddress.getByAddress can throw UnknownHostException, even
         * for a valid four-byte address.
         */
        public InetSocketAddress getSourceAddress() throws Exception {
            return new InetSocketAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 7}), 51234);
        }

        public InetSocketAddress getDestinationAddress() throws Exception {
            return new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 8080);
        }

        public int getResponseCode() {
            return 200;
        }
    }

    /** Mule 4's HttpRequestContext and its HttpRequest (whose getUri is a URI). */
    public static final class MuleRequestContext {
        /**
         * Built from a single URI, and every getRequest call returns the same request object.
         */
        private final MuleRequest request;

        MuleRequestContext(URI uri) {
            request = new MuleRequest(uri);
        }

        public MuleRequest getRequest() {
            return request;
        }
    }

    public static final class MuleRequest {
        private final URI uri;

        MuleRequest(URI uri) {
            this.uri = uri;
        }

        /**
         * Mule 4 returns the request URI as a java.net.URI, so the query reaches the wrapper
         * through this object.
         */
        public URI getUri() {
            return uri;
        }

        public String getMethod() {
            return "GET";
        }

        /**
         * Returns null for any name, and getHeaderNames is empty, so the request carries no
         * headers at all, including no tracing header.
         */
        public String getHeaderValue(String name) {
            return null;
        }

        public List<String> getHeaderNames() {
            return Collections.emptyList();
        }
    }
}
