/*
 * Checks Spring Integration messaging across a path. A send made while a JMS onMessage path is
 * open swaps the message for a copy that carries the new link under the "X-dynaTrace" header and
 * keeps the same payload. Receiving that copy on a fresh trace tag then starts a path from the
 * link. The flags returned by each Enter call are passed to the calls that follow it.
 */
package com.dynatrace.agent.introspection.springintegration;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static com.dynatrace.agent.introspection.http.HostAsserts.newLink;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringIntegrationTest {

    @Test
    void sentMessageIsReplacedByATaggedCopyWhoseReceiverStartsAPathBelowIt() {
        // Clearing first gives a tag with no path left over from earlier tests.
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // Opens a JMS onMessage path on this thread so the send below happens inside a path.
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 131, new Object(), new ActiveMQTextMessage());
        Message<String> message = new GenericMessage<>("order 45");
        int m = HostCalls.mark();

        long flags = SpringIntegrationIntrospectionWrapper.SpringIntegrationSendEnter(-1L, tag, message);
        // The returned object, not the original message, is what the test treats as sent and later
        // receives.
        Object sent = SpringIntegrationIntrospectionWrapper.SpringIntegrationSendInsertLink(flags, tag, message);
        SpringIntegrationIntrospectionWrapper.SpringIntegrationSendExit(flags, tag, null);
        // The JMS path is closed only after the send's exit, in the reverse order of opening.
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 131);

        String link = newLink(HostCalls.since(m));
        assertEquals(link, ((Message<?>) sent).getHeaders().get("X-dynaTrace"));
        assertEquals("order 45", ((Message<?>) sent).getPayload());

        // Cleared again so the receive runs with a new tag, as on a receiving thread with no path.
        TraceTagStorage.clear();
        TraceTag receiver = TraceTagStorage.getOrCreateTraceTag();
        m = HostCalls.mark();
        long received = SpringIntegrationIntrospectionWrapper.SpringIntegrationReceiveEnter(-1L, receiver, 132, sent);
        SpringIntegrationIntrospectionWrapper.SpringIntegrationReceiveExit(received, receiver, null);
        List<String> calls = HostCalls.since(m);
        // The receiving side must start its path from the very link found in the send's host
        // calls.
        assertCall(calls, "CorrelationNative.startPath", link);
    }
}
