package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class KafkaTest {

    @Test
    void receivedRecordStartsAPathWhoseSendsCarryANewLink() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        ConsumerRecord<String, String> in = new ConsumerRecord<>("orders", 3, 42L, "k", "payload");
        in.headers().add("X-dynaTrace", "link-7".getBytes(StandardCharsets.UTF_8));
        ProducerRecord<String, String> out = new ProducerRecord<>("invoices", "k", "v");
        int m = HostCalls.mark();

        long sensors = KafkaReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointEnter(-1L, tag, 41, in);
        KafkaReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointCreateAttachment(sensors, tag, 41, in);
        long sendSensors = KafkaIntrospectionWrapper.SendEnter(-1L, tag, 42, new Object(), out);
        KafkaIntrospectionWrapper.SendInsertLink(sendSensors, tag, 42, out);
        KafkaIntrospectionWrapper.SendExit(tag, 42);
        KafkaReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointExit(tag, 41);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "[108, 105, 110, 107, 45, 55]"); // the uplink "link-7"
        assertCall(calls, "CorrelationNative.registerCachedString", "orders");
        assertCall(calls, "CorrelationNative.registerCachedString", "3;42"); // vendor message id
        assertCall(calls, "CorrelationNative.registerCachedString", "invoices");
        // the header carries the link blob the host handed out
        assertCall(calls, "CorrelationNative.addLinkAndGetBlob", "-> " + Arrays.toString(out.headers().lastHeader("X-dynaTrace").value()));
    }
}
