/*
 * Checks IMS Connect tagging on three input messages built with code page IBM-037 while a JMS
 * onMessage path is open. A SYNC_SEND_RECEIVE message with irmArch 2 must get an eight character
 * tag map. Its IBM-037 bytes must equal those in the single createCustomLink call. An ACK must get
 * an empty map, and a message with irmArch 1 must get none.
 */
package com.dynatrace.agent.introspection.imssoapgatewaytagging;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.ibm.ims.connect.impl.InputMessageImpl;
import com.ibm.ims.connect.impl.TmInteractionImpl;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ImsConnectTaggingTest {

    private static InputMessageImpl message(String interaction, int irmArch) {
        // The code page given here is the one the test uses to turn the tag map back into bytes
        // for comparison.
        return new InputMessageImpl(new TmInteractionImpl(interaction, "IBM-037", "IMSA", (byte) 0, (byte) 1), (byte) irmArch);
    }

    @Test
    void requestCarriesANewTagMapLinkedInTheConnectionsCodePageAcksAndOldHeadersNone() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 181, new Object(), new ActiveMQTextMessage());
        InputMessageImpl request = message("SYNC_SEND_RECEIVE", 2);
        InputMessageImpl ack = message("ACK", 2);
        InputMessageImpl oldHeader = message("SYNC_SEND_RECEIVE", 1);
        int m = HostCalls.mark();

        ImsSoapGatewayTaggingIntrospectionWrapper.ImsConnectPutTagging(-1L, tag, request);
        ImsSoapGatewayTaggingIntrospectionWrapper.ImsConnectPutTagging(-1L, tag, ack);
        ImsSoapGatewayTaggingIntrospectionWrapper.ImsConnectPutTagging(-1L, tag, oldHeader);
        // The list is read before OnMessageExit, so the host calls from leaving the path are not
        // part of it.
        List<String> calls = HostCalls.since(m);
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 181);

        assertEquals(8, request.getIrmTagMap().length());
        assertCall(calls, "CorrelationNative.createCustomLink", Arrays.toString(request.getIrmTagMap().getBytes("IBM-037")));
        // Three tagging calls but exactly one custom link, so neither the ack nor the old-header
        // message may create one.
        assertEquals(1, calls.stream().filter(l -> l.startsWith("CorrelationNative.createCustomLink")).count());
        assertEquals("", ack.getIrmTagMap());
        assertNull(oldHeader.getIrmTagMap());
    }
}
