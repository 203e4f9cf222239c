/*
 * Sends text commands to AgentManaged.handleCommand and checks the class histograms and the xmx
 * answer. It also requests a heap dump into a temporary directory. The request only answers "OK",
 * and completion is reported later through AgentNative.reportHeapDumpFinished. Both dump checks
 * therefore poll the host's recorded calls after a HostCalls.mark. A second request for the same
 * file must be reported as a failure.
 */
package com.dynatrace.agent.util.memorydump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentManaged;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.testhost.HostCalls;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Dumps and the small host commands: class histograms, xmx, heap dump to a file.
 */
public class HostCommandsTest {

    @Test
    void commands() {
        assertTrue(AgentManaged.handleCommand("class histogram", null).contains("java.lang.String"));
        assertTrue(AgentManaged.handleCommand("class histogram live", null).contains("java.lang.String"));
        // Compared as a decimal string. If the heap maximum is undefined, MemoryUsage gives -1 and
        // the command must answer "-1".
        assertEquals(String.valueOf(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax()),
                AgentManaged.handleCommand("xmx", null));
    }

    @Test
    void heapDumpToFile() throws Exception {
        DebugFlags.debugEnableInstantJmxAccessJava = true;
        File dir = Files.createTempDirectory("p11dump").toFile();
        File file = new File(dir, "heap.hprof");
        int mark = HostCalls.mark();

        // The answer is "OK" as soon as the request is accepted. The loop then polls for up to 300
        // × 100 ms = 30 s until the finished report appears.
        assertEquals("OK", AgentManaged.requestHeapDump(dir.getPath(), "heap.hprof", true));
        List<String> calls = HostCalls.since(mark);
        for (int i = 0; i < 300 && !calls.contains("AgentNative.reportHeapDumpFinished(OK)"); i++) {
            Thread.sleep(100);
            calls = HostCalls.since(mark);
        }
        assertTrue(calls.contains("AgentNative.reportHeapDumpFinished(OK)"), calls.toString());
        assertTrue(file.length() > 0);

        // an existing file is not overwritten
        mark = HostCalls.mark();
        // The same file again with false. The wait is up to 100 × 100 ms = 10 s, and the last
        // matching report is kept.
        AgentManaged.requestHeapDump(dir.getPath(), "heap.hprof", false);
        String finished = null;
        for (int i = 0; i < 100 && finished == null; i++) {
            Thread.sleep(100);
            for (String call : HostCalls.since(mark)) {
                if (call.startsWith("AgentNative.reportHeapDumpFinished(")) {
                    finished = call;
                }
            }
        }
        // If no report arrived, finished is null and this line throws NullPointerException, which
        // fails the test.
        assertTrue(finished.startsWith("AgentNative.reportHeapDumpFinished(Failed as target file "), finished);
        // The file is deleted before the directory, because File.delete removes only an empty
        // directory.
        file.delete();
        dir.delete();
    }
}
