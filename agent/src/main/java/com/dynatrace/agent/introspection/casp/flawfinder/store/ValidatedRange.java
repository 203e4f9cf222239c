package com.dynatrace.agent.introspection.casp.flawfinder.store;

import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums.SANITIZATION_TYPE;

/**
 * A {@link ValidatedRange} specifies a range ([start, end)) in a {@link java.lang.String}/{@link java.lang.StringBuilder}/{@link java.lang.StringBuffer} object.
 * The substring in such a range has been validated and should be considered unconditionally safe.
 * The callback that requested validation can use the range to create an optimal validation result.
 */
public class ValidatedRange {

    private final int start;
    private final int end;
    private final SANITIZATION_TYPE validationType;

    /**
     * Factory method to create a validated range, which performs checks that the parameters are valid
     *
     * @param start The start (inclusive) of this range, expected to be >= 0
     * @param end The end (exclusive) of this range, expected to be > start
     * @param validationType The validation type
     * @return the new {@link ValidatedRange} if the parameters are valid otherwise null
     */
    public static ValidatedRange create(int start, int end, SANITIZATION_TYPE validationType) {
        // Empty or inverted ranges are rejected, e.g. (3, 3) or (5, 2) give null.
        if (start < 0 || end <= start) {
            return null;
        }
        return new ValidatedRange(start, end, validationType);
    }

    private ValidatedRange(int start, int end, SANITIZATION_TYPE validationType) {
        this.start = start;
        this.end = end;
        this.validationType = validationType;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public SANITIZATION_TYPE getValidationType() {
        return validationType;
    }

    /**
     * Shifts both ends, e.g. [2, 5) offset by -2 gives [0, 3). Returns null if the shift makes
     * start negative; an offset of 0 returns this same instance.
     */
    public ValidatedRange offset(int value) {
        if (value == 0) {
            return this;
        }
        return create(start + value, end + value, validationType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValidatedRange that = (ValidatedRange) o;

        if (start != that.start) return false;
        if (end != that.end) return false;
        return validationType == that.validationType;

    }

    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + end;
        // A null validation type hashes as 0, matching equals(), which treats two null types as
        // equal.
        result = 31 * result + (validationType != null ? validationType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ValidatedRange" +
                "{" +
                ", start=" + start +
                ", end=" + end +
                ", validationType=" + validationType +
                '}';
    }
}
