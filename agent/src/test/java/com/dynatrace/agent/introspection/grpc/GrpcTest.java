/*
 * Checks gRPC correlation on both sides of a call. Call, Listener and ServerSideCall have no-op
 * bodies and declare the volatile hook fields the host adds to those classes. On the server, the
 * tag in the x-dynatrace metadata starts an artificial path and the invoke starts a local path.
 * Closing with a status cause then reports that cause as a method exception. On the client, a new
 * call records method and authority, and start puts a fresh link into the metadata. The first
 * header or close received then ends the path.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.Status;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class GrpcTest {

    /** A call as the host leaves it: with the hook field it adds to ClientCall classes. */
    static final class Call extends ClientCall<String, String> {
        volatile Object dynatraceClientCallHook;

        @Override
        public void start(Listener<String> listener, Metadata headers) {
        }

        @Override
        public void request(int numMessages) {
        }

        @Override
        public void cancel(String message, Throwable cause) {
        }

        @Override
        public void halfClose() {
        }

        @Override
        public void sendMessage(String message) {
        }
    }

    /** A listener with the hook field the host adds to ClientCall.Listener classes. */
    static final class Listener extends ClientCall.Listener<String> {
        volatile Object dynatraceClientCallListenerHook;
    }

    /** A server call as the host leaves it: with the hook field it adds to ServerCall classes. */
    static final class ServerSideCall extends ServerCall<String, String> {
        volatile Object dynatraceServerCallHook;

        @Override
        public void request(int numMessages) {
        }

        @Override
        public void sendHeaders(Metadata headers) {
        }

        @Override
        public void sendMessage(String message) {
        }

        @Override
        public void close(Status status, Metadata trailers) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public MethodDescriptor<String, String> getMethodDescriptor() {
            // This is the only source of the method name on the server side, so the "Checkout"
            // attachment asserted below must come from this descriptor.
            return CHECKOUT;
        }
    }

    /**
     * build() needs both marshallers. No message is decoded in these tests, so parse just returns
     * an empty string.
     */
    private static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<String>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes());
        }

        @Override
        public String parse(InputStream stream) {
            return "";
        }
    };

    /**
     * A unary descriptor whose full name "shop.Cart/Checkout" gives the "Checkout" method
     * attachment asserted in both tests.
     */
    private static final MethodDescriptor<String, String> CHECKOUT = MethodDescriptor.<String, String>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("shop.Cart/Checkout")
            .setRequestMarshaller(TEXT).setResponseMarshaller(TEXT).build();

    @Test
    void serverCallContinuesTheCallersPathAndEndsWithTheCloseStatusCause() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        ServerSideCall call = new ServerSideCall();
        Metadata metadata = new Metadata();
        // The same ASCII key the client test reads back, so the value arrives as the caller's tag
        // text "FW4;caller".
        metadata.put(Metadata.Key.of("x-dynatrace", Metadata.ASCII_STRING_MARSHALLER), "FW4;caller");
        int m = HostCalls.mark();

        // Hooks run in server-call order: start with the metadata, invoke, then close. The flags
        // from the invoke are handed to close.
        GRPCIntrospectionWrapper.ServerStartCall(-1L, tag, call, metadata);
        long sensors = GRPCIntrospectionWrapper.ServerInvokeEnter(-1L, tag, 131, call);
        // The status cause supplies the registered IllegalStateException class name and the
        // methodException call.
        GRPCIntrospectionWrapper.ServerCallClose(sensors, tag, call, Status.UNAVAILABLE.withCause(new IllegalStateException("stock down")));

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startArtificialPath", "FW4;caller");
        assertCall(calls, "CorrelationNative.startLocalPath");
        assertCall(calls, "CorrelationNative.setStringAttachmentField", "Checkout");
        assertCall(calls, "CorrelationNative.registerCachedString", "java.lang.IllegalStateException");
        assertCall(calls, "CorrelationNative.methodException");
    }

    @Test
    void clientCallRunsOnAnArtificialPathAndSendsTheTagInTheMetadata() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Only authority() is expected to be used; newCall throws, so any attempt to open a real
        // call fails the test.
        Channel channel = new Channel() {
            @Override
            public <Q, R> ClientCall<Q, R> newCall(MethodDescriptor<Q, R> method, CallOptions options) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String authority() {
                return "127.0.0.1:50051";
            }
        };
        MethodDescriptor<String, String> method = CHECKOUT;
        Call call = new Call();
        Listener listener = new Listener();
        Metadata metadata = new Metadata();
        int m = HostCalls.mark();

        // The channel and method given here supply the authority and method attachment fields
        // asserted below.
        GRPCIntrospectionWrapper.ClientCallNew(-1L, tag, 81, channel, call, method);
        long sensors = GRPCIntrospectionWrapper.ClientCallStartEnter(-1L, tag, 82, call, listener, metadata);
        GRPCIntrospectionWrapper.ClientCallStartExitOrException(sensors, tag, 82);
        // Called with the listener given to start; the endPath assertion shows that this hook
        // closes the call's path.
        GRPCIntrospectionWrapper.ClientReceivesHeaderOrClose(-1L, tag, listener);

        List<String> calls = HostCalls.since(m);
        // newLink pulls the link created during start out of the calls; the metadata must hold
        // exactly that text.
        assertEquals(newLink(calls), metadata.get(Metadata.Key.of("x-dynatrace", Metadata.ASCII_STRING_MARSHALLER)));
        assertCall(calls, "CorrelationNative.startArtificialPath");
        assertCall(calls, "CorrelationNative.setStringAttachmentField", "Checkout");
        assertCall(calls, "CorrelationNative.setStringAttachmentField", "127.0.0.1:50051");
        assertCall(calls, "CorrelationNative.endPath");
    }
}
