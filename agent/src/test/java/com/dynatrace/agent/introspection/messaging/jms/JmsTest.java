/*
 * Checks the generic JMS hooks with ActiveMQ messages by the host calls they record. A send writes
 * its new link into the string property dtdTraceTagInfo and reports the destination and vendor.
 * onMessage starts a path below the link it reads from that property. A receive outside a path
 * hands its link, through a local link, to the next receive entry point. Each test runs on a
 * freshly cleared trace-tag storage and asserts only on calls since its mark.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class JmsTest {

    @Test
    void sendWritesTheLinkIntoTheMessageAndTheDestinationIntoTheAttachment() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText("order 42");
        Object producer = new Object();
        int m = HostCalls.mark();

        // Enter, link insertion and common exit share serial 31, and the sensors from the enter
        // are passed on to both later hooks.
        long sensors = JMSIntrospectionWrapper.SendDestinationMessageEnter(-1L, tag, 31, producer, message, new ActiveMQQueue("orders"));
        JMSIntrospectionWrapper.SendMessageInsertLink(sensors, tag, 31, message);
        JMSIntrospectionWrapper.SendCommonExit(sensors, tag, 31, message);

        List<String> calls = HostCalls.since(m);
        assertEquals(newLink(calls), message.getStringProperty("dtdTraceTagInfo"));
        assertCall(calls, "CorrelationNative.registerCachedString", "orders");
        assertCall(calls, "CorrelationNative.registerCachedString", "ActiveMQ");
        // The length 8 is the byte count of "order 42".
        assertCall(calls, "CorrelationNative.setLongAttachmentField", ", 2, 8)"); // message size
    }

    @Test
    void sendWithoutDestinationLeavesTheNextSendItsLink() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        // The first send has no destination, and its calls happen before the mark.
        long sensors = JMSIntrospectionWrapper.SendDestinationMessageEnter(-1L, tag, 35, new Object(), message, null);
        JMSIntrospectionWrapper.SendMessageInsertLink(sensors, tag, 35, message);
        JMSIntrospectionWrapper.SendCommonExit(sensors, tag, 35, message);
        int m = HostCalls.mark();

        sensors = JMSIntrospectionWrapper.SendDestinationMessageEnter(-1L, tag, 36, new Object(), message, new ActiveMQQueue("orders"));
        JMSIntrospectionWrapper.SendMessageInsertLink(sensors, tag, 36, message);
        JMSIntrospectionWrapper.SendCommonExit(sensors, tag, 36, message);

        // The same message is reused, so its property must hold the link that the second send
        // created after the mark.
        assertEquals(newLink(HostCalls.since(m)), message.getStringProperty("dtdTraceTagInfo"));
    }

    @Test
    void onMessageStartsAPathBelowTheSendersLink() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText("order 43");
        message.setJMSDestination(new ActiveMQQueue("invoices"));
        message.setStringProperty("dtdTraceTagInfo", "link-7");
        int m = HostCalls.mark();

        long sensors = JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 32, new Object(), message);
        // The exit takes the sensors the enter returned.
        JMSIntrospectionWrapper.OnMessageExit(sensors, tag, 32);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "link-7");
        assertCall(calls, "CorrelationNative.registerCachedString", "invoices");
    }

    /** Stands for the listener container's polling task; only its class name counts. */
    private static final class TransactionalRunner implements Runnable {
        public void run() {
        }
    }

    @Test
    void receiveOutsideAPathHandsItsLinkToTheNextReceiveEntryPoint() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText("order 44");
        message.setJMSDestination(new ActiveMQQueue("shipments"));
        message.setStringProperty("dtdTraceTagInfo", "link-8");
        Object consumer = new Object();
        int m = HostCalls.mark();

        JMSIntrospectionWrapper.ReceiveEnter(-1L, tag, 33, consumer);
        // The receive runs outside any path, so its link is kept for the entry point rather than
        // used here.
        JMSIntrospectionWrapper.ReceiveExit(tag, 33, 4711L, consumer, message);
        // The runner is checked first, and the result is passed to the entry point's enter hook.
        boolean introspect = JmsReceiveEntrypointIntrospectionWrapper.shouldIntrospect(new TransactionalRunner());
        JmsReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointEnter(-1L, tag, 34, introspect);
        JmsReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointExit(tag, 34);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "link-8");
        assertCall(calls, "CorrelationNative.registerCachedString", "shipments");
        String localLink = assertCall(calls, "CorrelationNative.createLocalLink");
        // The handle is the text after the last "-> " of the createLocalLink line.
        String handle = localLink.substring(localLink.lastIndexOf("-> ") + 3);
        // the entry point's path starts below the local link the receive created
        assertCall(calls, "CorrelationNative.startLocalPath", ", " + handle + ", ");
    }
}
