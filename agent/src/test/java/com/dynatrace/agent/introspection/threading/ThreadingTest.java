/*
 * Checks that work handed to another thread continues the submitting thread's path. It covers a
 * plain executor task whose link is stored on the task at submit, a task submitted through a pool
 * whose execute() sees the FutureTask around it, and a CompletableFuture stage wrapped by
 * TrackRunnable. Each test starts a sub-path on the test thread, runs the task on a single worker
 * thread and waits for it. It then looks in the recorded host calls for the handle returned by
 * createLocalLink and for a startLocalPath from that handle on a pool thread.
 */
package com.dynatrace.agent.introspection.threading;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.TraceTagStorage;
import com.dynatrace.agent.introspection.threading.completable.CompletableFutureIntrospectionWrapper;
import com.dynatrace.agent.testhost.HostCalls;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dynatrace.agent.introspection.http.HostAsserts.assertCall;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadingTest {

    /** A user task; the host gives every task class this field for the stored link, and its run() these calls. */
    static final class Task implements Runnable {
        /**
         * Written on the submitting side and read by run() on the worker, hence volatile.
         */
        volatile Object dynatraceLink;
        /**
         * Set on the worker and read by the test after the future completes.
         */
        volatile boolean ran;

        @Override
        public void run() {
            TraceTag worker = TraceTagStorage.getOrCreateTraceTag();
            // Read once, so all three calls get the same link value.
            Object link = dynatraceLink;
            ThreadingIntrospectionWrapper.RunTaskEnter(-1L, worker, 41, this, link);
            ran = true;
            // The two exit calls come after the task body in this order: before-default, then
            // after-default.
            ThreadingIntrospectionWrapper.RunTaskExitBeforeDefault(worker, 41, this, link);
            ThreadingIntrospectionWrapper.RunTaskExitAfterDefault(worker, 41, this, link);
        }
    }

    private static TraceTag tracedThread() {
        TraceTagStorage.clear();
        TraceTag tag = TraceTagStorage.getOrCreateTraceTag();
        // The tests need an open sub-path on this thread; the assert stops them here if it does
        // not start.
        assertTrue(tag.startSubPath(ThreadingSensor.get(), 30));
        return tag;
    }

    private static String localLinkHandle(List<String> calls) {
        // Takes the first createLocalLink call in the joined calls and returns the number after
        // "->"; for a line ending in "createLocalLink(...) -> 42" the result is "42".
        Matcher m = Pattern.compile("CorrelationNative\\.createLocalLink\\(.*\\) -> (\\d+)").matcher(String.join("\n", calls));
        assertTrue(m.find(), String.join("\n", calls));
        return m.group(1);
    }

    /** A local path was started on another thread from the given link handle. */
    private static void assertStartedFrom(List<String> calls, String handle, String thread) {
        // Pattern.quote keeps the bracket in the thread text literal; the handle is all digits and
        // goes in as it is.
        Pattern p = Pattern.compile("CorrelationNative\\.startLocalPath\\(\\d+, " + handle + ", .*" + Pattern.quote(thread));
        assertTrue(calls.stream().anyMatch(l -> p.matcher(l).find()), "no path from link " + handle + ":\n" + String.join("\n", calls));
    }

    @Test
    void executorTaskContinuesThePathOnTheWorkerThread() throws Exception {
        TraceTag tag = tracedThread();
        // the submit happens inside a traced method of the path
        assertTrue(tag.subPath.methodEnter(new LazyMethodHash(ThreadingTest.class.getName(), "submit").get(), 32, -1));
        Task task = new Task();
        int m = HostCalls.mark();

        // Enter and Exit run on the test thread before the pool exists, and by the time Exit
        // returns the link must be on the task.
        long sensors = ThreadingIntrospectionWrapper.SubmitTaskEnter(-1L, tag, 31, false, task);
        ThreadingIntrospectionWrapper.SubmitTaskExit(sensors, tag, 31, task);
        assertNotNull(task.dynatraceLink, "link stored on the task");

        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // get() waits for the task, so every host call of the worker is made before the calls
            // are read.
            pool.submit(task).get();
        } finally {
            pool.shutdown();
        }

        List<String> calls = HostCalls.since(m);
        String handle = localLinkHandle(calls);
        assertTrue(task.ran);
        assertStartedFrom(calls, handle, "Thread[pool-");
    }

    @Test
    void submittedTaskIsTaggedThroughTheFutureTaskAroundIt() throws Exception {
        TraceTag tag = tracedThread();
        assertTrue(tag.subPath.methodEnter(new LazyMethodHash(ThreadingTest.class.getName(), "submit").get(), 32, -1));
        Task task = new Task();
        int m = HostCalls.mark();

        // the host's calls in execute(), which gets the FutureTask that submit() wraps around the task
        ExecutorService pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable command) {
                // Enter before and Exit after super.execute, with the same sensors value, around
                // the command that execute() receives rather than the task itself.
                long sensors = ThreadingIntrospectionWrapper.SubmitTaskEnter(-1L, tag, 31, false, command);
                super.execute(command);
                ThreadingIntrospectionWrapper.SubmitTaskExit(sensors, tag, 31, command);
            }
        };
        try {
            pool.submit(task).get();
        } finally {
            pool.shutdown();
        }

        List<String> calls = HostCalls.since(m);
        assertStartedFrom(calls, localLinkHandle(calls), "Thread[pool-");
    }

    @Test
    void completableFutureStageRunsOnItsOwnPathFromTheLink() throws Exception {
        // A static option, set back to false in the finally block so other tests see the default.
        AgentOptions.optionEnableCompletableFutureInstrumentationJava = true;
        TraceTag tag = tracedThread();
        Task task = new Task();
        int m = HostCalls.mark();

        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            // The wrapped Runnable, not the task, goes to runAsync.
            Runnable tracked = CompletableFutureIntrospectionWrapper.TrackRunnable(-1L, tag, true, task);
            CompletableFuture.runAsync(tracked, pool).get();
        } finally {
            pool.shutdown();
            AgentOptions.optionEnableCompletableFutureInstrumentationJava = false;
        }

        List<String> calls = HostCalls.since(m);
        String handle = localLinkHandle(calls);
        assertTrue(task.ran);
        assertStartedFrom(calls, handle, "Thread[pool-");
        // Beyond the start on the worker, the stage's path must also exit its method and end.
        assertCall(calls, "CorrelationNative.methodExit");
        assertCall(calls, "CorrelationNative.endPath");
    }
}
