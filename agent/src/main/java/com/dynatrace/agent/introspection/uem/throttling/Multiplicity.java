package com.dynatrace.agent.introspection.uem.throttling;

/**
 * Simulates multiplicity as required for load generators.
 *
 */
public final class Multiplicity {

    private final int multiplicityFloor;
    private final AlternatingPercentage multiplicityPercentage; // for multiplicityFloor + 1

    /**
     * Creates a throttling operating with the given parameters.
     *
     * @param multiplicityFloor the floor value of the calculated multiplicity
     * @param multiplicityPercentage uses the fraction of the percentage that is not handled by multiplicityFloor
     */
    Multiplicity(final int multiplicityFloor, final AlternatingPercentage multiplicityPercentage) {
        this.multiplicityFloor = multiplicityFloor;
        this.multiplicityPercentage = multiplicityPercentage;
    }

    /**
     * Calculates the multiplicity and returns one of the two calculated values.
     *
     * @return either <tt>multiplicityFloor</tt> or <tt>multiplicityFloor + 1</tt>
     */
    public int getMultiplicity() {
        // Example at 30000 milliperc: floor 3, pass 10000, block 20000, so 1 in 3 calls returns 4
        // and the average is 3.33 ≈ 100/30.
        return multiplicityFloor + (multiplicityPercentage.shouldBlock() ? 0 : 1);
    }

    /**
     * @return the floor value of the multiplicity
     */
    public int getMultiplicityFloor() {
        return multiplicityFloor;
    }

    /**
     * @return the percentage that decides whether one is added to the multiplicity floor
     */
    public AlternatingPercentage getMultiplicityPercentage() {
        return multiplicityPercentage;
    }

    @Override
    public String toString() {
        return String.format("multiplicity - multiplicityFloor: %d, passCount: %d, blockCount: %d",
            multiplicityFloor, multiplicityPercentage.getPassCount(), multiplicityPercentage.getBlockCount());
    }

}
