/*
 * Drives the Kafka wrappers' static hooks by hand, in the order an instrumented client would call
 * them, and checks the host calls they cause. Each test clears the thread's tag storage, takes a
 * fresh tag and marks the host call log. It then runs matching enter and exit hooks and asserts
 * only on the calls recorded since the mark. The first test nests a producer send inside a
 * consumer record's receive entry point. The second feeds a record to a stream task and processes
 * it through a processor node whose context comes from a reflective proxy.
 */
package com.dynatrace.agent.introspection.messaging.kafka;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.streams.processor.internals.InternalProcessorContext;
import org.apache.kafka.streams.processor.internals.ProcessorNode;
import org.apache.kafka.streams.processor.internals.StampedRecord;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class KafkaTest {

    @Test
    void receivedRecordStartsAPathWhoseSendsCarryANewLink() {
        // Clears the thread's stored tag so the tag taken next starts without state from another
        // test on this thread.
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Topic "orders", partition 3, offset 42. Later asserts expect partition and offset joined
        // as "3;42".
        ConsumerRecord<String, String> in = new ConsumerRecord<>("orders", 3, 42L, "k", "payload");
        in.headers().add("X-dynaTrace", "link-7".getBytes(StandardCharsets.UTF_8));
        ProducerRecord<String, String> out = new ProducerRecord<>("invoices", "k", "v");
        // Calls made while building the records come before this mark and are not part of the
        // asserted list.
        int m = HostCalls.mark();

        // The mask returned here goes to the attachment hook, and serial 41 pairs this enter with
        // the exit at the end.
        long sensors = KafkaReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointEnter(-1L, tag, 41, in);
        KafkaReceiveEntrypointIntrospectionWrapper.OnReceiveEntryPointCreateAttachment(sensors, tag, 41, in);
        // The send is nested inside the receive and uses its own serial 42 and mask. Its exit runs
        // before the receive's exit, closing the hooks in reverse order of entry.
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

    @Test
    void streamProcessorStartsAPathBelowTheRecordsLinkAndReportsItsTopic() throws Exception {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        ConsumerRecord<String, String> in = new ConsumerRecord<>("clicks", 2, 9L, "k", "v");
        in.headers().add("X-dynaTrace", "link-5".getBytes(StandardCharsets.UTF_8));
        // The node is built directly and never initialised by a stream task, so it has no context
        // until the reflective assignment below.
        ProcessorNode<String, String, String, String> node = new ProcessorNode<>("enrich");
        // the context the stream task hands the node at init: here only what the processed record tells
        Field context = ProcessorNode.class.getDeclaredField("internalProcessorContext");
        // The field is not reachable from the test, so access is opened before it is set.
        context.setAccessible(true);
        // The proxy returns "clicks", 2 and 9L for topic, partition and offset, and null for every
        // other method. These match the record given to the task, so the asserts read the same
        // values through either source.
        context.set(node, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {InternalProcessorContext.class},
                (proxy, method, args) -> method.getName().equals("topic") ? "clicks"
                        : method.getName().equals("partition") ? (Object) 2 : method.getName().equals("offset") ? (Object) 9L : null));
        int m = HostCalls.mark();

        // StampedRecord wraps the record with timestamp 0. The task's enter takes no serial; only
        // the node hooks are paired by serial 43.
        KafkaIntrospectionWrapper.StreamTaskProcessCustomEnter(-1L, tag, new StampedRecord(in, 0L));
        long sensors = KafkaIntrospectionWrapper.ProcessorNodeProcessEnter(-1L, tag, 43, node);
        KafkaIntrospectionWrapper.ProcessorNodeProcessExit(tag, 43);
        // The task's exit receives the mask returned by the node's enter, not one from the task's
        // own enter.
        KafkaIntrospectionWrapper.StreamTaskProcessExitOrException(sensors, tag);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.startPath", "[108, 105, 110, 107, 45, 53]"); // the uplink "link-5"
        assertCall(calls, "CorrelationNative.registerCachedString", "clicks");
        // Partition 2 and offset 9, joined with ";" in the same way as "3;42" in the first test.
        assertCall(calls, "CorrelationNative.registerCachedString", "2;9");
    }
}
