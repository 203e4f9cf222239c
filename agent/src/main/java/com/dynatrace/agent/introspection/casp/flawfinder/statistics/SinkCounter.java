/*
 * Adds to Counter separate precise and imprecise tallies, raised by incrementSinkWithRanges; these
 * are independent of the inherited count, which only increment raises.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.statistics;

import java.util.concurrent.atomic.AtomicLong;

public class SinkCounter extends Counter {

    private final AtomicLong preciseCount = new AtomicLong();
    private final AtomicLong impreciseCount = new AtomicLong();

    void incrementSinkWithRanges(boolean isPrecise) {
        if (isPrecise) {
            preciseCount.incrementAndGet();
        } else {
            impreciseCount.incrementAndGet();
        }
    }

    public long getPreciseCount() {
        return preciseCount.get();
    }

    public long getImpreciseCount() {
        return impreciseCount.get();
    }
}
