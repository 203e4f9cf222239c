/*
 * Tracks which character spans of a value came from which Source, as a list of Range objects plus
 * optional validated spans that carry a sanitization type. Static factories build a single range
 * over a new source, and instance methods derive new TaintInfo objects as the value is shifted,
 * cut, merged, converted to another length or has characters replaced, leaving the receiver's
 * lists untouched. The factories and createDerivedTaintInfo return null instead of a TaintInfo
 * with no ranges, so callers treat null as untainted. The logging flag decided at creation is
 * copied into each derived instance.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.store;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.sources.HttpRequestAccessor;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.Statistics;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class TaintInfo {
    /**
     * Derived instances may hold this very list, as validate and convert with equal lengths pass
     * it on unchanged, so it is never modified in place.
     */
    private final List<Range> ranges;
    private final List<ValidatedRange> validatedRanges; // may be null
    // flag indicating whether operations in this taint info should be logged
    private boolean isLogTrackingOperations = false;

    private TaintInfo(final List<Range> ranges, final List<ValidatedRange> validatedRanges) {
        this.ranges = ranges;
        this.validatedRanges = validatedRanges;
        // Statistics only: the list is stored as given even when its size reaches the configured
        // maximum.
        if (Statistics.isCaptureEnabled()) {
            // how many ranges TaintInfo(Range[]) holds compared to the configured maximum
            long _MAX_RANGES = AgentOptions.optionMaxNumRangesPerTaintInfoJava;
            Statistics.count(
                    "# of TaintInfo(Range[",
                    ranges.size() < _MAX_RANGES ? "<MAX=" : "MAX=",
                    _MAX_RANGES,
                    "])");
        }
    }

    /**
     * An instance method rather than a static one so the derived object can inherit this object's
     * logging flag; null or empty ranges give null, which callers read as untainted.
     */
    public TaintInfo createDerivedTaintInfo(final List<Range> ranges, final List<ValidatedRange> validatedRanges) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        final TaintInfo derivedTaintInfo = new TaintInfo(ranges, validatedRanges);
        // keep the log flag in the derived taint info
        derivedTaintInfo.isLogTrackingOperations = this.isLogTrackingOperations;
        return derivedTaintInfo;
    }

    public static TaintInfo createTaintInfo(final List<Range> ranges, final List<ValidatedRange> validatedRanges, final String source) {
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        final TaintInfo newTaintinfo = new TaintInfo(ranges, validatedRanges);
        // Without the debug flag or a source string the flag stays false, and every instance
        // derived later inherits whatever is set here.
        if (source != null && DebugFlags.debugFlawFinderRestrictTrackingLogToSpecificInputJava) {
            // only log tracking for sources containing the configured input
            newTaintinfo.isLogTrackingOperations = source.contains(AgentOptions.optionFlawFinderLogTrackingOfInput);
        }
        return newTaintinfo;
    }

    public static TaintInfo createTaintInfo(final List<Range> ranges, final String source) {
        // Passes an empty list rather than null, so hasValidation is false and getValidatedRanges
        // needs no fallback.
        return createTaintInfo(ranges, Collections.<ValidatedRange>emptyList(), source);
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public List<ValidatedRange> getValidatedRanges() {
        // The fallback lets callers iterate without a null check; the empty list it returns is
        // immutable.
        if (validatedRanges == null) {
            return Collections.emptyList();
        }
        return validatedRanges;
    }

    public boolean hasValidation() {
        return validatedRanges != null && !validatedRanges.isEmpty();
    }

    public int getValidatedRangesCount() {
        return validatedRanges != null ? validatedRanges.size() : 0;
    }

    public boolean isLogTrackingOperations() {
        return isLogTrackingOperations;
    }

    public static TaintInfo createDummy(final CharSequence sourceString, final long methodId) {
        // Covers the whole sequence with one precise range of type DUMMY; an empty sequence yields
        // null.
        return createSource(ProtobufEnums.SOURCE_TYPE.DUMMY, sourceString, methodId);
    }

    public static TaintInfo createArraySource(final ProtobufEnums.SOURCE_TYPE sourceType, final byte[] array, final long methodId) {
        // Decodes the bytes with the platform default charset, so the source string's length can
        // differ from array.length while the range still spans array.length positions; an empty
        // array yields null.
        final String sourceString = new String(array);
        final Source source = new Source(sourceType, null, sourceString, methodId);
        final Range range = Range.create(source, 0, array.length, true);
        if (range == null) {
            return null;
        }
        return createTaintInfo(Collections.singletonList(range), sourceString);
    }

    public static TaintInfo createArraySource(final ProtobufEnums.SOURCE_TYPE sourceType, final char[] array, final long methodId) {
        final String sourceString = new String(array);
        final Source source = new Source(sourceType, null, sourceString, methodId);
        final Range range = Range.create(source, 0, array.length, true);
        if (range == null) {
            return null;
        }
        return createTaintInfo(Collections.singletonList(range), sourceString);
    }

    public static TaintInfo createSource(final ProtobufEnums.SOURCE_TYPE sourceType, final CharSequence charSequence, final long methodId) {
        final String sourceString = charSequence.toString();
        final Source source = new Source(sourceType, null, sourceString, methodId);
        // The range covers the whole sequence from 0 to its length; an empty sequence gives null
        // instead of a TaintInfo.
        final Range range = Range.create(source, 0, charSequence.length(), true);
        if (range == null) {
            return null;
        }
        return createTaintInfo(Collections.singletonList(range), sourceString);
    }

    public static TaintInfo createSourceWithRange(final ProtobufEnums.SOURCE_TYPE sourceType,
                                                  final CharSequence charSequence,
                                                  final int from,
                                                  final int to,
                                                  final boolean isPrecise,
                                                  final long methodId) {
        final String sourceString = charSequence.toString();
        final Source source = new Source(sourceType, null, charSequence.toString(), methodId);
        // from and to are used as given, without checking them against the sequence length; from
        // == to yields null.
        final Range range = Range.create(source, from, to, isPrecise);
        if (range == null) {
            return null;
        }
        return createTaintInfo(Collections.singletonList(range), sourceString);
    }

    public static TaintInfo createHttpSource(final ProtobufEnums.SOURCE_TYPE sourceType,
                                             final long requestId,
                                             final String key,
                                             final CharSequence charSequence,
                                             final HttpRequestAccessor.HttpRequestInfo requestInfo,
                                             final long methodId) {
        final String sourceString = charSequence.toString();
        final Source source = new HttpSource(sourceType, requestId, key, sourceString, requestInfo, methodId);
        final Range range = Range.create(source, 0, charSequence.length(), true);
        if (range == null) {
            return null;
        }
        return createTaintInfo(Collections.singletonList(range), sourceString);
    }

    /**
     * Turns every range into an imprecise one over newStart..newEnd, removing duplicates and
     * dropping validated ranges; with no precise range the receiver is returned as is, validation
     * included. E.g. precise [0,3) and [3,6) of one source marked over 0..6 both become imprecise
     * [0,6) of that source and collapse into one entry.
     */
    public TaintInfo markImprecise(final int newStart, final int newEnd) {
        boolean requiresCopy = false;
        for (final Range range : ranges) {
            if (range.isPrecise()) {
                requiresCopy = true;
                break;
            }
        }
        if (!requiresCopy) {
            return this;
        }
        final List<Range> newRanges = new ArrayList<Range>(ranges.size());
        for (final Range range : ranges) {
            final Range newRange = range.imprecise(newStart, newEnd);
            addRangeIfNotNullNoDuplicates(newRanges, newRange);
        }
        return createDerivedTaintInfo(newRanges, Collections.<ValidatedRange>emptyList());
    }

    /**
     * Keeps the ranges and replaces any earlier validated ranges with a single one from
     * ValidatedRange.create over 0..length with the given sanitization type.
     */
    public TaintInfo validate(final int length, final ProtobufEnums.SANITIZATION_TYPE sanitizationType) {
        return createDerivedTaintInfo(ranges, Collections
                .singletonList(ValidatedRange.create(0, length, sanitizationType)));
    }

    /**
     * Merges the ranges of this and the given taint info into imprecise ranges from newStart to newEnd.
     *
     * @param sourceTaintInfo taint info to merge in
     * @param newStart        newStart
     * @param newEnd          newEnd
     */
    public TaintInfo mergeImprecise(final TaintInfo sourceTaintInfo, final int newStart, final int newEnd) {
        // This object's ranges come first, then those of sourceTaintInfo; equal imprecise results
        // are kept once, and validation from both sides is dropped.
        final List<Range> sourceRanges = sourceTaintInfo.getRanges();
        final List<Range> newRanges = new ArrayList<Range>(ranges.size() + sourceRanges.size());
        for (final Range range : ranges) {
            final Range newRange = range.imprecise(newStart, newEnd);
            addRangeIfNotNullNoDuplicates(newRanges, newRange);
        }
        for (final Range range : sourceRanges) {
            final Range newRange = range.imprecise(newStart, newEnd);
            addRangeIfNotNullNoDuplicates(newRanges, newRange);
        }
        return createDerivedTaintInfo(newRanges, Collections.<ValidatedRange>emptyList());
    }

    /**
     * Shifts every range and validated range by the same amount, e.g. offset 4 moves [0,3) to
     * [4,7); offset 0 returns this object itself.
     */
    public TaintInfo addOffset(final int offset) {
        if (offset == 0) {
            return this;
        }
        return createDerivedTaintInfo(offsetRanges(ranges, offset), offsetValidatedRanges(getValidatedRanges(), offset));
    }

    /**
     * Keeps this object's ranges unshifted and appends sourceTaintInfo's ranges shifted by offset,
     * skipping any already present; e.g. this [0,3) and source [0,2) with offset 3 give [0,3) and
     * [3,5).
     */
    public TaintInfo mergeWithOffset(final TaintInfo sourceTaintInfo, final int offset) {
        if (offset == 0) {
            return this;
        }
        final List<Range> sourceRanges = sourceTaintInfo.getRanges();
        final List<Range> newRanges = new ArrayList<Range>(ranges.size() + sourceRanges.size());
        newRanges.addAll(ranges);
        for (final Range range : sourceRanges) {
            final Range newRange = range.offset(offset);
            //skip the new range that already included in ranges.
            if (!ranges.contains(newRange)) {
                addRangeIfNotNull(newRanges, newRange);
            }
        }

        final List<ValidatedRange> newValidatedRanges;
        // A validated list is built only when either side has validation; the receiver's validated
        // ranges stay unshifted and the other side's are shifted by offset, skipping those already
        // present.
        if (hasValidation() || sourceTaintInfo.hasValidation()) {
            newValidatedRanges = new ArrayList<ValidatedRange>(
                    getValidatedRangesCount() + sourceTaintInfo.getValidatedRangesCount()
            );
            if (hasValidation()) {
                newValidatedRanges.addAll(validatedRanges);
            }
            final List<ValidatedRange> sourceValidatedRanges = sourceTaintInfo.getValidatedRanges();
            for (final ValidatedRange range : sourceValidatedRanges) {
                final ValidatedRange newRange = range.offset(offset);
                //skip the new validated range that already included in validatedRanges.
                if (!getValidatedRanges().contains(newRange)) {
                    addValidatedRangeIfNotNull(newValidatedRanges, newRange);
                }
            }
        } else {
            newValidatedRanges = Collections.emptyList();
        }

        return createDerivedTaintInfo(newRanges, newValidatedRanges);
    }

    /**
     * Each shifted range keeps its length, and a range built by create is never empty, so every
     * entry added here is non-null.
     */
    private static List<Range> offsetRanges(final List<Range> ranges, final int offset) {
        if (offset == 0) {
            return ranges;
        }
        final List<Range> result = new ArrayList<Range>(ranges.size());
        for (final Range range : ranges) {
            result.add(range.offset(offset));
        }
        return result;
    }

    private static List<ValidatedRange> offsetValidatedRanges(final List<ValidatedRange> ranges, final int offset) {
        if (offset == 0) {
            return ranges;
        }
        final List<ValidatedRange> result = new ArrayList<ValidatedRange>(ranges.size());
        for (final ValidatedRange range : ranges) {
            result.add(range.offset(offset));
        }
        return result;
    }

    /**
     * Substring like StringBuilder.substring(start, end) where end can be > size.
     *
     * @param fromIndex inclusive start-index
     * @param toIndex   eXclusive to-index
     * @return TaintInfo for Substring or null if nothing
     */
    public TaintInfo substring(final int fromIndex, final int toIndex) {
        if (fromIndex >= toIndex) {
            return null;
        }
        final List<Range> newRanges = new ArrayList<Range>(ranges.size());

        for (final Range range : ranges) {
            if (range.getEnd() > fromIndex && range.getStart() < toIndex) { // range.getEnd() is exclusive here.
                // we have an overlap, calculate the new range
                final int newStart = Math.max(range.getStart() - fromIndex, 0);
                // note: newEnd is exclusive
                final int newEnd = Math.min(range.getEnd(), toIndex) - fromIndex;
                // Positions are rebased to the window start; e.g. range [2,8) with substring(4,
                // 10) becomes [0,4), while a range ending at or before fromIndex fails the overlap
                // test and is skipped.
                final Range newRange = Range.create(range.getSource(), newStart, newEnd, range.isPrecise());
                addRangeIfNotNull(newRanges, newRange);
            }
        }

        final List<ValidatedRange> newValidatedRanges;
        if (hasValidation()) {
            newValidatedRanges = new ArrayList<ValidatedRange>(validatedRanges.size());
            for (final ValidatedRange srange : validatedRanges) {
                // A validated range survives only when it lies wholly inside the window and is
                // then rebased to fromIndex; a partly covered one such as [3,6) in substring(4,
                // 10) is dropped.
                if (srange.getStart() >= fromIndex && srange.getEnd() <= toIndex) {
                    newValidatedRanges.add(srange.offset(-fromIndex));
                }
            }
        } else {
            newValidatedRanges = Collections.emptyList();
        }

        return createDerivedTaintInfo(newRanges, newValidatedRanges);
    }

    /**
     * Returns the original ranges that overlap [fromIndex, toIndex), in list order and without
     * cutting or rebasing them; an empty or inverted window gives an empty immutable list.
     */
    public List<Range> matchingRanges(final int fromIndex, final int toIndex) {
        if (fromIndex >= toIndex) {
            return Collections.emptyList();
        }
        final List<Range> matchingRanges = new ArrayList<Range>(ranges.size());

        for (final Range range : ranges) {
            if (range.getEnd() > fromIndex && range.getStart() < toIndex) { // range.getEnd() is exclusive here.
                // we have an overlap
                matchingRanges.add(range);
            }
        }
        return matchingRanges;
    }

    /**
     * Removes the positions set in matchIndices from every range, splitting a range around each
     * match while keeping positions unshifted, and drops validation. E.g. range [0,5) with bit 2
     * set and sourceLength 5 gives [0,2) and [3,5).
     */
    public TaintInfo replaceChar(final BitSet matchIndices, final int sourceLength) {
        final List<Range> newRanges = new ArrayList<Range>(ranges.size() * 2);
        for (final Range range : ranges) {
            int fromIndex = 0;
            int toIndex;
            // Visits each match while the range still extends past fromIndex, adding the part of
            // the range between the previous match and this one; fromIndex then moves just past
            // the matched position.
            while ((toIndex = matchIndices.nextSetBit(fromIndex)) != -1 && range.getEnd() > fromIndex) {
                // try to find range preceding match
                final int newStart = Math.max(range.getStart(), fromIndex);
                final int newEnd = Math.min(range.getEnd(), toIndex); // toIndex is exclusive here.
                fromIndex = toIndex + 1;
                if (range.getStart() < toIndex && newStart != newEnd) {
                    final Range newRange = Range.create(range.getSource(), newStart, newEnd, range.isPrecise());
                    addRangeIfNotNull(newRanges, newRange);
                }
            }
            // After the last match, the tail from fromIndex to the range's end is added when
            // fromIndex is still inside the value and the range reaches that far.
            if (fromIndex < sourceLength && range.getEnd() >= fromIndex) {
                final int newStart = Math.max(range.getStart(), fromIndex);
                final Range newRange =
                        Range.create(range.getSource(), newStart, range.getEnd(), range.isPrecise());
                addRangeIfNotNull(newRanges, newRange);
            }
        }
        return createDerivedTaintInfo(newRanges, Collections.<ValidatedRange>emptyList());
    }

    // Range.create returns null for empty ranges, these are skipped
    private static void addRangeIfNotNull(final List<Range> newRanges, final Range newRange) {
        if (newRange != null) {
            newRanges.add(newRange);
        }
    }

    private static void addValidatedRangeIfNotNull(final List<ValidatedRange> newRanges, final ValidatedRange newRange) {
        if (newRange != null) {
            newRanges.add(newRange);
        }
    }

    /**
     * contains uses Range.equals, so precise ranges count as duplicates whenever their positions
     * match, even from different sources, while imprecise ones also need an equal source.
     */
    private static void addRangeIfNotNullNoDuplicates(final List<Range> newRanges, final Range newRange) {
        if (newRange != null && !newRanges.contains(newRange)) {
            newRanges.add(newRange);
        }
    }

    /**
     * A range covering the whole source becomes [0, targetLength) with its precision kept; any
     * partial range becomes imprecise over the whole target and is counted in statistics. E.g.
     * source length 5, target 7: [0,5) gives precise [0,7), and [1,3) gives imprecise [0,7).
     */
    private Range convertRange(final Range range, final int sourceLength, final int targetLength, final long methodId) {
        if (range.getStart() == 0 && range.getEnd() == sourceLength) { // if it's 1:1
            return Range.create(range.getSource(), 0, targetLength, range.isPrecise());
        }
        Statistics.countImprecise(methodId, "imprecise(convertRange)");
        return range.imprecise(0, targetLength);
    }

    /**
     * Only a validated range covering the whole source is carried over, stretched to targetLength;
     * any other gives null and is left out by the caller.
     */
    private ValidatedRange convertValidatedRange(
            final ValidatedRange range,
            final int sourceLength,
            final int targetLength,
            final long methodId) {
        if (range.getStart() == 0 && range.getEnd() == sourceLength) {
            return ValidatedRange.create(0, targetLength, range.getValidationType());
        }
        return null;
    }

    /**
     * Re-maps the taint onto a value of targetLength characters; an empty range list gives null,
     * and with equal lengths both lists pass on unchanged, shared with the new object.
     */
    public TaintInfo convert(final int sourceLength, final int targetLength, final long methodId) {
        if (ranges.isEmpty()) {
            return null;
        }
        if (sourceLength == targetLength) {
            return createDerivedTaintInfo(ranges, validatedRanges);
        }

        final List<ValidatedRange> newValidatedRanges;
        if (hasValidation()) {
            newValidatedRanges = new ArrayList<ValidatedRange>(validatedRanges.size());
            for (final ValidatedRange range : validatedRanges) {
                addValidatedRangeIfNotNull(newValidatedRanges, convertValidatedRange(range, sourceLength, targetLength, methodId));
            }
        } else {
            newValidatedRanges = Collections.emptyList();
        }

        // A single range skips the list copy and the duplicate check; convertRange returns null
        // only when targetLength is 0, which then yields no TaintInfo.
        if (ranges.size() == 1) { // fast path
            final Range convertedRange = convertRange(ranges.get(0), sourceLength, targetLength, methodId);
            if (convertedRange == null) {
                return null;
            }
            return createDerivedTaintInfo(Collections.singletonList(convertedRange), newValidatedRanges);
        }
        // Several partial ranges of one source all map to the same imprecise [0, targetLength), so
        // the duplicate check keeps just one of them.
        final List<Range> newRanges = new ArrayList<Range>(ranges.size());
        for (final Range range : ranges) {
            final Range newRange = convertRange(range, sourceLength, targetLength, methodId);
            addRangeIfNotNullNoDuplicates(newRanges, newRange);
        }
        return createDerivedTaintInfo(newRanges, newValidatedRanges);
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("TaintInfo{")
                .append("ranges=")
                .append(ranges)
                .append(", validatedRanges=")
                .append(validatedRanges)
                .append(", isLogTrackingOperations=")
                .append(isLogTrackingOperations)
                .append('}')
                .toString();
    }
}
