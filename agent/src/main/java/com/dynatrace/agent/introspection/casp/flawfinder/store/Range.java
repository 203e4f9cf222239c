/*
 * An immutable span [start, end) of a value's characters that came from a Source, flagged precise
 * when positions map exactly to the source, or imprecise when the span as a whole only carries the
 * taint. Every instance comes from create, which refuses empty spans, so offset and imprecise can
 * return null and callers must skip it.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

// Note: this class should be immutable!
public class Range {
    private final Source source;
    private final int start;
    private final int end;
    private final boolean isPrecise;

    public static Range create(final Source source,
                               final int start,
                               final int end,
                               final boolean isPrecise) {
        // Only start == end counts as empty here; no order between start and end is checked.
        if (start == end) {
            // do not add empty ranges
            return null;
        }
        return new Range(source, start, end, isPrecise);
    }

    private Range(final Source source,
                  final int start,
                  final int end,
                  final boolean isPrecise) {
        this.source = source;
        this.start = start;
        this.end = end;
        this.isPrecise = isPrecise;
    }

    public Source getSource() {
        return source;
    }

    /**
     * inclusive start position
     *
     * @return start position
     */
    public int getStart() {
        return start;
    }

    /**
     * exclusive end position
     *
     * @return end position
     */
    public int getEnd() {
        return end;
    }

    public boolean isPrecise() {
        return isPrecise;
    }

    public Range offset(final int offset) {
        if (offset == 0) {
            return this;
        }
        // Both ends shift by the same amount, so length and precision are kept; e.g. [2,5) with
        // offset 3 gives [5,8).
        return create(source, start + offset, end + offset, isPrecise);
    }

    /**
     * Yields an imprecise range over the caller's new span, dropping the old positions; e.g.
     * precise [2,5) with newStart 0 and newEnd 10 becomes imprecise [0,10) of the same source.
     */
    public Range imprecise(final int newStart, final int newEnd) {
        // nothing changes, so reuse this range
        if (!isPrecise && start == newStart && end == newEnd) {
            return this;
        }
        return create(source, newStart, newEnd, false);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Range range = (Range) o;

        if (start != range.start) return false;
        if (end != range.end) return false;
        if (isPrecise != range.isPrecise) return false;

        // Precise ranges are equal by positions and flag alone, without looking at the source;
        // only imprecise ranges go on to compare sources, and hashCode mixes in the source under
        // the same condition.
        if (isPrecise) return true;

        if (source == null) {
            return range.source == null;
        }
        if (range.source == null) {
            return false;
        }
        // identical source strings skip the full comparison
        if (source.getSourceString() == range.source.getSourceString()) {
            return true;
        }
        return source.equals(range.source);
    }

    @Override
    public int hashCode() {
        // The hash includes the source only for imprecise ranges, matching equals.
        int result = (source != null && !isPrecise ? source.hashCode() : 0);
        result = 31 * result + start;
        result = 31 * result + end;
        result = 31 * result + (isPrecise ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Range{" +
                "sourceString=\"" + source.getSourceString() + '"' +
                ", start=" + start +
                ", end=" + end +
                ", isPrecise=" + isPrecise +
                '}';
    }
}
