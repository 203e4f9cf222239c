package com.dynatrace.agent.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.agent.AgentManaged;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host's getObjectLayouts call. ObjectLayouts needs Unsafe.getUnsafe(), which only the boot class
 * loader's classes get, so a child JVM runs under the host stand-in with the agent classes on the boot
 * class path (jar=) and layouts=, as the real host loads and asks them.
 */
public class ObjectLayoutsHostCallTest {

    @Test
    void layoutsOfJdkClassesReachHost(@TempDir Path tmp) throws Exception {
        // If several arguments match, the last matching -agentpath wins.
        String agentArg = null;
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (a.startsWith("-agentpath:") && a.contains("libhoststandin")) agentArg = a;
        }
        assertNotNull(agentArg, "test JVM not started under the host stand-in");
        // the stand-in and its config/sensors/uem options as surefire gives them; own record file
        StringBuilder opts = new StringBuilder(agentArg.substring(0, agentArg.indexOf('=') + 1));
        for (String o : agentArg.substring(agentArg.indexOf('=') + 1).split(",")) {
            if (!o.startsWith("record=")) opts.append(o).append(',');
        }
        Path record = tmp.resolve("host-calls.log");
        String classes = new File(AgentManaged.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        opts.append("record=").append(record).append(",jar=").append(classes).append(",layouts=java.lang.String;int[]");

        // With -version the child exits right after startup, once the host has loaded the agent
        // and asked for the layouts. The child's output goes to out.txt and is shown only if the
        // check fails.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), opts.toString(), "-version")
                .redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile()).start();
        // A timeout does not fail the test by itself. The check on the record file decides.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }

        List<String> layouts = new ArrayList<String>();
        for (String line : Files.readAllLines(record, StandardCharsets.UTF_8)) {
            if (line.startsWith("AgentManaged.getObjectLayouts(java.lang.String,int[], ")) layouts.add(line);
        }
        // There must be exactly one call for "java.lang.String;int[]", recorded with the classes
        // joined by commas. The result keeps its newlines escaped, so "\\\\n" in the pattern
        // matches a backslash and an n. String lists Object as its superclass and a byte[] value
        // field with an offset. Object has no fields. An int[] ends in 4, the size of an int.
        assertTrue(layouts.size() == 1
                && layouts.get(0).matches(".* -> java\\.lang\\.String,java\\.lang\\.Object=(\\S+ \\w+ \\d+,)*byte\\[\\] value \\d+,.*"
                        + "\\\\njava\\.lang\\.Object,=\\\\nint\\[\\]=\\d+,4\\\\n"),
                layouts + "\n" + new String(Files.readAllBytes(tmp.resolve("out.txt")), StandardCharsets.UTF_8));
    }
}
