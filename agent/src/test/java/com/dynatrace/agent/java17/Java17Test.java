package com.dynatrace.agent.java17;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.measures.MetricsManaged;

import org.junit.jupiter.api.Test;

/**
 * JFR metrics: Java17.init starts the profiler (its stream on a daemon thread), whose lines reach the host
 * through MetricsManaged.getMintLines.
 */
public class Java17Test {

    @Test
    void jfrMetricsReachTheMintLines() throws Exception {
        AgentOptions.optionEnableJfrMetricsJava = true;
        AgentOptions.optionJfrInternalUpdatePeriodJava = 1000;
        Java17.init();
        // the stream's thread must not keep the application's JVM alive
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // A JFR stream thread that is not a daemon would keep the application's JVM alive.
            assertTrue(!t.getName().startsWith("JFR Event Stream") || t.isDaemon(), t.getName());
        }

        String found = null;
        // Polls up to 30 times at 500 ms, about 15 s. Each System.gc gives the collector reference
        // processing to report.
        for (int i = 0; i < 30 && found == null; i++) {
            System.gc();
            Thread.sleep(500);
            for (String line : MetricsManaged.getMintLines()) {
                if (line.startsWith("jvm.jfr.reference,dt.entity.process_group_instance=PROCESS_GROUP_INSTANCE-")) {
                    found = line;
                }
            }
        }
        // The line must end with a type label made of letters and spaces, then an integer value.
        assertTrue(found != null && found.matches(".*,type=\"[A-Za-z ]+\" \\d+"), String.valueOf(found));
    }
}
