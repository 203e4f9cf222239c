/*
 * Checks the RabbitMQ hooks by the host calls they record. The tests cover a publish (enter, link
 * insertion, exit), a consumer delivery, a basicGet outside a path followed by a receive entry
 * point, and a Spring AMQP listener. Each test clears the trace-tag storage, makes a new tag and
 * marks the host calls. It then calls the hooks in the order the instrumented library would and
 * asserts on the calls since the mark. The link travels between sender and receiver in the header
 * dtdTraceTagInfo.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RabbitMQTest {

    @Test
    void publishTagsACopyOfThePropertiesAndReportsTheExchange() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        byte[] body = "hello".getBytes();
        // the original properties are immutable: the hook hands the publish a copy with mutable headers
        AMQP.BasicProperties props = (AMQP.BasicProperties)
                RabbitMQIntrospectionWrapper.CreateMessagePropertiesWithMutableHeaders(MessageProperties.TEXT_PLAIN, null);
        int m = HostCalls.mark();

        // The sensors returned by the enter hook are passed to the link insertion, and the exit
        // uses the same serial 51.
        long sensors = RabbitMQIntrospectionWrapper.BasicPublishEnter(-1L, tag, 51, null, "orders-ex", "rk", props, body);
        RabbitMQIntrospectionWrapper.BasicPublishInsertLink(sensors, tag, props);
        RabbitMQIntrospectionWrapper.BasicPublishExit(tag, 51, props);

        List<String> calls = HostCalls.since(m);
        // newLink picks the link created in the recorded calls; the header in the copied
        // properties must hold exactly that value.
        assertEquals(newLink(calls), props.getHeaders().get("dtdTraceTagInfo"));
        assertEquals("text/plain", props.getContentType());
        assertCall(calls, "CorrelationNative.registerCachedString", "orders-ex");
        assertCall(calls, "CorrelationNative.registerCachedString", "RabbitMQ");
        // The length 5 is the byte count of "hello".
        assertCall(calls, "CorrelationNative.setLongAttachmentField", ", 2, 5)"); // message size
    }

    @Test
    void deliveryStartsAPathBelowTheLinkInTheHeaders() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .headers(Collections.<String, Object>singletonMap("dtdTraceTagInfo", "link-9")).messageId("m-1").build();
        int m = HostCalls.mark();

        RabbitMQIntrospectionWrapper.HandleDeliveryEnter(-1L, tag, 52, new Object(),
                new Envelope(7L, false, "", "invoices"), props, "hi".getBytes());
        RabbitMQIntrospectionWrapper.HandleDeliveryExit(tag, 52);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "link-9");
        assertCall(calls, "CorrelationNative.registerCachedString", "invoices");
        assertCall(calls, "CorrelationNative.setStringAttachmentField", ", 20, m-1)"); // vendor message id
    }

    @Test
    void basicGetOutsideAPathHandsItsLinkToTheNextReceiveEntryPoint() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .headers(Collections.<String, Object>singletonMap("dtdTraceTagInfo", "link-10")).build();
        int m = HostCalls.mark();

        // No path runs on this fresh tag, so the basicGet cannot attach to a path and must keep
        // its link for the entry point that follows.
        RabbitMQIntrospectionWrapper.BasicGetEnter(-1L, tag, 53);
        RabbitMQIntrospectionWrapper.BasicGetExit(tag, 53, 4712L, null, null, new Envelope(8L, false, "", "refunds"), "r".getBytes(), props);
        RabbitMQIntrospectionWrapper.BasicGetExitOrException(-1L, tag, 53, null, null);
        // The entry point runs on serial 54, after the basicGet on 53 has fully exited.
        AmqpReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointEnter(-1L, tag, 54);
        AmqpReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointExit(tag, 54);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "link-10");
        assertCall(calls, "CorrelationNative.registerCachedString", "refunds");
        // The createLocalLink line ends with "-> " and a handle; the entry point's startLocalPath
        // must take that same handle.
        String localLink = assertCall(calls, "CorrelationNative.createLocalLink");
        assertCall(calls, "CorrelationNative.startLocalPath", ", " + localLink.substring(localLink.lastIndexOf("-> ") + 3) + ", ");
    }

    @Test
    void springListenerStartsAPathBelowTheLinkAndReportsTheReceivedExchange() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        org.springframework.amqp.core.MessageProperties properties = new org.springframework.amqp.core.MessageProperties();
        properties.setReceivedExchange("billing-ex");
        properties.setReceivedRoutingKey("invoice.created");
        properties.setHeader("dtdTraceTagInfo", "link-11");
        org.springframework.amqp.core.Message message = new org.springframework.amqp.core.Message("{}".getBytes(), properties);
        int m = HostCalls.mark();

        // The listener enter wraps the message enter and exit, and its sensors are passed to both
        // OnMessageEnter and InvokeListenerExit.
        long sensors = SpringAmqpIntrospectionWrapper.InvokeListenerEnter(-1L, tag, null, message);
        SpringAmqpIntrospectionWrapper.OnMessageEnter(sensors, tag, 55, message);
        SpringAmqpIntrospectionWrapper.OnMessageExit(tag, 55);
        SpringAmqpIntrospectionWrapper.InvokeListenerExit(sensors, tag);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "link-11");
        assertCall(calls, "CorrelationNative.registerCachedString", "billing-ex");
        // The length 2 is the byte count of "{}".
        assertCall(calls, "CorrelationNative.setLongAttachmentField", ", 2, 2)"); // body size
    }
}
