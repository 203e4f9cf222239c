/*
 * Tests the host's calls into AgentManaged, reading what the host recorded at VM start through
 * HostCalls and making the later calls directly. Startup is checked by finding the
 * finishAgentInitialization record and asserting on the agent and servlet sensor state it
 * produced. Command handling and sensor-configuration updates are checked against that state.
 * Agent state is static and shared by all tests, so any test that changes it restores it in a
 * finally block.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The host's calls into AgentManaged, made by the host stand-in (stubs/native-agent) at VM start
 * (startAgentInitialization, finishAgentInitialization with the sample sensor configuration) and
 * by these tests (handleCommand, updateSensorConfiguration) as the host makes them later.
 */
class AgentManagedHostTest {

    /**
     * Sensor key that looks up the servlet sensor's configuration and names that sensor in the
     * update JSON.
     */
    private static final String SERVLET_KEY = "com.compuware.apm.knowledgesensor.java.servlet";
    /**
     * Prefix of the recorded line; the call's arguments follow it, separated by ", ".
     */
    private static final String FINISH = "AgentManaged.finishAgentInitialization(";

    /** The sensor configuration file the host handed over at start, read back from its record. */
    private static String startSensorsFile() {
        // since(0) returns every recorded host call, so this finds the first
        // finishAgentInitialization record.
        for (String line : HostCalls.since(0)) {
            if (line.startsWith(FINISH)) {
                // Index 4 is the fifth ", "-separated argument, the sensor configuration file
                // path.
                return line.substring(FINISH.length()).split(", ")[4];
            }
        }
        // fail throws, so this return is never reached; its generic return type only lets the
        // method compile.
        return fail("the host did not call finishAgentInitialization");
    }

    private static boolean capturesHeader(String name) {
        // Asks the servlet sensor's current configuration, so it reflects the most recent update.
        return ServletSensor.get().getConfig().getRequestHeaderCapturingSettings().shouldCapture(name);
    }

    @Test
    void startByTheHostPutsTheHandedSensorConfigurationInForce() {
        assertTrue(HostCalls.since(0).get(0).startsWith("AgentManaged.startAgentInitialization("));
        assertTrue(startSensorsFile().endsWith("sensors.json"));
        assertTrue(Agent.isInitialized());
        assertTrue(Agent.getConfig().isCapture());
        // Revision 1 is also the revision the update test restores, so this holds whatever order
        // the tests run in.
        assertEquals(1, Agent.getConfig().getRevision());
        assertNotNull(Agent.getConfig().getSensorConfig(SERVLET_KEY));
        // the servlet sensor's rule in the sample: capture request header X-Example-Tenant
        assertTrue(capturesHeader("X-Example-Tenant"));
        // The rule names one header, so other headers stay uncaptured.
        assertFalse(capturesHeader("X-Other"));
    }

    @Test
    void configSyncPutsTheConfigFileInForceBeforeTheHostsCommands() {
        // the sample config's longMap/optionDelayJmxMetricsMaxJava=0 (and ...MinJava=0), read in the host's sync
        assertEquals(0, AgentOptions.optionDelayJmxMetricsMaxJava);
        // The host's startup command depends on the platform MBean server being ready.
        assertTrue(Agent.isPlatformMBeanServerReady());
        // so the host's command at start (standin.options: command=simplembeans) got the platform MBeans
        String answer = HostCalls.since(0).stream()
                .filter(line -> line.startsWith("AgentManaged.handleCommand(simplembeans, null) -> ")).findFirst().orElse("");
        // orElse("") turns a missing call into a failed assertion rather than an exception, and
        // passing the answer as the message shows it on failure.
        assertTrue(answer.contains("java.lang:type=Runtime"), answer);
    }

    @Test
    void providerFindsAConfiguredChildOfANodeByItsName() {
        // One-element array, because the lambda cannot assign a local variable.
        boolean[] found = new boolean[1];
        ConfigHub.registerProvider(ConfigHiveHandle.RuntimeConfig,
                (mapper, source) -> found[0] = source.getChild("longMap").hasChild("optionDelayJmxMetricsMaxJava"));
        // found is checked right after this call, so the test relies on notifyProviders running
        // the provider before it returns.
        ConfigHub.notifyProviders(ConfigHiveHandle.RuntimeConfig.getHandle());
        assertTrue(found[0]);
    }

    @Test
    void threadDumpCommandListsTheApplicationThreads() throws Exception {
        // The latch keeps the worker alive until the finally block, so it is certain to appear in
        // the dump.
        CountDownLatch release = new CountDownLatch(1);
        Thread worker = new Thread(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        }, "p3-parked-worker");
        worker.start();
        try {
            String dump = AgentManaged.handleCommand("thread dump", null);
            assertNotNull(dump);
            int app = dump.indexOf("Application threads:");
            int vm = dump.indexOf("VM threads:");
            int at = dump.indexOf("p3-parked-worker");
            // The worker's name must fall inside the application section, after its heading and
            // before the VM threads heading.
            assertTrue(app >= 0 && app < at && at < vm, dump);
            assertNull(AgentManaged.handleCommand("no such command", null));

            // Shared static state, so the finally block restores initialization for the other
            // tests.
            Agent.setUninitialized();
            try {
                assertNull(AgentManaged.handleCommand("thread dump", null));
                // The heap dump request reports the uninitialized agent as a message instead of
                // returning null.
                assertEquals("Agent not initialized", AgentManaged.requestHeapDump("/tmp", "x.hprof", false));
            } finally {
                Agent.setInitialized();
            }
        } finally {
            // Release and join so the worker does not outlive the test.
            release.countDown();
            worker.join();
        }
    }

    @Test
    void sensorConfigurationUpdateReplacesTheRules() throws Exception {
        // Kept so the finally block can put the startup rules back.
        String original = new String(Files.readAllBytes(Paths.get(startSensorsFile())), StandardCharsets.UTF_8);
        String updated = "{\"knowledgeSensorConfigurations\":{\"entries\":[{\"sensorKey\":\"" + SERVLET_KEY + "\","
                + "\"sensorProperties\":[{\"webRequestPropertyType\":\"ATTRIBUTE_PATTERN_RULE\",\"source\":\"requestHeader\",\"name\":\"X-Updated\"}]}]}}";
        try {
            // Revision 7 is set together with a single rule that captures request header
            // X-Updated.
            AgentManaged.updateSensorConfiguration(-1L, -1L, updated, 7);
            assertEquals(7, Agent.getConfig().getRevision());
            // The rule says X-Updated but the lookup uses lower case, so this assertion expects
            // header names to match regardless of case.
            assertTrue(capturesHeader("x-updated"));
            // The old rule is gone, so an update replaces the rules instead of merging them.
            assertFalse(capturesHeader("X-Example-Tenant"));

            // a later update without configuration text changes the revision but keeps the rules
            AgentManaged.updateSensorConfiguration(-1L, -1L, null, 8);
            assertEquals(8, Agent.getConfig().getRevision());
            assertTrue(capturesHeader("x-updated"));
        } finally {
            // Restores the startup file with revision 1, so the startup test passes whichever
            // order the tests run in.
            AgentManaged.updateSensorConfiguration(-1L, -1L, original, 1);
        }
        assertTrue(capturesHeader("X-Example-Tenant"));
    }
}
