package com.dynatrace.agent.testhost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: reads the record file of the stand-in for the native host (stubs/native-agent), one
 * line a call, "<NativeClassSimpleName>.<method>(<arg>, ...)" and " -> <result>" for a result. The
 * file is named by the system property host.record, set beside -agentpath:...=record=FILE.
 */
public final class HostCalls {

    private HostCalls() {
    }

    /** Number of lines recorded so far. */
    public static int mark() {
        return lines().size();
    }

    /** Lines recorded after {@link #mark()} returned the given value. */
    public static List<String> since(int mark) {
        List<String> all = lines();
        // The result is a copy, independent of later reads. A mark at or past the end gives an
        // empty list instead of an exception from subList.
        return mark >= all.size() ? Collections.<String>emptyList() : new ArrayList<String>(all.subList(mark, all.size()));
    }

    private static List<String> lines() {
        // The file is read again on every call, so lines the host wrote since the last call are
        // included.
        String file = System.getProperty("host.record");
        if (file == null) {
            throw new IllegalStateException("host.record is not set: run under -agentpath:<stand-in>=record=FILE -Dhost.record=FILE");
        }
        Path path = Paths.get(file);
        try {
            // A missing file counts as no calls yet, so mark() before the host's first write
            // returns 0.
            return Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new IllegalStateException("can't read " + file, e);
        }
    }
}
