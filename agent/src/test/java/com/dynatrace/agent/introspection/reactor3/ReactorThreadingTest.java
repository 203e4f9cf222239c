/*
 * Checks that work moved by Reactor to another thread continues the trace of the thread that
 * subscribed. The wrapper's reset-exit hook is called first, and the subscribing thread is put on
 * a started sub-path. The Mono then runs its map on the single scheduler. The test collects the
 * link ids that createLocalLink returned. It requires the local path started on the "single-"
 * thread to use one of them.
 */
package com.dynatrace.agent.introspection.reactor3;

import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.threading.ThreadingSensor;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ReactorThreadingTest {

    /**
     * Hooks.resetOnEachOperator clears Reactor's global operator hooks, so the hook added in a
     * test does not reach other tests.
     */
    @AfterEach
    void removeHook() {
        Hooks.resetOnEachOperator();
    }

    @Test
    void subscriberOnAnotherThreadContinuesThePathOfTheSubscribingThread() {
        // Called as if Hooks.resetOnEachOperator had just returned. The test relies on operator
        // tracing being active from here on.
        ReactorThreadingIntrospectionWrapper.HooksResetOnEachOperatorExit();
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // The subscribing thread must be on a started sub-path for its operators to get links.
        assertTrue(tag.startSubPath(ThreadingSensor.get(), 90));
        int m = HostCalls.mark();

        // publishOn moves map onto the single scheduler's thread. block waits on the test thread
        // for the boolean map returns.
        boolean tracedOnWorker = Mono.fromCallable(() -> "order")
                .publishOn(Schedulers.single())
                .map(value -> TraceTagStorage.getOrCreateTraceTag().isSubPathStarted())
                .block();

        List<String> calls = HostCalls.since(m);
        assertTrue(tracedOnWorker, "the map ran on a started path");
        // every operator subscribed on the traced thread gets a link; the worker continues from one of them
        List<String> links = new ArrayList<>();
        // Captures the id after "->" in each recorded createLocalLink call.
        Matcher link = Pattern.compile("CorrelationNative\\.createLocalLink\\(\\d+, .*\\) -> (\\d+)").matcher(String.join("\n", calls));
        while (link.find()) {
            links.add(link.group(1));
        }
        // Captures the second argument of the startLocalPath call made on a thread whose name
        // starts with "single-".
        Matcher start = Pattern.compile("CorrelationNative\\.startLocalPath\\(\\d+, (\\d+), .*Thread\\[single-").matcher(String.join("\n", calls));
        assertTrue(start.find(), String.join("\n", calls));
        assertTrue(links.contains(start.group(1)), links + " / " + start.group());
    }
}
