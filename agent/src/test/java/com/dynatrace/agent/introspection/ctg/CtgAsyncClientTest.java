/*
 * Follows an asynchronous CTG request sent while a JMS message is handled, then its result
 * callback on another thread. First the server flag appended to a VM name is turned into the mode
 * that decides how the client writes its tag. Then the link is inserted and written to a byte
 * stream standing in for the socket, inside the message path. The callback thread calls the result
 * hook twice. The test checks that the link read back from the wire equals the host's blob, and
 * that the reply continues on a local path below the sender's local link. It also checks that the
 * second result call is not traced.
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
import static org.junit.jupiter.api.Assertions.assertEquals;

class CtgAsyncClientTest {

    @Test
    void asyncRequestSendsItsLinkAndTheResultCallbackContinuesTheCall() throws Exception {
        TraceTagStorage.clear();
        // The mode comes from the server side's flag added to the VM name; the client uses it to
        // choose how to write the tag.
        int mode = CtgClientIntrospectionWrapper.checkForInstrumentedServer(1,
                CtgServerIntrospectionWrapper.appendInstrumentedFlag(-1L, TraceTagStorage.getOrCreateTraceTag(), "IBM J9 VM"));
        ECIRequest request = new ECIRequest(2, "CICSB", "BOB", "ACCTPROG", "ACC1", new byte[80], "tcp://127.0.0.1:2006");

        // Clearing again drops the tag used for the flag, so the message path below starts fresh.
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // The message entry gives the thread a path, so the CTG call has a parent to link from.
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 111, new Object(), new ActiveMQTextMessage());
        int m = HostCalls.mark();
        CtgAsyncClientIntrospectionWrapper.FlowInsertLink(-1L, tag, 112, request);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        CtgAsyncClientIntrospectionWrapper.writeTagToSocket(-1L, tag, 112, wire, mode, request);
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 111);

        long[] sensors = new long[2];
        // The results come in on a separate thread with its own tag, as a driver callback would.
        Thread callback = new Thread(() -> {
            TraceTag results = TraceTagStorage.getOrCreateTraceTag();
            sensors[0] = CtgAsyncClientIntrospectionWrapper.CallbackableSetResultsEnter(-1L, results, 113, request);
            sensors[1] = CtgAsyncClientIntrospectionWrapper.CallbackableSetResultsEnter(-1L, results, 113, request);
        });
        callback.start();
        callback.join();
        List<String> calls = HostCalls.since(m);

        assertCall(calls, "CorrelationNative.registerCachedString", ", ACCTPROG, ");
        String blob = assertCall(calls, "CorrelationNative.addLinkAndGetBlob");
        Object link = CtgServerIntrospectionWrapper.readTagFromStream(new DataInputStream(new ByteArrayInputStream(wire.toByteArray())));
        // The bytes read back from the wire must equal the blob the host returned, which is the
        // text after "-> ".
        assertEquals(blob.substring(blob.lastIndexOf("-> ") + 3), Arrays.toString((byte[]) link));
        // the call runs on its own path below a local link of the sender; the callback reports the reply there
        // and continues below the same link
        String local = assertCall(calls, "CorrelationNative.createLocalLink");
        String handle = local.substring(local.lastIndexOf("-> ") + 3);
        assertCall(calls, "CorrelationNative.startArtificialLocalPath", ", " + handle + ", ");
        assertCall(calls, "CorrelationNative.getAttachment", ", 89, ");
        assertCall(calls, "CorrelationNative.startLocalPath", ", " + handle + ", ");
        // The first results call gets the full -1L flags, so it is traced.
        assertEquals(-1L, sensors[0]);
        // the results are handled once
        assertEquals(0L, sensors[1] & CtgSensor.get().getSensorFlag());
    }
}
