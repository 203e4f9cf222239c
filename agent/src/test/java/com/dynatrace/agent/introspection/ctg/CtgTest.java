/*
 * Checks CICS Transaction Gateway correlation across one client request. The client learns from
 * the gateway's JVM string whether the gateway is instrumented, and writes a trace tag ahead of
 * the request bytes only in that case. The gateway then reads the tag back and starts its path
 * from it. One in-memory stream is shared by both sides, so the order is fixed: mode check,
 * capture, tag write, request bytes, then tag read and path start. TraceTagStorage is cleared
 * between the client and gateway halves, so each side works on a fresh tag.
 */
package com.dynatrace.agent.introspection.ctg;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.ibm.ctg.client.ECIRequest;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CtgTest {

    @Test
    void clientWritesTheLinkOnlyToAnInstrumentedGatewayWhichStartsThePathBelowIt() throws Exception {
        // the gateway announces its agent in the server JVM string it returns to clients
        TraceTagStorage.clear();
        // The server wrapper appends its instrumented flag to the plain JVM string.
        // checkForInstrumentedServer reads that flag back and gives the mode used for the socket
        // write below.
        String serverJvm = CtgServerIntrospectionWrapper.appendInstrumentedFlag(-1L, TraceTagStorage.getOrCreateTraceTag(), "IBM J9 VM");
        int mode = CtgClientIntrospectionWrapper.checkForInstrumentedServer(1, serverJvm);
        ECIRequest request = new ECIRequest(1, "CICSA", "ALICE", "PAYPROG", "PAY1", new byte[120], "tcp://127.0.0.1:2006");

        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Entering a JMS message handler puts the client thread inside a received message's path
        // before the CTG request is captured.
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 151, new Object(), new ActiveMQTextMessage());
        int m = HostCalls.mark();
        long sensors = CtgClientIntrospectionWrapper.captureRequestAttachmentData(-1L, tag, 152, request, false);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        CtgClientIntrospectionWrapper.writeTagToSocket(sensors, tag, 152, wire, mode);
        ByteArrayOutputStream toUninstrumented = new ByteArrayOutputStream();
        // The same tag is written again, with a mode computed from a JVM string that lacks the
        // flag. The assertion below expects nothing to reach that stream.
        CtgClientIntrospectionWrapper.writeTagToSocket(sensors, tag, 152, toUninstrumented, CtgClientIntrospectionWrapper.checkForInstrumentedServer(1, "IBM J9 VM"));
        List<String> client = HostCalls.since(m);
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 151);

        assertCall(client, "CorrelationNative.registerCachedString", "PAYPROG");
        assertCall(client, "CorrelationNative.registerCachedString", "tcp://127.0.0.1:2006");
        assertEquals(0, toUninstrumented.size());
        // Plain request bytes follow the tag on the wire, so the gateway-side read must consume
        // exactly the tag and leave these bytes for the request reader.
        byte[] request0 = "ECI-REQUEST".getBytes();
        wire.write(request0);

        // A fresh tag models the gateway's thread, which shares nothing with the client but the
        // bytes in the stream.
        TraceTagStorage.clear();
        TraceTag server = TraceTagStorage.getOrCreateTraceTag();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        m = HostCalls.mark();
        Object link = CtgServerIntrospectionWrapper.readTagFromStream(in);
        CtgServerIntrospectionWrapper.startPath(-1L, server, 153, link, request);
        List<String> calls = HostCalls.since(m);

        // The logged addLinkAndGetBlob call ends with "-> " and the returned bytes. Comparing that
        // suffix with Arrays.toString of the read link shows the gateway got the exact blob the
        // client produced.
        String blob = assertCall(client, "CorrelationNative.addLinkAndGetBlob");
        assertEquals(blob.substring(blob.lastIndexOf("-> ") + 3), Arrays.toString((byte[]) link));
        assertCall(calls, "CorrelationNative.startPath", Arrays.toString((byte[]) link));
        byte[] rest = new byte[request0.length];
        in.readFully(rest);
        assertArrayEquals(request0, rest); // the gateway reads its request right after the tag
    }
}
