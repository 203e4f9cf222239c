package com.dynatrace.agent.introspection.uem.throttling;

/**
 * Percentage creation helper class.
 *
 * <p>All percentage values are in milliperc, e.g. 80.123% is 80123, 23.000% is 23000.</p>
 */
public final class PercentageUtils {

    public static final int MAX_PERCENTAGE_MILLIPERC = 100000; // 100% in milliperc

    private PercentageUtils() {
        // to avoid instance creation
    }

    /**
     * Creates a {@link AlternatingPercentage} instance with the given percentage.
     *
     * <p>The fraction of the percentage is reduced by the greatest common divisor before it is passed on.</p>
     *
     * @param percentageMilliperc percentage, multiplied by 1000 to support milliperc, e.g. 2500 means 2.5%
     * @return the percentage instance
     */
    public static AlternatingPercentage newAlternatingPercentange(final int percentageMilliperc) {
        final int sanitizedPercentageMilliperc = sanitizePercentageParam(percentageMilliperc);

        if (sanitizedPercentageMilliperc == 0) {
            // special case 1: 0% percentage
            return new AlternatingPercentage();
        }

        // Example: 2500 and 100000 have gcd 2500, so this gives 1 pass and 39 block.
        final int gcd = gcd(sanitizedPercentageMilliperc, MAX_PERCENTAGE_MILLIPERC);
        return new AlternatingPercentage(sanitizedPercentageMilliperc / gcd, MAX_PERCENTAGE_MILLIPERC / gcd);
    }

    /**
     * Creates a {@link Multiplicity} instance with the given percentage.
     *
     * @param percentageMilliperc percentage, multiplied by 1000 to support milliperc, e.g. 2500 means 2.5%
     * @return the percentage instance
     */
    public static Multiplicity newMultiplicity(final int percentageMilliperc) {
        final int sanitizedPercentageMilliperc = sanitizePercentageParam(percentageMilliperc);
        if (sanitizedPercentageMilliperc == 0) {
            // At 0% the floor is 0 and the AlternatingPercentage always blocks, so every call
            // returns 0.
            return new Multiplicity(0, new AlternatingPercentage());
        } else {
            // the average multiplicity is 100000 / percentage: the floor of that quotient, plus one for the
            // fraction remainder / percentage of the calls

            final int multiplicityFloor = MAX_PERCENTAGE_MILLIPERC / sanitizedPercentageMilliperc;
            final int multiplicityPercentage = MAX_PERCENTAGE_MILLIPERC
                    - (sanitizedPercentageMilliperc * multiplicityFloor);

            // The remainder passes out of every percentage calls, so 1 is added in
            // remainder/percentage of the calls; at 30000 that is 10000/30000, making the mean
            // 3 + 1/3 = 100000/30000.
            final int passCount = multiplicityPercentage;
            final int denominator = sanitizedPercentageMilliperc;

            return new Multiplicity(multiplicityFloor, new AlternatingPercentage(passCount, denominator));
        }
    }

    /**
     * Creates a {@link Percentage} instance with the given percentage.
     *
     * <p>The pass and block counts are reduced by their greatest common divisor.</p>
     *
     * @param percentageMilliperc percentage, multiplied by 1000 to support milliperc, e.g. 2500 means 2.5%
     * @return the percentage instance
     */
    public static Percentage newPercentage(final int percentageMilliperc) {
        final int sanitizedPercentageMilliperc = sanitizePercentageParam(percentageMilliperc);

        int passCount = 0;
        int blockCount = 0;

        if (sanitizedPercentageMilliperc <= 0) {
            // special case 1: 0% percentage
            passCount = 0;
            // A zero total would make the modulo in Percentage fail, so 0% uses a block count of
            // 1.
            blockCount = 1; // pass 0, block 1
        } else {
            passCount = sanitizedPercentageMilliperc;
            blockCount = MAX_PERCENTAGE_MILLIPERC - sanitizedPercentageMilliperc;
            if ((passCount > 0) || (blockCount > 0)) {
                // The branch is always taken, because pass is at least 1 here; at 100% the gcd of
                // (100000, 0) is 100000, which gives 1 pass and 0 block.
                final int divisor = gcd(passCount, blockCount);

                passCount /= divisor;
                blockCount /= divisor;
            }
        }

        return new Percentage(sanitizedPercentageMilliperc, passCount, blockCount);
    }

    /**
     * Ensures that percentage is in the allowed value range.
     *
     * @param percentageMilliperc percentage value
     * @return sanitized percentage value between 0 and {@value #MAX_PERCENTAGE_MILLIPERC}
     */
    private static int sanitizePercentageParam(final int percentageMilliperc) {
        // Zero and negative inputs both become 0%.
        if (percentageMilliperc < 1) {
            return 0;
        } else if (percentageMilliperc > MAX_PERCENTAGE_MILLIPERC) {
            return MAX_PERCENTAGE_MILLIPERC;
        } else {
            return percentageMilliperc;
        }
    }

    /**
     * Returns the greatest common divisor using the Euclid's algorithm.
     *
     * @param numerator absolute value of the numerator
     * @param denominator absolute value of the denominator
     * @return calculated gcd
     */
    private static int gcd(int numerator, int denominator) {
        int modulo = 0;
        // The loop ends once the second argument is 0, so gcd(n, 0) returns n.
        while (denominator > 0) {
            modulo = numerator % denominator;
            numerator = denominator;
            denominator = modulo;
        }
        return numerator;
    }

}
