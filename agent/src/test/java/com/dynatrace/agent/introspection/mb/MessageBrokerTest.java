/*
 * Checks that the message broker's propagate hook starts a path from the W3C trace context found
 * under Variables/Dynatrace in a message assembly's local environment. The same tag is used twice:
 * first with only a traceparent, which must start no path, then with a tracestate as well, which
 * must start one.
 */
package com.dynatrace.agent.introspection.mb;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.testhost.HostCalls;
import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import org.junit.jupiter.api.Test;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageBrokerTest {

    /**
     * A W3C traceparent: version 00, a 32-hex trace id, a 16-hex parent id and flags 01.
     */
    private static final String PARENT = "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01";

    /**
     * Builds Root, then Variables, then Dynatrace, with a traceparent child and a tracestate
     * child; the tracestate is left out when it is null.
     */
    private static MbMessageAssembly assembly(String traceparent, String tracestate) {
        MbMessage environment = new MbMessage();
        MbElement dynatrace = environment.getRootElement().createElementAsLastChild(0, "Variables", null)
                .createElementAsLastChild(0, "Dynatrace", null);
        dynatrace.createElementAsLastChild(0, "traceparent", traceparent);
        if (tracestate != null) {
            dynatrace.createElementAsLastChild(0, "tracestate", tracestate);
        }
        return new MbMessageAssembly(environment);
    }

    @Test
    void propagatedMessageStartsAPathFromTheTraceContextInTheLocalEnvironment() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        int m = HostCalls.mark();
        // a traceparent without its tracestate is not enough
        MbIntrospectionWrapper.PropagateMessage(-1L, tag, 171, assembly(PARENT, null));
        // Neither call starts a path.
        assertTrue(HostCalls.since(m).stream().noneMatch(l -> l.startsWith("CorrelationNative.startPath")));

        MbIntrospectionWrapper.PropagateMessage(-1L, tag, 172, assembly(PARENT, "1a2b@dt=fw4;0"));
        // The mark is not moved, so the list also holds the first call's host calls; one startPath
        // must carry both the traceparent and the tracestate.
        assertCall(HostCalls.since(m), "CorrelationNative.startPath", PARENT, "1a2b@dt=fw4;0");
    }
}
