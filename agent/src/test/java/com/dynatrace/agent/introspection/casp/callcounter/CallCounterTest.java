/*
 * Looks up the real host method id of Runtime.exec and passes it to the call counter wrapper. It
 * then checks that the wrapper returns true and that its only effect on the host is one increment
 * by 1 for that id.
 */
package com.dynatrace.agent.introspection.casp.callcounter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.JvmNative;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.util.Collections;

/**
 * A call of a vulnerable function is counted by the host.
 */
class CallCounterTest {

    @Test
    void vulnerableCallIsCountedByTheHost() {
        long methodId = new JvmNative().lookupMethodId(Runtime.class, "exec", "(Ljava/lang/String;)Ljava/lang/Process;");
        int mark = HostCalls.mark();

        assertTrue(CallCounterIntrospectionWrapper.Count(methodId, "java.lang.Runtime", "exec"));

        // A singleton list means no other host call may happen between the mark and the end.
        assertEquals(Collections.singletonList("AgentNative.incrementVulnerableFunctionCallCount(" + methodId + ", 1) -> true"),
                HostCalls.since(mark));
    }
}
