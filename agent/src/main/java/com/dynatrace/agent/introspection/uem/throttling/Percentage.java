package com.dynatrace.agent.introspection.uem.throttling;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Percentage calculator using a modulo counter for each instance.
 */
public final class Percentage {

    private final int injectionPassCount;
    private final int injectionBlockCount;
    private final int percentageMilliperc;
    private final AtomicInteger state = new AtomicInteger(0);

    Percentage(final int percentageMilliperc, final int injectionPassCount, final int injectionBlockCount) {
        this.percentageMilliperc = percentageMilliperc;
        this.injectionBlockCount = injectionBlockCount;
        this.injectionPassCount = injectionPassCount;
    }

    /**
     * Returns whether defined percentage should be passed or blocked.
     *
     * <p>Note: no strict ratio for pass/block sequences is enforced. The counter is a lock-free atomic integer; in
     * case of contention, the distribution can be a bit uneven.</p>
     *
     * @return <tt>true</tt> if should pass, <tt>false</tt> if not
     */
    public boolean shouldPass() {
        return shouldPass(true);
    }

    public boolean shouldPass(final boolean increase) {
        // Values at or above the maximum always pass without touching the counter.
        if (percentageMilliperc >= PercentageUtils.MAX_PERCENTAGE_MILLIPERC) {
            // no percentage throttling
            return true;
        }

        if ((injectionPassCount == 1) && (injectionBlockCount == 0)) {
            // 100% percentage
            return true;
        }

        if ((injectionPassCount + injectionBlockCount) == 0) {
            // neither pass nor block count: never pass
            return false;
        }

        // With increase false the counter is only read, so asking again without recording gives
        // the same answer.
        int id = increase ? state.getAndIncrement() : state.get();
        // Example at 2500 milliperc: reduced to 1 pass and 39 block, so ids 0..39 pass only at 0;
        // after the int overflows, the sign bit is dropped so the id stays non-negative.
        id = (id & Integer.MAX_VALUE) % (injectionPassCount + injectionBlockCount);
        return id < injectionPassCount;
    }

    /**
     * @return percentage, multiplied by 1000 to support milliperc, e.g. 2500 means 2.5%
     */
    public int getPercentageMilliperc() {
        return percentageMilliperc;
    }

    @Override
    public String toString() {
        return String.format("percentage - configured percentage: %d m%%, injectionPassCount: %d",
            percentageMilliperc, injectionPassCount);
    }

    /**
     * @return <tt>true</tt> if percentage throttling is active, <tt>false</tt> if there is no throttling
     */
    public boolean isPercentageActive() {
        return percentageMilliperc < PercentageUtils.MAX_PERCENTAGE_MILLIPERC;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The value is an int, so shifting by 32 is taken mod 32 and XORs the value with itself,
        // giving 0.
        result = (prime * result) + (percentageMilliperc ^ (percentageMilliperc >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Percentage other = (Percentage)obj;
        // Only the percentage value is compared; the counter state is not part of equality.
        if (percentageMilliperc != other.percentageMilliperc) {
            return false;
        }
        return true;
    }

}
