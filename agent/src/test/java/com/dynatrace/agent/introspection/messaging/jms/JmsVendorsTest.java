/*
 * Each test builds a vendor message or a small object graph that stands for a vendor's internals.
 * It runs that vendor's hook sequence on a fresh tag between HostCalls.mark and HostCalls.since.
 * It then asserts a startPath below the message's link, the cached destination and vendor strings,
 * and attachment fields such as the server port. The helper received builds an ActiveMQ text
 * message with a queue and a link property. The helper handle cuts the local-link handle out of a
 * recorded createLocalLink line.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.ibm.websphere.sib.api.jms.JmsMsgProducer;
import com.sun.messaging.jmq.jmsclient.TextMessageImpl;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;
import weblogic.jms.client.ConsumerInternal;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The vendor-specific JMS hooks: GlassFish, WebLogic and webMethods receive, WebSphere send. */
class JmsVendorsTest {

    private static ActiveMQTextMessage received(String queue, String link) throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText("order");
        message.setJMSDestination(new ActiveMQQueue(queue));
        message.setStringProperty("dtdTraceTagInfo", link);
        return message;
    }

    /**
     * For a line ending in "-> h1" this returns "h1"; it expects the marker to be present, because
     * without it lastIndexOf gives -1 and the text from index 2 on is returned.
     */
    private static String handle(String line) {
        return line.substring(line.lastIndexOf("-> ") + 3);
    }

    @Test
    void glassFishReceiveBodyStartsAPathBelowTheCapturedMessagesLink() throws Exception {
        Constructor<TextMessageImpl> constructor = TextMessageImpl.class.getDeclaredConstructor();
        // The declared no-arg constructor is opened with setAccessible before it is called.
        constructor.setAccessible(true);
        TextMessageImpl message = constructor.newInstance();
        message.setText("invoice");
        message.setJMSCorrelationID("c-1");
        message.setJMSDestination(new com.sun.messaging.Queue("billing"));
        message.setStringProperty("dtdTraceTagInfo", "link-9");
        Object consumer = new Object();
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        GlassFishJmsIntrospectionWrapper.ReceiveBodyEnter(-1L, tag, 81, consumer);
        // The receive-body exit takes no message, so the message reaches it only through this
        // capture hook, called between enter and exit.
        GlassFishJmsIntrospectionWrapper.ReceiveBodyCaptureMessageExit(tag, message);
        GlassFishJmsIntrospectionWrapper.ReceiveBodyExit(tag, 81, 4711L, consumer);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "link-9");
        assertCall(calls, "CorrelationNative.registerCachedString", ", billing, ");
        // The length 7 is the byte count of "invoice".
        assertCall(calls, "CorrelationNative.setLongAttachmentField", ", 2, 7)"); // message size
    }

    // a WebLogic consumer as far as the agent walks it to the server address: consumer, session, connection,
    // JMS connection, dispatcher adapter, wrapper state, remote dispatcher, JVM id
    private static final class WLConsumerImpl implements ConsumerInternal { final Object parent = new WLSessionImpl(); }
    private static final class WLSessionImpl { final Object parent = new WLConnectionImpl(); }
    private static final class WLConnectionImpl { final Object physical = new JMSConnection(); }
    private static final class JMSConnection { final Object dispatcher = new DispatcherAdapter(); }
    private static final class DispatcherAdapter { final Object delegate = new DispatcherWrapperState(); }
    private static final class DispatcherWrapperState { final Object dispatcherRemote = new DispatcherProxy(); }
    private static final class DispatcherProxy { final Object hostID = new JVMID(); }
    /**
     * The port 7001 in this address is what the receive and onMessage tests expect as the int
     * attachment field.
     */
    private static final class JVMID { final Object inSockAddr = new InetSocketAddress("127.0.0.1", 7001); }

    @Test
    void webLogicReceiveBodyHandsTheInternallyReceivedMessageToItsExit() throws Exception {
        Object consumer = new WLConsumerImpl();
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        WebLogicJmsIntrospectionWrapper.ReceiveBodyEnter(-1L, tag, 82, consumer);
        // Like the GlassFish capture hook, this hands the internally received message to the exit
        // that follows.
        WebLogicJmsIntrospectionWrapper.ReceiveInternalExit(tag, received("refunds", "link-10"));
        WebLogicJmsIntrospectionWrapper.ReceiveBodyExit(tag, 82, 4711L, consumer);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "link-10");
        assertCall(calls, "CorrelationNative.registerCachedString", ", refunds, ");
        assertCall(calls, "CorrelationNative.registerCachedString", ", WebLogic, ");
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 7001)");
    }

    private static final class JMSSession { final Object connection = new JMSConnection(); }

    @Test
    void webLogicSessionHandsTheServerAddressToTheListenersAttachment() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        // Called before OnMessageEnter, so the server address is already known when the listener's
        // attachment is written.
        WebLogicJmsIntrospectionWrapper.JmsSessionOnMessage(-1L, tag, new JMSSession());
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 87, new Object(), received("returns", "link-14"));
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 87);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "link-14");
        assertCall(calls, "CorrelationNative.setIntAttachmentField", ", 7001)");
    }

    // a WebSphere producer with an in-process connection and its own destination
    private static final class JmsMsgProducerImpl implements JmsMsgProducer {
        final Object coreConnection = new SICoreConnectionImpl();
        /**
         * "payments" is the destination the send is expected to report, since the send hooks get
         * no destination argument.
         */
        final Object dest = new ActiveMQQueue("payments");
    }
    private static final class SICoreConnectionImpl { }

    @Test
    void webSphereSendReportsTheProducersDestinationAndWritesTheLinkIntoTheMessage() throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        message.setText("payment");
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Opens a path on serial 83 that stays open through both sends and is ended only after the
        // calls are collected.
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 83, new Object(), new ActiveMQTextMessage());
        // a send without a message before: it must leave the entry point to the next send
        long none = WebSphereJmsIntrospectionWrapper.MessageProducerSendInternalEnter(-1L, tag, 88, new JmsMsgProducerImpl(), null, null);
        JMSIntrospectionWrapper.SendCommonExit(none, tag, 88, null);
        int m = HostCalls.mark();

        // JMSProducerSendEnter comes before the internal send enter on the same serial 84.
        WebSphereJmsIntrospectionWrapper.JMSProducerSendEnter(-1L, tag, 84);
        WebSphereJmsIntrospectionWrapper.MessageProducerSendInternalEnter(-1L, tag, 84, new JmsMsgProducerImpl(), null, message);
        WebSphereJmsIntrospectionWrapper.MessageProducerSendInternalInsertLink(-1L, tag, message);
        JMSIntrospectionWrapper.SendCommonExit(-1L, tag, 84, message);

        List<String> calls = HostCalls.since(m);
        // Called after since(m), so the path's end is not among the asserted calls.
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 83);
        assertEquals(newLink(calls), message.getStringProperty("dtdTraceTagInfo"));
        assertCall(calls, "CorrelationNative.registerCachedString", ", payments, ");
        assertCall(calls, "CorrelationNative.registerCachedString", ", WebSphere, ");
    }

    /** A task class that the instrumentation gave the link field. */
    private static final class ConcurrentExecutionTask implements Runnable {
        /**
         * Written by the init hook on the receiving thread and read by the run hook on the worker
         * thread.
         */
        Object dynatraceLink_jms;

        public void run() {
        }
    }

    @Test
    void webMethodsTaskCarriesTheReceiveLinkToTheThreadThatRunsIt() throws Exception {
        ActiveMQTextMessage message = received("orders", "link-11");
        Object consumer = new Object();
        ConcurrentExecutionTask task = new ConcurrentExecutionTask();
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();
        JMSIntrospectionWrapper.ReceiveEnter(-1L, tag, 85, consumer);
        JMSIntrospectionWrapper.ReceiveExit(tag, 85, 4711L, consumer, message);
        WebMethodsJmsIntrospectionWrapper.WebMethodsConcurrentExecutionTaskInit(tag, task);

        long[] sensors = new long[1];
        // The run hook is called on a new thread, with the tag that thread gets from
        // TraceTagStorage.
        Thread worker = new Thread(() -> sensors[0] = WebMethodsJmsIntrospectionWrapper.WebMethodsConcurrentExecutionTaskRun(
                -1L, TraceTagStorage.getOrCreateTraceTag(), 86, task));
        worker.start();
        // join makes the worker's write to sensors visible here and ensures its host calls are
        // recorded before they are read.
        worker.join();

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startLocalPath", ", " + handle(assertCall(calls, "CorrelationNative.createLocalLink")) + ", ");
        // The run hook must hand back the sensors mask it was given.
        assertEquals(-1L, sensors[0]);
    }
}
