/*
 * Checks the IMS resource adapter hooks against minimal classes that hold the fields the agent
 * reads. Inside an open JMS onMessage path, the interaction hook must report datastore, host and
 * port. The segment hook must write a custom link's tag into a zeroed 400 byte buffer at offset
 * 100. Between the ping hooks, the same segment hook must leave a second buffer untouched.
 */
package com.dynatrace.agent.introspection.itra;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImsResourceAdapterTest {

    // the resource adapter's objects as far as the agent reads them
    private static final class IMSInteractionSpec { int imsRequestType = 1; int interactionVerb = 1; int commitMode = 0; int syncLevel = 1; }
    /**
     * Supplies the datastore name, host and port that the recorded strings and the int field must
     * match.
     */
    private static final class IMSManagedConnectionFactory { String DataStoreName = "IMSA"; String HostName = "127.0.0.1"; Integer PortNumber = 9999; }
    /**
     * The chain from IMSConnection through IMSConnectionFactory to IMSManagedConnectionFactory is
     * how those values are reached from the connection passed to the hook.
     */
    private static final class IMSConnectionFactory { Object managedConnectionFactory = new IMSManagedConnectionFactory(); }
    private static final class IMSConnection { Object connectionFactory = new IMSConnectionFactory(); }
    public static final class IMSAdapter {
        int imsRequestType = 1;

        public int getMode() {
            return 1; // send and receive
        }
    }

    @Test
    void interactionReportsTheDatastoreAndTagsTheUserDataSegmentExceptDuringAPing() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 101, new Object(), new ActiveMQTextMessage());
        // Zero-filled when allocated, so any nonzero byte afterwards was written by the hook.
        byte[] otma = new byte[400];
        int m = HostCalls.mark();

        ImsResourceAdapterIntrospectionWrapper.InteractionExecuteEnter(-1L, tag, 102, new IMSInteractionSpec(), new IMSConnection());
        ImsResourceAdapterIntrospectionWrapper.BuildUSDSegOnInsertLink(-1L, tag, 102, new IMSAdapter(), otma, 100);
        List<String> calls = HostCalls.since(m);

        assertCall(calls, "CorrelationNative.registerCachedString", ", IMSA, ");
        assertCall(calls, "CorrelationNative.registerCachedString", ", 127.0.0.1, ");
        // Port 9999 must be the last argument, with 3 before it.
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 3, 9999)");
        // the custom link's tag stands in the 8 bytes before offset 254 of the user data segment
        byte[] written = Arrays.copyOfRange(otma, 100 + 246, 100 + 254);
        assertCall(calls, "CorrelationNative.createCustomLink", Arrays.toString(written));
        // A nonzero first byte shows the hook really wrote into the buffer and did not leave it as
        // allocated.
        assertTrue(written[0] != 0);

        byte[] pinged = new byte[400];
        // Between the ping enter and exit hooks, the segment hook must not write, which the
        // comparison below checks across all 400 bytes.
        ImsResourceAdapterIntrospectionWrapper.IMSManagedConnectionCallPingEnter(-1L, tag);
        ImsResourceAdapterIntrospectionWrapper.BuildUSDSegOnInsertLink(-1L, tag, 102, new IMSAdapter(), pinged, 100);
        ImsResourceAdapterIntrospectionWrapper.IMSManagedConnectionCallPingExit(-1L, tag);
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 101);
        // Comparing Arrays.toString output prints every byte in the failure message if any byte
        // was written.
        assertEquals(Arrays.toString(new byte[400]), Arrays.toString(pinged));
    }
}
