/*
 * Each constant wraps one feature bit from CorrelationInterface and offers pure helpers that test,
 * set or clear that bit in an int aggregation mask; getDefaultEnabledMask ORs every constant's bit
 * together.
 */
package com.dynatrace.agent;

public enum AggregationFlag {
    SQL_DB(CorrelationInterface.FEATUREFLAG_SQL_DB_AGGREGATION),
    EXCEPTION(CorrelationInterface.FEATUREFLAG_EXCEPTION_EVENT_AGGREGATION),
    CQL_DB(CorrelationInterface.FEATUREFLAG_CQL_DB_AGGREGATION),
    ;

    private final int mask;

    private AggregationFlag(int mask) {
        this.mask = mask;
    }

    public boolean test(int aggregationMask) {
        return (aggregationMask & mask) != 0;
    }

    public int addTo(int aggregationMask) {
        return addTo(aggregationMask, true);
    }

    /**
     * With enabled false the mask is returned unchanged, so this never clears a bit; removeFrom
     * does that.
     */
    public int addTo(int aggregationMask, boolean enabled) {
        return enabled ? (aggregationMask | mask) : aggregationMask;
    }

    public int removeFrom(int aggregationMask) {
        return aggregationMask & ~mask;
    }

    public static int getDefaultEnabledMask() {
        int mask = 0;
        for (AggregationFlag aggregationFlag : values()) {
            mask |= aggregationFlag.mask;
        }
        return mask;
    }
}
