/*
 * Checks a Thrift call across threads. The client side on the test thread writes a serialized link
 * into a field of the call arguments. A server-side enter on another thread, with that thread's
 * own trace tag, then starts a path from that string. A loopback socket gives the client an open
 * transport, whose port must appear in the host calls.
 */
package com.dynatrace.agent.introspection.thrift;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ThriftTest {

    /** Generated call arguments as the host leaves them: with the field it adds for the link. */
    static final class PlaceOrderArgs {
        String dynatraceSerializedLink;
    }

    @Test
    void clientCallCarriesTheLinkThatTheServerContinuesFrom() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Port 0 takes a free port, bound to the loopback address with a backlog of 1; the chosen
        // port is asserted below.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        TSocket transport = new TSocket("127.0.0.1", listener.getLocalPort());
        transport.open();
        // TServiceClient is abstract, hence the empty anonymous subclass.
        TServiceClient client = new TServiceClient(new TBinaryProtocol(transport)) {
        };
        PlaceOrderArgs args = new PlaceOrderArgs();
        int m = HostCalls.mark();

        long sensors = ThriftIntrospectionWrapper.ClientNodeEnter(-1L, tag, 101, "OrderService", "placeOrder", client, false);
        // The sensors value from the client enter is passed on here, and the link must land in the
        // args field.
        ThriftIntrospectionWrapper.ClientInsertLinkAndSaveLinkToField(sensors, tag, args);
        assertNotNull(args.dynatraceSerializedLink);

        ExecutorService server = Executors.newSingleThreadExecutor();
        try {
            // Runs on a pool thread with that thread's own tag, as a server would receive the
            // call.
            server.submit(() -> ThriftIntrospectionWrapper.ServerNodeEnter(-1L, TraceTagStorage.getOrCreateTraceTag(), 102,
                    args.dynatraceSerializedLink, "OrderService", "placeOrder")).get();
        } finally {
            // Closed in finally, so the socket and port are freed even if the server call fails.
            server.shutdown();
            transport.close();
            listener.close();
        }

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.registerCachedString", "placeOrder");
        // The port followed by ")" matches it as the last argument of setIntAttachmentField.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", " + listener.getLocalPort() + ")");
        // The server's path must start from the exact string the client stored, and on the pool
        // thread.
        assertCall(calls, "CorrelationNative.startPath", args.dynatraceSerializedLink, "Thread[pool-");
    }
}
