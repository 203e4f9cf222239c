/*
 * Checks the Spring Kafka listener hooks and the Camel Kafka consumer hooks by the host calls they
 * record. A record carries its link as UTF-8 bytes in the header X-dynaTrace, so startPath is
 * matched against the byte values. In the Spring test the listener's path ends before the adapter
 * sends the reply. The reply send must then start a local path below a local link created for the
 * receive entry point sensor. In the Camel test, an exception passed to the after-process hook
 * must close the node with a method exception.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

/** The Spring Kafka listener and Camel Kafka consumer hooks. */
class KafkaListenerTest {

    private static ConsumerRecord<String, String> record(String topic, String link) {
        // Partition 1 and offset 5, which the test expects to see reported as "1;5".
        ConsumerRecord<String, String> record = new ConsumerRecord<>(topic, 1, 5L, "k", "payload");
        record.headers().add("X-dynaTrace", link.getBytes(StandardCharsets.UTF_8));
        return record;
    }

    @Test
    void springListenerStartsAPathBelowTheRecordsLinkAndItsSendToReplyContinuesIt() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        ProducerRecord<String, String> reply = new ProducerRecord<>("replies", "k", "v");
        int m = HostCalls.mark();

        SpringKafkaIntrospectionWrapper.OnMessageEnter(-1L, tag, 121, record("requests", "link-12"));
        // The sensors from the annotated-method enter drive the generic method enter and exit,
        // which bracket the entry-point attachment and the send-to exit.
        long sensors = SpringKafkaIntrospectionWrapper.AnnotatedMethodEnter(-1L, tag, 122);
        DefaultIntrospection.MethodEnter(sensors, tag, -1L, 122, 4711L, 0, -1);
        SpringKafkaIntrospectionWrapper.AnnotatedMethodEntryPointCreateAttachment(-1L, tag, 122);
        SpringKafkaIntrospectionWrapper.AnnotatedMethodExitSendTo(tag, 122);
        DefaultIntrospection.MethodExit(sensors, tag, -1L, 122);
        // the adapter sends the listener's result after the listener's path has ended
        int sent = HostCalls.mark();
        KafkaIntrospectionWrapper.SendEnter(-1L, tag, 123, new Object(), reply);
        KafkaIntrospectionWrapper.SendExit(tag, 123);
        SpringKafkaIntrospectionWrapper.OnMessageExit(tag, 121);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "[108, 105, 110, 107, 45, 49, 50]"); // the uplink "link-12"
        assertCall(calls, "CorrelationNative.registerCachedString", ", requests, ");
        assertCall(calls, "CorrelationNative.registerCachedString", ", 1;5, ");
        // the reply's local link is created for the receive entry point sensor, one local path allowed
        String local = assertCall(calls, "CorrelationNative.createLocalLink", ", " + KafkaReceiveEntrypointSensor.get().getSensorId() + ", false, 1)");
        List<String> send = HostCalls.since(sent);
        assertCall(send, "CorrelationNative.startLocalPath", ", " + local.substring(local.lastIndexOf("-> ") + 3) + ", ");
        // The reply's own topic is reported by the send, not the request topic.
        assertCall(send, "CorrelationNative.registerCachedString", ", replies, ");
    }

    @Test
    void camelConsumerProcessesTheRecordAsAnEntryPointNodeBelowItsLink() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();

        Object context = KafkaIntrospectionWrapper.CamelKafkaConsumerBeforeProcess(-1L, tag, record("events", "link-13"));
        // The context returned by before-process is passed back with the route's exception.
        KafkaIntrospectionWrapper.CamelKafkaConsumerAfterProcess(tag, context, new IllegalStateException("route failed"));

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "[108, 105, 110, 107, 45, 49, 51]"); // the uplink "link-13"
        assertCall(calls, "CorrelationNative.registerCachedString", ", events, ");
        assertCall(calls, "CorrelationNative.methodEnter");
        assertCall(calls, "CorrelationNative.methodException"); // the route's failure ends the node
        assertCall(calls, "CorrelationNative.endPath");
    }
}
