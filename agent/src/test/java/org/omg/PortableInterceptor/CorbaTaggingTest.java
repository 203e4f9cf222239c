/*
 * Checks that the ORB initializer's interceptors carry a trace link across a CORBA call. post_init
 * on a proxy ORBInitInfo must register two interceptors. The client one, called while a path and
 * an RMI stub call are open, must add a service context whose bytes are the blob the host returned
 * from addLinkAndGetBlob. The server one, given that context, must keep the bytes as the uplink in
 * RmiTaggingSensor state for the request and clear them on send_reply.
 */
package org.omg.PortableInterceptor;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiClientAttachmentBuilder;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiSensor;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiTaggingSensor;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;
import org.omg.IOP.ServiceContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CorbaTaggingTest {

    /** An ORB-side object answering operation() and the given service context, recording what is added. */
    @SuppressWarnings("unchecked")
    private static <T> T orbInfo(Class<T> type, List<Object> added, ServiceContext requestContext) {
        // Each proxy answers only the calls the interceptors make. All three add_* calls record
        // args[0] into the same list, and any other method throws UnsupportedOperationException,
        // so an unexpected call fails the test.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "operation": return "placeOrder";
                case "get_request_service_context": return requestContext;
                case "add_request_service_context":
                case "add_client_request_interceptor":
                case "add_server_request_interceptor": added.add(args[0]); return null;
                default: throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    @Test
    void initializerRegistersInterceptorsThatCarryTheLinkAcrossTheCall() throws Exception {
        List<Object> interceptors = new ArrayList<>();
        new RuxitOrbInitializer().post_init(orbInfo(ORBInitInfo.class, interceptors, null));
        // Exactly two are expected, server first at index 0 and client at index 1. Any other order
        // makes the casts below throw ClassCastException.
        assertEquals(2, interceptors.size());
        ClientRequestInterceptor client = (ClientRequestInterceptor) interceptors.get(1);
        ServerRequestInterceptor server = (ServerRequestInterceptor) interceptors.get(0);

        // client: a path is running and a stub call was entered
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Opens a path with all sensor bits set and then enters a stub call, so that the client
        // interceptor finds a running RMI call on the tag.
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 91, new Object(), new ActiveMQTextMessage());
        RmiSensor.getState(tag).stubEnter(new RmiClientAttachmentBuilder(tag, 92));
        List<Object> contexts = new ArrayList<>();
        int m = HostCalls.mark();
        // The service context that send_request adds lands in contexts.
        client.send_request(orbInfo(ClientRequestInfo.class, contexts, null));
        List<String> calls = HostCalls.since(m);
        // The stub call and the message are left in the reverse order they were entered.
        RmiSensor.getState(tag).stubExit();
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 91);

        ServiceContext sent = (ServiceContext) contexts.get(0);
        assertEquals(Constants.RMI_IIOP_SERVICE_CONTEXT_ID, sent.context_id);
        // The host call's recorded result must equal the context bytes in Arrays.toString form,
        // e.g. "[1, 2, 3]".
        assertCall(calls, "CorrelationNative.addLinkAndGetBlob", "-> " + Arrays.toString(sent.context_data));

        // server: another thread's tag keeps the uplink for the request and drops it with the reply
        TraceTagStorage.clear();
        TraceTag serverTag = TraceTagStorage.getOrCreateTraceTag();
        // This request hands the client's context back from get_request_service_context.
        ServerRequestInfo request = orbInfo(ServerRequestInfo.class, new ArrayList<>(), sent);
        server.receive_request_service_contexts(request);
        assertArrayEquals(sent.context_data, RmiTaggingSensor.getState(serverTag).serializedUplinkBlob);
        assertTrue(RmiTaggingSensor.getState(serverTag).rmiWireProtocolType == 3);
        server.send_reply(request);
        // After send_reply the uplink blob must be gone, so it cannot leak into later work on this
        // tag.
        assertNull(RmiTaggingSensor.getState(serverTag).serializedUplinkBlob);
    }
}
