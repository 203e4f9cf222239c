package com.dynatrace.agent.introspection.uem.throttling;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class simulating percentages by alternating between pass and block.
 *
 * <p>Used by {@link MultiThrottle}. Preferably use {@link Percentage} if no multiplicity is required.</p>
 */
public final class AlternatingPercentage {

    private final int passCount;
    private final int blockCount;
    /**
     * The sign decides the verdict: the counter blocks while it is at least 0 and passes while it
     * is below 0.
     */
    private final AtomicInteger ppRef = new AtomicInteger(0); // percentage processor

    /**
     * Always blocks, since both the pass and the block count are 0. Used for a 0% percentage.
     */
    AlternatingPercentage() {
        this.passCount = 0;
        this.blockCount = 0;
    }

    /**
     * Throttles with the given numerator and denominator.
     *
     * @param numerator percentage numerator
     * @param denominator percentage denominator
     */
    AlternatingPercentage(final int numerator, final int denominator) {
        this.passCount = numerator;
        this.blockCount = denominator - numerator;
        // With a block count of 0, a counter of -1 stays at -1, so every call passes.
        if (numerator == denominator) {
            // special case: 100% percentage should return pass all the time
            ppRef.set(-1);
        }
    }

    int getBlockCount() {
        return blockCount;
    }

    int getPassCount() {
        return passCount;
    }

    /**
     * @return <tt>true</tt> if percentage throttling is active, <tt>false</tt> if there is no throttling
     */
    boolean isPercentageActive() {
        return blockCount != 0;
    }

    /**
     * Determines if the percentage is block.
     *
     * <p>Note: no strict ratio for pass/block sequences is enforced. The decision uses a lock-free atomic integer
     * operation; in case of contention, the distribution can be a bit uneven.</p>
     *
     * @return <tt>true</tt> if percentage throttling block,<tt>false</tt> if let pass
     */
    public boolean shouldBlock() {
        int current, desired;
        boolean verdict;

        // Example with pass 1 and block 3, starting at 0: 0→-1 block, -1→2 pass, 2→1 block, 1→0
        // block, giving 1 pass in 4 calls.
        do {
            current = ppRef.get();
            if (current >= 0) {
                desired = current - passCount; // each blocked request decreases the counter by the pass count
                verdict = true;
            } else {
                desired = current + blockCount; // each passed request increases the counter by the block count
                verdict = false;
            }
        } while (!ppRef.weakCompareAndSet(current, desired));

        return verdict;
    }

    @Override
    public String toString() {
        return String.format("Alternating percentage - passCount: %d, blockCount: %d",
            getPassCount(), getBlockCount());
    }

}
