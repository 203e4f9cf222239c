/*
 * Tests the HttpURLConnection hooks on a connection subclass that never opens a socket. Its
 * connect only sets the connected flag, its input stream is empty, and its status comes from a
 * fixed status line. One test runs the getInputStream hooks with connect's hook between them. The
 * other runs the thread-safe variant, which writes the tag into a JDK MessageHeader block. Each
 * test compares the header value with the recorded link and checks URL, method and status.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;
import sun.net.www.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class UrlConnectionTest {

    /** A connection as the host leaves it: with the fields it adds to HttpURLConnection classes. */
    public static final class Connection extends HttpURLConnection {
        long dynatraceLinkHandle;
        DistributedTracingHeaders dynatraceTracingHeaders;
        Object oaAsyncCallObject;
        /**
         * Served as header field 0; HttpURLConnection.getResponseCode parses that line, so
         * "HTTP/1.1 503 Busy" yields 503.
         */
        private final String statusLine;

        public Connection(URL url, String statusLine) {
            super(url);
            this.statusLine = statusLine;
        }

        @Override
        public void connect() {
            // Only sets the inherited flag, so no server needs to listen on the test's ports.
            connected = true;
        }

        @Override
        public InputStream getInputStream() {
            // An empty stream lets getInputStream succeed without any body.
            return new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public String getHeaderField(int n) {
            // Only index 0 answers; every other index returns null, so the status line is the only
            // header the connection reports.
            return n == 0 ? statusLine : null;
        }

        /**
         * HttpURLConnection requires this method, and there is nothing to release.
         */
        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    @Test
    void getInputStreamLinksTheCallAndConnectSendsTheSameTag() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        Connection connection = new Connection(new URL("http://127.0.0.1:8090/stock?sku=3"), "HTTP/1.1 503 Busy");
        int m = HostCalls.mark();

        long sensors = UrlConnectionHttpIntrospectionWrapper.GetInputStreamEnter(-1L, tag, 61, connection);
        UrlConnectionHttpIntrospectionWrapper.GetInputStreamInsertLink(sensors, tag, 61, connection);
        // getInputStream connects: the tag header goes on the request before it is sent
        UrlConnectionHttpIntrospectionWrapper.ConnectEnter(sensors, tag, connection, false);
        // The subclass's getInputStream returns an empty stream, so the only status the exit hook
        // can find is the 503 in the status line.
        connection.getInputStream();
        UrlConnectionHttpIntrospectionWrapper.GetInputStreamExit(sensors, tag, 61, connection);

        List<String> calls = HostCalls.since(m);
        assertEquals(newLink(calls), connection.getRequestProperty("X-dynaTrace"));
        // addLink must appear as well, because newLink would also accept a serializeLink line.
        assertCall(calls, "CorrelationNative.addLink");
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8090/stock");
        assertCall(calls, "CorrelationNative.registerCachedString", "GET");
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 503)");
    }

    @Test
    void threadSafeVariantWritesTheTagIntoTheRequestHeadersItSends() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        Connection connection = new Connection(new URL("http://127.0.0.1:8096/cart"), "HTTP/1.1 429 Slow down");
        // Set before any hook runs, so POST is the method the wrapper can read.
        connection.setRequestMethod("POST");
        MessageHeader requests = new MessageHeader(); // the header block the JDK writes to the socket
        int m = HostCalls.mark();

        // sensors is reassigned with InputStreamEnter's result, and that value, not
        // ShouldIntrospect's, goes to the link and exit hooks.
        long sensors = ThreadSafeHttpUrlConnectionIntrospectionWrapper.ShouldIntrospect(-1L, tag, connection);
        sensors = ThreadSafeHttpUrlConnectionIntrospectionWrapper.InputStreamEnter(sensors, tag, 62, connection);
        ThreadSafeHttpUrlConnectionIntrospectionWrapper.DoSetRequestInsertLink(sensors, tag, connection, requests);
        ThreadSafeHttpUrlConnectionIntrospectionWrapper.InputStreamExit(sensors, tag, 62, connection);

        List<String> calls = HostCalls.since(m);
        // findValue returns the first value stored for the key in the header block, and it must
        // equal the recorded link.
        assertEquals(newLink(calls), requests.findValue("X-dynaTrace"));
        assertCall(calls, "CorrelationNative.registerCachedString", "http://127.0.0.1:8096/cart");
        assertCall(calls, "CorrelationNative.registerCachedString", "POST");
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 429)");
    }
}
