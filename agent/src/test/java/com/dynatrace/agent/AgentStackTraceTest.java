package com.dynatrace.agent;

import com.dynatrace.agent.util.StackTrace;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Stack traces come from the host (AgentNative.getStackTrace: max depth, then frames to skip). */
class AgentStackTraceTest {

    @Test
    void stackTraceSkipsTheAgentFramesAndKeepsTheAskedDepth() {
        // With skipping on, frame 0 is this test method. A depth of 2 gives this method and its
        // caller.
        StackTrace trace = Agent.getStackTrace(2, true);
        assertEquals(2, trace.getFrameCount());
        assertTrue(trace.toString().startsWith("StackTrace [" + AgentStackTraceTest.class.getName()
                + ".stackTraceSkipsTheAgentFramesAndKeepsTheAskedDepth:"), trace.toString());

        // without skipping, the host's own frame and Agent's come first; method ids only
        long[] frames = Agent.getStackFrames(3, false);
        assertEquals(3, frames.length);
        // These indexes follow the call chain inside Agent and AgentNative, so any extra frame
        // there shifts them.
        assertEquals(AgentNative.class.getName() + ".getStackTrace", Agent.resolveMethodId(frames[0]));
        assertEquals(Agent.class.getName() + ".getStackFrames", Agent.resolveMethodId(frames[1]));
    }
}
