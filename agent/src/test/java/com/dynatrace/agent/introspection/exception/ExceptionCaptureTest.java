/*
 * Checks how thrown exceptions reach the host, in three cases. An exception raised while a JMS
 * message path is open is reported with its message, class and stack. An uncaught exception on a
 * dying daemon thread is held and reported at VM exit. An exclude rule drops a matching exception,
 * but a matching error is still reported when the rule matches by class-name prefix.
 * throwInsidePath opens the path, fires the exception event and unwinds, returning only the host
 * calls the event caused. Tests that change the exception sensor config restore it in finally,
 * because the sensor is a shared singleton.
 */
package com.dynatrace.agent.introspection.exception;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.agentcore.AgentCoreIntrospectionWrapper;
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

    /** Throws inside the entry point method of a received message's path and returns what reached the host. */
    private static List<String> throwInsidePath(Throwable t, boolean isError) {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        long jms = SensorConstants.FLAG_JMS;
        long sensors = JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 71, new Object(), new ActiveMQTextMessage());
        // MethodEnter with the JMS flag opens the entry point method on the message's path. The
        // mark is taken after it, so the returned list holds only what the exception event causes.
        DefaultIntrospection.MethodEnter(sensors, tag, jms, 71, 1234L, 0L, -1);
        int m = HostCalls.mark();
        ExceptionIntrospectionWrapper.ExceptionEvent(t, 77L, t.getClass().getName(), isError);
        List<String> calls = HostCalls.since(m);
        // Unwinding the method and the message path keeps the enter and exit calls paired; these
        // calls are not part of the returned list.
        DefaultIntrospection.MethodException(sensors, tag, jms, 71, t);
        JMSIntrospectionWrapper.OnMessageExit(sensors, tag, 71);
        return calls;
    }

    private static boolean reported(List<String> calls) {
        // Matches on the call prefix alone, so any exceptionEvent call counts, whatever its
        // arguments.
        return calls.stream().anyMatch(l -> l.startsWith("CorrelationNative.exceptionEvent("));
    }

    @Test
    void exceptionOnAPathIsReportedWithMessageClassAndStack() {
        List<String> calls = throwInsidePath(new IllegalStateException("stock exhausted"), false);

        assertCall(calls, "CorrelationNative.registerCachedString", "stock exhausted");
        assertCall(calls, "CorrelationNative.registerCachedString", "java.lang.IllegalStateException");
        assertCall(calls, "CorrelationNative.exceptionEvent", ", 77)");
        assertCall(calls, "CorrelationNative.setCurrentStackAttachmentField", ", 32)"); // default depth
    }

    @Test
    void uncaughtExceptionWithoutStackFramesIsReportedAtVmExit() {
        Throwable t = new IllegalStateException("pool closed");
        t.setStackTrace(new StackTraceElement[0]);
        Thread dying = new Thread("p3-dying-worker");
        dying.setDaemon(true); // not the last thread: the exception is kept until Runtime.exit
        int m = HostCalls.mark();
        AgentCoreIntrospectionWrapper.UncaughtExceptionEnter(dying, t);
        // The VM exit hook runs before UncaughtExceptionExit, so the report must come from the
        // held exception, not from the thread ending.
        AgentCoreIntrospectionWrapper.RuntimeExitEnter();
        AgentCoreIntrospectionWrapper.UncaughtExceptionExit(dying);

        assertCall(HostCalls.since(m), "AgentNative.reportUnhandledException", "pool closed");
    }

    @Test
    void excludeRulesDropMatchingExceptionsButErrorsOnlyOnExactClassRules() {
        ExceptionSensorConfig previous = ExceptionSensor.get().getConfig();
        ExceptionSensorConfig config = new ExceptionSensorConfig();
        // One rule that matches class names by the "java.lang." prefix, so both throwables used
        // below match it.
        config.ruleLogic = new ExceptionRuleLogic(new ExceptionRule[] {
                new ExceptionRule(new CaseSensitiveStringPattern("java.lang.", MatchType.STARTS),
                        new CaseSensitiveStringPattern("", MatchType.STARTS))}, true);
        ExceptionSensor.get().setConfig(config);
        try {
            // IllegalArgumentException matches the prefix and is dropped. AssertionError matches
            // too, but it is passed as an error and still reported because the rule is a prefix
            // rule, not an exact class rule.
            assertFalse(reported(throwInsidePath(new IllegalArgumentException("bad id"), false)));
            assertTrue(reported(throwInsidePath(new AssertionError("invariant"), true)));
        } finally {
            ExceptionSensor.get().setConfig(previous);
        }
    }
}
