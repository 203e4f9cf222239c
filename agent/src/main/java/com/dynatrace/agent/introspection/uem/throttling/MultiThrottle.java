package com.dynatrace.agent.introspection.uem.throttling;

import com.dynatrace.agent.introspection.uem.OverloadState;

/**
 * Multi-throttle, containing percentage and multiplicity settings, e.g. 25.0% with multiplicity 4.
 */
public class MultiThrottle {

    private final int percentageMilliperc;
    private final AlternatingPercentage percentage;
    private final Multiplicity multiplicity;

    /**
     * Creates a 100% multi-throttle.
     */
    public MultiThrottle() {
        this(PercentageUtils.MAX_PERCENTAGE_MILLIPERC);
    }

    public MultiThrottle(int percentageMilliperc) {
        this.percentageMilliperc = percentageMilliperc;

        // The AlternatingPercentage is built directly from the raw value and not reduced by a gcd,
        // so the pass and block runs are as long as the milliperc numbers.
        percentage = new AlternatingPercentage(percentageMilliperc, PercentageUtils.MAX_PERCENTAGE_MILLIPERC);
        multiplicity = PercentageUtils.newMultiplicity(percentageMilliperc);
    }

    /**
     * Returns the verdict as whether to sample and if yes with what multiplicity.
     *
     * @return -1 to block, otherwise the multiplicity to sample with
     */
    public int getVerdict() {
        // The multiplicity counter moves only on calls that pass, so it is not advanced for
        // blocked calls.
        return percentage.shouldBlock() ? -1 : multiplicity.getMultiplicity();
    }

    /**
     * Creates and returns a new {@link OverloadState} from a new {@link #getVerdict()}.
     *
     * @return a new OverloadState instance
     */
    public OverloadState newOverloadState() {
        return OverloadState.fromVerdict(getVerdict());
    }

    /**
     * @return percentage, multiplied by 1000 to support milliperc, e.g. 2500 means 2.5%
     */
    public int getPercentageMilliperc() {
        return percentageMilliperc;
    }

    /**
     * @return <tt>true</tt> if % and/or multiplicity is used, <tt>false</tt> if totally off
     */
    public boolean isActive() {
        // At 100% the multiplicity floor is 1 and its pass count is 0, so getVerdict always
        // returns 1.
        return getPercentageMilliperc() != PercentageUtils.MAX_PERCENTAGE_MILLIPERC; // we exploit here that the
                                                                                     // multiplicity is also inactive
                                                                                     // in this case
    }

}
