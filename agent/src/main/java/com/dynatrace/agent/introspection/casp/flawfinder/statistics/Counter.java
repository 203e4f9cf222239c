/*
 * Counts occurrences atomically and, once a non-empty stack trace is added, keeps a CallTree built
 * from the traces passed to addStackTrace.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Maintains the number of occurrences and an optional CallTree with the origin of the method.
 */
class Counter {

    private final AtomicLong count = new AtomicLong();

    private CallTree callTree;

    void increment() {
        count.incrementAndGet();
    }

    long getCount() {
        return count.get();
    }

    boolean hasCallTree() {
        return callTree != null;
    }

    CallTree getCallTree() {
        return callTree;
    }

    /**
     * Null or empty traces are ignored, so hasCallTree stays false until a trace with at least one
     * id arrives.
     */
    void addStackTrace(long[] methodIds) {
        if (methodIds == null || methodIds.length == 0) {
            return;
        }

        if (callTree == null) {
            callTree = new CallTree();
        }

        callTree.addStackTrace(methodIds);
    }
}
