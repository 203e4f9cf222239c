/*
 * Counts up to a limit given by the subclass, which is read on every call. increment is
 * synchronized and returns false once the count reaches that limit.
 */
package com.dynatrace.agent.util;

public abstract class MaxCount {

    private long count;

    public synchronized boolean increment() {
        long max = getMax();
        if (count >= max) {
            return false;
        } else {
            count++;
            return true;
        }
    }

    protected abstract long getMax();
}
