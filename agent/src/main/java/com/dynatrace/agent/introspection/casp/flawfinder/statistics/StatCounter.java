package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

/**
 * Maintains the number of occurrences, the minimum, maximum and sum of all values added.
 */
class StatCounter extends Counter {

    /**
     * The fields are plain longs, so callers must serialize addValue. sum can overflow silently.
     */
    private long min;
    private long max;
    private long sum;

    void addValue(long value) {
        increment();

        sum += value;
        // the first value initializes min and max
        if (getCount() == 1) {
            max = value;
            min = value;
        } else {
            max = Math.max(max, value);
            min = Math.min(min, value);
        }
    }

    long getMin() {
        return min;
    }

    long getMax() {
        return max;
    }

    long getSum() {
        return sum;
    }

    double getAvg() {
        // Returns 0 when no value has been added, which avoids dividing by zero.
        if (getCount() == 0) {
            return 0;
        }

        return (double) sum / getCount();
    }
}
