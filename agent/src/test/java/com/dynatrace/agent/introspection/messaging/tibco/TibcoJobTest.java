/*
 * Checks that a TIBCO job added to the job pool during a traced JMS onMessage reports its failure
 * later, when the engine logs an error report for it. The JMS enter puts the thread on a path, and
 * the pool hook adds a listener to the job. Only after the message exit does the test run the
 * job's listener callbacks. The asserts expect the process name, a message built from the report,
 * a method exception and the end of the path.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.messaging.jms.JMSIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import com.tibco.pe.core.Job;
import com.tibco.pe.core.JobEvent;
import com.tibco.pe.core.JobListener;
import com.tibco.pe.core.Workflow;
import com.tibco.xml.datamodel.XiNode;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TibcoJobTest {

    /**
     * Exposes the Job's listener list. listener() fails the test unless the pool hook added
     * exactly one listener.
     */
    private static final class EngineJob extends Job {
        EngineJob(String workflow) {
            super(new Workflow(workflow));
        }

        JobListener listener() {
            assertEquals(1, listeners.size());
            return listeners.get(0);
        }
    }

    @Test
    void jobAddedOnAPathEndsAsFailedWithTheLoggedErrorReport() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        EngineJob job = new EngineJob("Orders/Process.process");
        // The mark is taken after this enter, so the JMS entry's own host calls are not asserted.
        JMSIntrospectionWrapper.OnMessageEnter(-1L, tag, 161, new Object(), new ActiveMQTextMessage());
        int m = HostCalls.mark();
        TibcoIntrospectionWrapper.JobPoolAddJobEnter(-1L, tag, new Object(), job);
        // The message exits before the job runs, so the listener's reports come after onMessage
        // has finished.
        JMSIntrospectionWrapper.OnMessageExit(-1L, tag, 161);

        // the engine runs the job's track 7, which logs an error report
        XiNode report = new XiNode("#document", null).appendChild(new XiNode("ErrorReport", null)
                .appendChild(new XiNode("Msg", "stock service timed out"))
                .appendChild(new XiNode("MsgCode", "-"))
                .appendChild(new XiNode("ProcessStack", "Orders/Process.process/Reserve")));
        // beforeExecution for track 7 comes first. errorLogged then passes 7L as its last
        // argument, the same number as the event's track.
        job.listener().beforeExecution(new JobEvent(7, "Orders/Process.process", "Start", null, null));
        job.listener().errorLogged("Job-7", "Orders/Process.process", report, 7L);

        List<String> calls = HostCalls.since(m);
        assertCall(calls, "CorrelationNative.registerCachedString", "Orders/Process.process");
        // The text joins the report's Msg and ProcessStack values. Its MsgCode "-" is not part of
        // it.
        assertCall(calls, "CorrelationNative.registerCachedString", "Error \"stock service timed out\" reported by process \"Orders/Process.process/Reserve\"");
        assertCall(calls, "CorrelationNative.methodException");
        assertCall(calls, "CorrelationNative.endPath");
    }
}
