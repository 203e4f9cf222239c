package com.dynatrace.agent.introspection.exception;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.introspection.exception.rules.ExceptionRule;
import com.dynatrace.agent.introspection.exception.rules.ExceptionRuleLogic;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.dynatrace.agent.util.stringpattern.CaseSensitiveStringPattern;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExceptionCaptureTest {

    /** Runs the event inside a received message's path (an entry point) and returns what reached the host. */
    private static List<String> throwInsidePath(Throwable t, boolean isError) {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        long sensors = JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 71, new Object(), new ActiveMQTextMessage());
        int m = HostCalls.mark();
        ExceptionIntrospectionWrapper.ExceptionEvent(t, 77L, t.getClass().getName(), isError);
        List<String> calls = HostCalls.since(m);
        JMSIntrospectionWrapper.OnMessageExit(sensors, tag, 71);
        return calls;
    }

    private static boolean reported(List<String> calls) {
        return calls.stream().anyMatch(l -> l.startsWith("CorrelationNative.addExceptionEvent("));
    }

    @Test
    void exceptionOnAPathIsReportedWithMessageClassAndStack() {
        List<String> calls = throwInsidePath(new IllegalStateException("stock exhausted"), false);

        assertCall(calls, "CorrelationNative.registerCachedString", "stock exhausted");
        assertCall(calls, "CorrelationNative.registerCachedString", "java.lang.IllegalStateException");
        assertCall(calls, "CorrelationNative.addExceptionEvent", ", 77)");
        assertTrue(calls.stream().anyMatch(l -> l.contains("Stack")), String.join("\n", calls));
    }

    @Test
    void excludeRulesDropMatchingExceptionsButErrorsOnlyOnExactClassRules() {
        ExceptionSensorConfig previous = ExceptionSensor.get().getConfig();
        ExceptionSensorConfig config = new ExceptionSensorConfig();
        config.ruleLogic = new ExceptionRuleLogic(new ExceptionRule[] {
                new ExceptionRule(new CaseSensitiveStringPattern("java.lang.", MatchType.STARTS),
                        new CaseSensitiveStringPattern("", MatchType.STARTS))}, true);
        ExceptionSensor.get().setConfig(config);
        try {
            assertFalse(reported(throwInsidePath(new IllegalArgumentException("bad id"), false)));
            assertTrue(reported(throwInsidePath(new AssertionError("invariant"), true)));
        } finally {
            ExceptionSensor.get().setConfig(previous);
        }
    }
}
