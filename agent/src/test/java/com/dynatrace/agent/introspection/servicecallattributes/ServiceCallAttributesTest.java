/*
 * Checks that the service call attribute hooks attach captured values to the current node. A JMS
 * message entry and a method enter give the thread a node. The checked mask then drives a string
 * capture cut between brackets, an object capture of an int array and a long capture. Only the
 * calls from the captures are read back, before the method and message exits run.
 */
package com.dynatrace.agent.introspection.servicecallattributes;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;

class ServiceCallAttributesTest {

    @Test
    void capturedArgumentsAreTransformedAndAttachedToTheCurrentNode() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        long jms = SensorConstants.FLAG_JMS;
        // The JMS entry supplies the mask passed to MethodEnter with the JMS flag, which gives the
        // captures a node to attach to.
        long sensors = JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 111, new Object(), new ActiveMQTextMessage());
        DefaultIntrospection.MethodEnter(sensors, tag, jms, 111, 4321L, 0L, -1);
        int m = HostCalls.mark();

        // The mask returned here goes to every capture below.
        long scav = MethodServiceCallAttributeIntrospectionWrapper.CheckNodeLimit(-1L, tag);
        // The value "order[c-17]/2" is reported as the text between "[" and "]", that is "c-17".
        MethodServiceCallAttributeIntrospectionWrapper.CaptureString(scav, tag, "customer", "order[c-17]/2", 4, "[", "]");
        // The int array is expected as "[3, 5]", its contents rather than its identity string.
        MethodServiceCallAttributeIntrospectionWrapper.CaptureObject(scav, tag, "items", new int[] {3, 5}, null, 0, null, null);
        MethodServiceCallAttributeIntrospectionWrapper.CaptureIntegerNumber(scav, tag, "count", 2L);

        // Read before the exits, so the method and message exits are not part of what is checked.
        List<String> calls = HostCalls.since(m);
        DefaultIntrospection.MethodExit(sensors, tag, jms, 111);
        JMSIntrospectionWrapper.OnMessageExit(sensors, tag, 111);
        assertCall(calls, "CorrelationNative.registerCachedString", "customer");
        assertCall(calls, "CorrelationNative.registerCachedString", ", c-17, "); // between "[" and "]"
        assertCall(calls, "CorrelationNative.registerCachedString", ", [3, 5], ");
        // The captured count 2 is the last argument of setLongAttachmentField.
        assertCall(calls, "CorrelationNative.setLongAttachmentField", ", 3, 2)");
    }
}
