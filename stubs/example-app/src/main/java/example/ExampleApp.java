// Stand-in for an instrumented application: the example for the start under the host stand-in (stubs/native-agent): plays an
// instrumented application; not part of the agent.
package example;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.http.HttpSensor;
import com.dynatrace.agent.introspection.http.UrlConnectionHttpIntrospectionWrapper;
import com.dynatrace.agent.introspection.servlet.ServletIntrospectionWrapper;
import com.dynatrace.agent.introspection.servlet.ServletRequestWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletResponseWrapperInterface;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.sun.net.httpserver.HttpServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import javax.servlet.ServletException;
import javax.servlet.http.DynatraceHttpServletRequestWrapper;
import javax.servlet.http.DynatraceHttpServletResponseWrapper;
import javax.servlet.http.DynatraceHttpServletWrapper;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Example application for the start under the host stand-in: it plays an instrumented application.
 * The host would inject the wrapper calls into the servlet's service method and into the JDK's
 * HttpURLConnection (connect, getInputStream); here the application code makes those calls itself,
 * at the same places, for one incoming request (embedded Jetty on 127.0.0.1) that makes one outgoing
 * call to a loopback backend (the JDK's HttpServer). What reaches the host is printed by the stand-in.
 * Each instrumented method gets its sensor's enter call, then the method node (DefaultIntrospection),
 * and on the way out the sensor's exit call, then the method node's exit.
 */
public final class ExampleApp {

    /** serial numbers of the two instrumented methods, as the host assigns them */
    private static final int SERVLET_SERIAL = Agent.getNextSerialNumber();
    private static final int GET_INPUT_STREAM_SERIAL = Agent.getNextSerialNumber();
    /** the sensors whose methods get a method node */
    private static final long NODE_SENSORS = ServletSensor.get().getSensorFlag() | HttpSensor.get().getSensorFlag();
    private static final LazyMethodHash SERVICE_METHOD = new LazyMethodHash(FrontServlet.class.getName(), "service");
    private static final LazyMethodHash GET_INPUT_STREAM_METHOD = new LazyMethodHash(HttpURLConnection.class.getName(), "getInputStream");

    private ExampleApp() {
    }

    /** The application's servlet; service() carries the calls the host injects into it. */
    public static final class FrontServlet extends HttpServlet {
        private final String backend;

        FrontServlet(String backend) {
            this.backend = backend;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
            ServletRequestWrapperInterface request = DynatraceHttpServletRequestWrapper.createInstance(req);
            ServletResponseWrapperInterface response = DynatraceHttpServletResponseWrapper.createInstance(resp);
            long sensors = ServletIntrospectionWrapper.FilterOrServletEnter(ServletSensor.get().getSensorFlag(), tag,
                    SERVLET_SERIAL, this, request, response);
            sensors = DefaultIntrospection.MethodEnter(sensors, tag, NODE_SENSORS, SERVLET_SERIAL, SERVICE_METHOD.get(), 0, -1);
            ServletIntrospectionWrapper.ServletCaptureInfo(tag, SERVLET_SERIAL, DynatraceHttpServletWrapper.createInstance(this), request);
            try {
                super.service(req, resp);
            } catch (IOException | ServletException | RuntimeException e) {
                ServletIntrospectionWrapper.FilterOrServletException(sensors, tag, SERVLET_SERIAL, request, e);
                DefaultIntrospection.MethodException(sensors, tag, NODE_SENSORS, SERVLET_SERIAL, e);
                throw e;
            }
            ServletIntrospectionWrapper.FilterOrServletExit(sensors, tag, SERVLET_SERIAL, request, response);
            DefaultIntrospection.MethodExit(sensors, tag, NODE_SENSORS, SERVLET_SERIAL);
            ServletIntrospectionWrapper.FilterOrServletAfterMethodExit(tag, SERVLET_SERIAL);
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String answer = callBackend(backend + "?user=" + req.getParameter("user"));
            resp.setContentType("text/plain");
            resp.getWriter().print("front got: " + answer);
        }
    }

    /**
     * The JDK's HttpURLConnection with the two fields that the host adds to that class when it
     * instruments it (the agent keeps the outgoing link there); the stand-in does no instrumentation.
     */
    public static final class InstrumentedHttpURLConnection extends sun.net.www.protocol.http.HttpURLConnection {
        public long dynatraceLinkHandle;
        public DistributedTracingHeaders dynatraceTracingHeaders;

        InstrumentedHttpURLConnection(URL url) throws IOException {
            super(url, Proxy.NO_PROXY);
        }
    }

    /** One outgoing call; the calls are those the host injects into HttpURLConnection. */
    static String callBackend(String url) throws IOException {
        HttpURLConnection conn = new InstrumentedHttpURLConnection(new URL(url));
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // getInputStream() entry
        long sensors = UrlConnectionHttpIntrospectionWrapper.GetInputStreamEnter(HttpSensor.get().getSensorFlag(), tag,
                GET_INPUT_STREAM_SERIAL, conn);
        sensors = DefaultIntrospection.MethodEnter(sensors, tag, NODE_SENSORS, GET_INPUT_STREAM_SERIAL, GET_INPUT_STREAM_METHOD.get(), 0, -1);
        UrlConnectionHttpIntrospectionWrapper.GetInputStreamInsertLink(sensors, tag, GET_INPUT_STREAM_SERIAL, conn);
        String answer;
        try {
            // connect() entry, reached from getInputStream() while not yet connected
            UrlConnectionHttpIntrospectionWrapper.ConnectEnter(sensors, tag, conn, false);
            try (InputStream in = conn.getInputStream()) {
                answer = read(in);
            }
        } catch (IOException | RuntimeException e) {
            DefaultIntrospection.MethodException(sensors, tag, NODE_SENSORS, GET_INPUT_STREAM_SERIAL, e);
            throw e;
        }
        // getInputStream() exit
        UrlConnectionHttpIntrospectionWrapper.GetInputStreamExit(sensors, tag, GET_INPUT_STREAM_SERIAL, conn);
        DefaultIntrospection.MethodExit(sensors, tag, NODE_SENSORS, GET_INPUT_STREAM_SERIAL);
        return answer;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static void main(String[] args) throws Exception {
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/backend", exchange -> {
            StringBuilder seen = new StringBuilder();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                String name = h.getKey().toLowerCase();
                if (!name.equals("host") && !name.equals("user-agent") && !name.equals("accept") && !name.equals("connection")) {
                    seen.append(' ').append(name).append('=').append(h.getValue());
                }
            }
            System.out.println("[example] backend request " + exchange.getRequestURI() + ", extra headers:" + seen);
            byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        String backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort() + "/backend";

        Server jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/shop");
        context.addServlet(new org.eclipse.jetty.servlet.ServletHolder("front", new FrontServlet(backendUrl)), "/hello");
        jetty.setHandler(context);
        jetty.start();
        try {
            // the client side is not instrumented: a plain request to the front servlet
            URL front = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/shop/hello?user=alice");
            HttpURLConnection conn = (HttpURLConnection) front.openConnection();
            System.out.println("[example] GET " + front + " -> " + conn.getResponseCode() + " " + read(conn.getInputStream()));
        } finally {
            jetty.stop();
            backend.stop(0);
        }
    }
}
