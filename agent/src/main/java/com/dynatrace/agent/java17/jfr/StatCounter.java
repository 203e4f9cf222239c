package com.dynatrace.agent.java17.jfr;

/**
 * Number of samples and their sum for one interval; set replaces what was collected with a single
 * sample, add adds one. Not thread-safe: the metrics guard it.
 */
public class StatCounter {
    private long count;
    private long sum;

    public void set(long value) {
        // The count is 1 even for a value of 0, so a set counter never looks like a reset one.
        count = 1;
        sum = value;
    }

    public void add(long value) {
        count++;
        sum += value;
    }

    public long getCount() {
        return count;
    }

    public long getSum() {
        return sum;
    }

    public void reset() {
        count = 0;
        sum = 0;
    }
}
