/*
 * Carries taint information from string-like sources to the results of copy, append,
 * concatenation, substring, trim, case change, join, conversion, replace and set-length
 * operations, by handing the work to one static TaintedObjectsTracker. Most entry points come in
 * two forms: one receives the source's TaintInfo from the caller and returns at once when it is
 * null, and a NoField form looks the taint up in the tracker itself. Each entry point first counts
 * the call for statistics, then drops empty, identical or out-of-range cases before touching the
 * tracker. Tracker work runs only when beginIntrospection on the trace tag returns true, and a
 * finally block pairs it with endIntrospection. Joins are the exception: the result string is
 * built here by a nested joiner that collects shifted taint ranges and registers them on the
 * finished string.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.tracking;

import static com.dynatrace.agent.TraceTagStorage.getOrCreateTraceTag;
import static com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore.canBeTainted;
import static com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore.isTaintInfoStoreFieldsDisabled;
import static com.dynatrace.agent.util.ArgUtils.requireNonNull;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.TaintedObjectsTracker;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.StatisticsIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.store.Range;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore;
import com.dynatrace.agent.introspection.casp.flawfinder.store.ValidatedRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

public final class TrackingIntrospection {

    /**
     * Resolved once when the class loads; LOGGING_PREFIX and utils below are derived from it, so
     * this field must stay declared first.
     */
    private static final Sensor sensor = FlawFinderSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    /**
     * Used only for rethrowIfNecessary after an error has been logged, which decides whether a
     * caught Throwable is thrown again or swallowed.
     */
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * Shared by every method here and by TrackingStringJoiner, which reaches it through the outer
     * class.
     */
    private static final TaintedObjectsTracker taintedObjectsTracker = TaintedObjectsTracker.get();

    /**
     * Asks FlawFinderSensor.get() each time instead of using the cached sensor field.
     */
    public boolean MayCapture() {
        return FlawFinderSensor.get().mayCapture();
    }

    /**
     * The caller's TaintInfo is the sole taint source here; a null value ends the call without any
     * lookup in the tracker.
     */
    public void TrackCopy(Object source, TaintInfo sourceTaintInfo, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (sourceTaintInfo == null) {
            return;
        }
        trackCopyImpl(source, sourceTaintInfo, target, methodId);
    }

    /**
     * Passing null makes trackCopyImpl look the taint up itself, inside the introspection guard.
     */
    public void TrackCopyNoField(Object source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        trackCopyImpl(source, null, target, methodId);
    }

    /**
     * Shared by both copy entry points; a null sourceTaintInfo means "look it up", and an
     * untainted source ends the call before anything is tracked.
     */
    private void trackCopyImpl(Object source, TaintInfo sourceTaintInfo, CharSequence target, long methodId) {
        TraceTag traceTag = getOrCreateTraceTag();
        // Nothing is tracked when beginIntrospection returns false; the finally block pairs every
        // successful begin with endIntrospection, including the early return below.
        if (traceTag.beginIntrospection()) {
            try {
                if (sourceTaintInfo == null) {
                    sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                    if (sourceTaintInfo == null) {
                        return;
                    }
                }
                taintedObjectsTracker.trackCopy(source, sourceTaintInfo, target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * source.length() is read after the null check on the TaintInfo, so a null source with
     * non-null taint info would throw here.
     */
    public void TrackAppend(CharSequence source, TaintInfo sourceTaintInfo, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (sourceTaintInfo == null) {
            return;
        }
        trackAppendImpl(source, source.length(), sourceTaintInfo, target, methodId);
    }

    /**
     * Sources that are not CharSequence instances, including null, are ignored because their
     * length cannot be read for the offset calculation.
     */
    public void TrackAppendNoField(Object sourceObject, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (!(sourceObject instanceof CharSequence)) {
            return;
        }
        CharSequence source = (CharSequence) sourceObject;
        trackAppendImpl(source, source.length(), null, target, methodId);
    }

    /**
     * A char array's own length is the appended length; null arrays are ignored.
     */
    public void TrackAppendCharArray(char[] source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null) {
            return;
        }
        trackAppendImpl(source, source.length, null, target, methodId);
    }

    /**
     * Expects the append to have already happened, so the appended text sits at the end of target.
     */
    private void trackAppendImpl(Object source, int sourceLength, TaintInfo sourceTaintInfo, CharSequence target, long methodId) {
        // Appending nothing moves no characters, so there is nothing to track.
        if (sourceLength == 0) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {

                if (sourceTaintInfo == null) {
                    sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                    if (sourceTaintInfo == null) {
                        return;
                    }
                }
                // The appended text ends where target ends, so its start is the target length
                // minus the source length; for example target "abcXYZ" (6) after appending "XYZ"
                // (3) gives offset 3.
                int offset = target.length() - sourceLength;
                taintedObjectsTracker.trackAppend(source, sourceTaintInfo, target, offset, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    public void TrackAppendSubSequenceNoField(Object source, int fromIndex, int toIndex, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        trackAppendWithRange(source, fromIndex, toIndex, target, methodId);
    }

    /**
     * Turns the (start, length) form into (from, to): fromIndex 2 with lengthOfRange 3 becomes the
     * range 2 to 5.
     */
    public void TrackAppendCharArrayWithRange(char[] source, int fromIndex, int lengthOfRange, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        trackAppendWithRange(source, fromIndex, fromIndex + lengthOfRange, target, methodId);
    }

    /**
     * Copies only the taint of source[fromIndex, toIndex) to the end of target; empty or inverted
     * ranges are ignored.
     */
    private void trackAppendWithRange(Object source, int fromIndex, int toIndex, CharSequence target, long methodId) {
        if (source == null) {
            return;
        }
        if (toIndex <= fromIndex) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                if (sourceTaintInfo != null) {
                    // A null result is treated as the slice carrying no taint, and nothing is
                    // recorded.
                    TaintInfo subRangeTaintInfo = sourceTaintInfo.substring(fromIndex, toIndex);
                    if (subRangeTaintInfo != null) {
                        int lengthOfRange = toIndex - fromIndex;
                        // The slice sits at the end of target: with a 10-character target and a
                        // 3-character slice, it starts at 7.
                        int offset = target.length() - lengthOfRange;
                        taintedObjectsTracker.trackAppend(source, subRangeTaintInfo, target, offset, methodId);
                    }
                }
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Looks up both halves separately and calls the tracker once if either carries taint, passing
     * the other's info as null when it has none.
     */
    public void TrackConcatNoField(CharSequence sourceA, String sourceB, String target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        // An empty result cannot carry any taint, so the lookups are skipped.
        if (target.length() == 0) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                TaintInfo sourceTaintInfoA = taintedObjectsTracker.getTaintInfo(sourceA);
                TaintInfo sourceTaintInfoB = taintedObjectsTracker.getTaintInfo(sourceB);
                if (sourceTaintInfoA != null || sourceTaintInfoB != null) {
                    taintedObjectsTracker.trackConcat(sourceA, sourceTaintInfoA, sourceB, sourceTaintInfoB, target, methodId);
                }
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Returns the source's length in every branch that reaches the end, whether or not it was
     * tainted or tracked; a null source returns 4 and a zero-length source returns 0, both without
     * tracking.
     */
    public int TrackStringConcatFactoryNoField(CharSequence sourceString, CharSequence target, int offset, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (sourceString == null) {
            return 4;
        }
        int length = sourceString.length();
        if (length == 0) {
            return 0;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(sourceString);
                if (sourceTaintInfo != null) {
                    // Unlike trackAppendImpl, the start position in target is supplied by the
                    // caller through offset rather than derived from target's length.
                    taintedObjectsTracker.trackAppend(sourceString, sourceTaintInfo, target, offset, methodId);
                }
            } finally {
                traceTag.endIntrospection();
            }
        }
        return length;
    }

    public void TrackSubString(CharSequence source, TaintInfo sourceTaintInfo, CharSequence target, int fromIndex, int optionalToIndex, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (sourceTaintInfo == null) {
            return;
        }
        trackSubStringImpl(source, sourceTaintInfo, target, fromIndex, optionalToIndex, methodId);
    }

    /**
     * An empty result is rejected before trackSubStringImpl, since no characters can carry taint.
     */
    public void TrackSubStringNoField(CharSequence source, CharSequence target, int fromIndex, int optionalToIndex, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (target.length() == 0) {
            return;
        }
        trackSubStringImpl(source, null, target, fromIndex, optionalToIndex, methodId);
    }

    /**
     * optionalToIndex of -1 stands for "to the end of source": with source "hello" and fromIndex
     * 1, toIndex becomes 5.
     */
    private void trackSubStringImpl(CharSequence source, TaintInfo sourceTaintInfo, CharSequence target, int fromIndex, int optionalToIndex, long methodId) {
        int toIndex = optionalToIndex == -1 ? source.length() : optionalToIndex;
        // Skips empty or inverted ranges, and the case where the operation returned the same
        // instance covering all of source, where the taint is already in place.
        if ((toIndex <= fromIndex) || ((source == target) && (fromIndex == 0) && (toIndex == source.length()))) {
            return;
        }

        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                if (sourceTaintInfo == null) {
                    sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                    if (sourceTaintInfo == null) {
                        return;
                    }
                }
                taintedObjectsTracker.trackSubstring(source, sourceTaintInfo, fromIndex, toIndex, target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Skips when the operation returned the source instance itself, since its taint is unchanged.
     */
    public void ChangeCase(CharSequence source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == target) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                if (sourceTaintInfo != null) {
                    // With equal lengths each character keeps its position, so the ranges are
                    // copied as they are; a length change means positions no longer line up and
                    // the tracker is told so instead.
                    if (source.length() == target.length()) {
                        taintedObjectsTracker.trackCopy(source, sourceTaintInfo, target, methodId);
                    } else {
                        // case change altered the length of the sequence
                        taintedObjectsTracker.trackCharExpansionOrReduction(source, target, methodId);
                    }
                }
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Same split as the copy methods: this form trusts the caller's TaintInfo, and the NoField
     * form looks it up.
     */
    public void TrackTrim(CharSequence source, TaintInfo sourceTaintInfo, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (sourceTaintInfo == null) {
            return;
        }
        trackTrimImpl(source, sourceTaintInfo, target, methodId);
    }

    public void TrackTrimNoField(CharSequence source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        trackTrimImpl(source, null, target, methodId);
    }

    private void trackTrimImpl(CharSequence source, TaintInfo sourceTaintInfo, CharSequence target, long methodId) {
        // The same instance means nothing was trimmed, and an empty result has no characters to
        // carry taint.
        if ((source == target) || (target.length() == 0)) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                if (sourceTaintInfo == null) {
                    sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                    if (sourceTaintInfo == null) {
                        return;
                    }
                }
                // Finds where the result starts inside source by searching for its first
                // character, then treats the result as a substring of that length; for source "
                // ab " and target "ab", from is 2 and to is 4.
                int from = indexOf(source, target.charAt(0));
                // If the first character cannot be found the position is unknown, so no taint is
                // recorded.
                if (from == -1) {
                    return;
                }

                int to = from + target.length();
                taintedObjectsTracker.trackSubstring(source, sourceTaintInfo, from, to, target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Builds and returns the joined string itself rather than only observing one already made, so
     * its taint can be recorded as it is assembled.
     */
    public String TrackJoinArrayNoField(CharSequence delimiter, CharSequence[] elements, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        try {
            // A null delimiter or array is logged to the alert submitter and the same
            // NullPointerException is thrown on to the caller.
            requireNonNull(delimiter, "delimiter");
            requireNonNull(elements, "elements");
        } catch (NullPointerException npe) {
            FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(TrackingIntrospection.class, "Unexpected null deliminator or elements", npe);
            throw npe;
        }

        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                TrackingStringJoiner stringJoiner = new TrackingStringJoiner(delimiter);
                // Null elements are passed on to the joiner, where StringBuilder.append writes
                // them as the text "null" and getTaintInfo treats them as untainted.
                for (CharSequence cs : elements) {
                    stringJoiner.add(cs);
                }
                return stringJoiner.toTaintedString();
            } catch (Throwable ex) {
                FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(TrackingIntrospection.class, "Processing of array via TrackingStringJoiner failed", ex);
                utils.rethrowIfNecessary(ex);
                return null;
            } finally {
                traceTag.endIntrospection();
            }
        }
        // Reached only when beginIntrospection returns false, in which case no string is built.
        return null;
    }

    /**
     * Same flow as the array variant but over an Iterable, whose iterator may fail during the
     * loop.
     */
    public String TrackJoinIterableNoField(CharSequence delimiter, Iterable<? extends CharSequence> elements, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        try {
            requireNonNull(delimiter, "delimiter");
            requireNonNull(elements, "elements");
        } catch (NullPointerException npe) {
            FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(TrackingIntrospection.class, "Unexpected null deliminator or elements", npe);
            throw npe;
        }

        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                TrackingStringJoiner stringJoiner = new TrackingStringJoiner(delimiter);
                for (CharSequence cs : elements) {
                    stringJoiner.add(cs);
                }
                return stringJoiner.toTaintedString();
            } catch (ConcurrentModificationException e) {
                throw e;
            } catch (Throwable ex) {
                FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(TrackingIntrospection.class, "Processing of iterable via TrackingStringJoiner failed", ex);
                utils.rethrowIfNecessary(ex);
                return null;
            } finally {
                traceTag.endIntrospection();
            }
        }
        return null;
    }

    /**
     * Joins elements with a delimiter while collecting each piece's taint ranges and validated
     * ranges, shifted to where that piece lands in the joined text.
     */
    private static final class TrackingStringJoiner {

        private final CharSequence delimiter;
        /**
         * Looked up once in the constructor and reused for every delimiter inserted.
         */
        private final TaintInfo delimiterTaintInfo;

        /**
         * Stays null until the first add, so toTaintedString can tell "no elements" apart from
         * "elements that joined to empty text".
         */
        private StringBuilder value;
        /**
         * Created together with value on the first add; validatedRanges is created only when some
         * piece has validation.
         */
        private List<Range> taintRanges;
        private List<ValidatedRange> validatedRanges;

        TrackingStringJoiner(CharSequence delimiter) {
            this.delimiter = delimiter;
            this.delimiterTaintInfo = getTaintInfo(delimiter);
            value = null;
            taintRanges = null;
        }

        /**
         * Returns null for a null sequence or when the lookup fails; failures are logged and may
         * be rethrown by rethrowIfNecessary.
         */
        private static TaintInfo getTaintInfo(CharSequence seq) {
            if (seq == null) {
                return null;
            }
            try {
                return TrackingIntrospection.taintedObjectsTracker.getTaintInfo(seq);
            } catch (Throwable ex) {
                FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(TrackingStringJoiner.class, "Retrieval of taint into failed", ex);
                TrackingIntrospection.utils.rethrowIfNecessary(ex);
            }
            return null;
        }

        /**
         * Shifts every range of taintInfo by offset, the position where that piece starts in the
         * joined text; untainted pieces add nothing.
         */
        private void addTaintInfo(TaintInfo taintInfo, int offset) {
            if ((taintRanges == null) || (taintInfo == null)) {
                return;
            }
            for (Range range : taintInfo.getRanges()) {
                taintRanges.add(range.offset(offset));
            }
            if (taintInfo.hasValidation()) {
                if (validatedRanges == null) {
                    // Sized from the first validated piece's count; later pieces may grow it
                    // further.
                    validatedRanges = new ArrayList<>(taintInfo.getValidatedRangesCount());
                }
                for (ValidatedRange srange : taintInfo.getValidatedRanges()) {
                    validatedRanges.add(srange.offset(offset));
                }
            }
        }

        /**
         * The delimiter goes only between elements: the first call just creates the buffers, and
         * later calls add the delimiter before the element.
         */
        public void add(CharSequence newElement) {
            if (value == null) {
                value = new StringBuilder();
                taintRanges = new ArrayList<>();
            } else {
                // Offsets are taken before each append, so they mark where the appended text
                // begins: joining "a" and "bc" with ", " shifts the delimiter's ranges by 1 and
                // those of "bc" by 3, giving "a, bc".
                addTaintInfo(delimiterTaintInfo, value.length());
                value.append(delimiter);
            }

            addTaintInfo(getTaintInfo(newElement), value.length());
            value.append(newElement);
        }

        /**
         * No elements yield an empty string; untainted joins return the plain string without
         * tracking.
         */
        public String toTaintedString() {
            if (value == null) {
                return "";
            } else {
                String returnString = value.toString();
                // Validated ranges alone do not cause tracking; only the presence of taint ranges
                // does.
                if (taintRanges == null || taintRanges.isEmpty()) {
                    return returnString;
                } else {
                    try {
                        // Given an empty list so createTaintInfo always receives a non-null
                        // collection.
                        if (validatedRanges == null) {
                            validatedRanges = Collections.emptyList();
                        }
                        TaintInfo returnStringTaintInfo = TaintInfo.createTaintInfo(taintRanges, validatedRanges, returnString);
                        TrackingIntrospection.taintedObjectsTracker.trackJoin(returnStringTaintInfo, returnString);
                    } catch (Throwable ex) {
                        // On failure the string is still returned, just without recorded taint,
                        // unless rethrowIfNecessary throws.
                        FlawFinderSensor.get().getAttackDetectionSupportAlertSubmitter().logAndSubmit(TrackingStringJoiner.class, "Conversion to tainted String failed", ex);
                        TrackingIntrospection.utils.rethrowIfNecessary(ex);
                    }
                    return returnString;
                }
            }
        }
    }

    /**
     * Each conversion entry point drops null and zero-length sides first, so convert always
     * receives non-empty inputs.
     */
    public void ConvertByteArrayToString(byte[] source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null) {
            return;
        }
        if (source.length == 0 || target.length() == 0) {
            return;
        }
        convert(source, source.length, target, target.length(), false, methodId);
    }

    public void ConvertByteArrayToStringWithOffset(byte[] source, int offset, int length, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null) {
            return;
        }
        if (source.length == 0 || target.length() == 0) {
            return;
        }
        // Partial when only a slice of the array was decoded: offset 0 with length 10 on a 10-byte
        // array is not partial, while offset 2 is; the full array length is still passed, with the
        // flag marking the slice.
        boolean isPartial = offset != 0 || length != source.length;
        convert(source, source.length, target, target.length(), isPartial, methodId);
    }

    public void ConvertStringToString(CharSequence source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        // The same instance on both sides means no conversion took place, so taint stays where it
        // is.
        if (source == null || target == null || source == target) {
            return;
        }
        if (source.length() == 0 || target.length() == 0) {
            return;
        }
        convert(source, source.length(), target, target.length(), false, methodId);
    }

    public void ConvertByteArrayToByteArray(byte[] source, byte[] target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null || source == target) {
            return;
        }
        if (source.length == 0 || target.length == 0) {
            return;
        }
        convert(source, source.length, target, target.length, false, methodId);
    }

    public void ConvertStringToByteArray(CharSequence source, byte[] target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null) {
            return;
        }
        if (source.length() == 0 || target.length == 0) {
            return;
        }
        convert(source, source.length(), target, target.length, false, methodId);
    }

    /**
     * Leaves it to the tracker to relate the two lengths, which may differ when one character maps
     * to several bytes or the reverse.
     */
    private void convert(Object source, int sourceLength, Object target, int targetLength, boolean isPartial, long methodId) {
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                taintedObjectsTracker.trackConversion(source, sourceLength, target, targetLength, isPartial, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    public void ConvertCharArrayToString(char[] source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null) {
            return;
        }
        if (source.length == 0 || target.length() == 0) {
            return;
        }
        // Here the taint lookup happens before beginIntrospection, so untainted arrays return
        // without touching the trace tag.
        TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
        if (sourceTaintInfo == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                // char[] to String keeps one character per position, so a plain copy of the ranges
                // is enough.
                taintedObjectsTracker.trackCopy(source, sourceTaintInfo, target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    public void ConvertCharArrayToStringWithOffset(char[] source, int offset, int count, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null) {
            return;
        }
        if (source.length == 0 || target.length() == 0) {
            return;
        }
        TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
        if (sourceTaintInfo == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                // The result covers source[offset, offset + count): offset 3 with count 4 is the
                // range 3 to 7.
                taintedObjectsTracker.trackSubstring(source, sourceTaintInfo, offset, offset + count, target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    public void ConvertStringToCharArray(CharSequence source, char[] target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null) {
            return;
        }
        if (source.length() == 0 || target.length == 0) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                if (sourceTaintInfo != null) {
                    taintedObjectsTracker.trackCopy(source, sourceTaintInfo, target, methodId);
                }
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Skips empty sources and the case where the result is the same instance as source, which is
     * what the operation returns when no character changed.
     */
    public void TrackReplaceChar(CharSequence source, TaintInfo sourceTaintInfo, String target, char oldChar, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || source.length() == 0 || source == target) {
            return;
        }
        if (sourceTaintInfo == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                taintedObjectsTracker.trackReplaceChar(source, sourceTaintInfo, target, oldChar, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    public void TrackReplaceCharNoField(CharSequence source, String target, char oldChar, long methodId, String methodTag) {
        // The taint lookup runs here before statistics are counted and outside the introspection
        // guard.
        TrackReplaceChar(source, taintedObjectsTracker.getTaintInfo(source), target, oldChar, methodId, methodTag);
    }

    /**
     * Decides whether replacement sits verbatim at the end of the buffer; if so it is tracked as a
     * plain append, otherwise its taint is spread over the buffer as an unclear modification.
     */
    public void TrackAppendReplacement(String replacement, TaintInfo replacementTaintInfo, CharSequence stringBufferOrBuilder, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (replacementTaintInfo == null) {
            return;
        }
        boolean isRegex = false;
        // A buffer shorter than replacement cannot end with it, so that case falls straight into
        // the unclear path.
        if ((stringBufferOrBuilder.length() >= replacement.length())) {
            int stringBufferStart = stringBufferOrBuilder.length() - replacement.length();
            for (int i = 0; i < replacement.length(); i++) {
                // Compares replacement against the buffer's tail character by character: buffer
                // "foo-bar" with replacement "bar" compares from index 4 and matches, so it
                // becomes an append at offset 4.
                if (replacement.charAt(i) != stringBufferOrBuilder.charAt(stringBufferStart + i)) {
                    isRegex = true;
                    break;
                }
            }
        } else {
            isRegex = true;
        }
        if (!isRegex) {
            trackAppendImpl(replacement, replacement.length(), replacementTaintInfo, stringBufferOrBuilder, methodId);
        } else {
            TraceTag traceTag = getOrCreateTraceTag();
            if (traceTag.beginIntrospection()) {
                try {
                    // When the appended text differs from replacement, positions cannot be mapped,
                    // so the tracker only records that the buffer received taint from replacement.
                    taintedObjectsTracker.trackUnclearTargetFromSource(replacement, replacementTaintInfo, stringBufferOrBuilder, methodId);
                } finally {
                    traceTag.endIntrospection();
                }
            }
        }
    }

    public void TrackAppendReplacementNoField(String replacement, CharSequence stringBufferOrBuilder, long methodId, String methodTag) {
        TrackAppendReplacement(replacement, taintedObjectsTracker.getTaintInfo(replacement), stringBufferOrBuilder, methodId, methodTag);
    }

    public void TrackCharSequenceToCharArrayWithOffset(CharSequence source, int srcBegin, int srcEnd, char[] target, int dstBegin, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null) {
            return;
        }
        // The same bounds CharSequence-to-char[] copying enforces; out-of-range arguments return
        // without tracking. For example srcBegin 1, srcEnd 4 and dstBegin 2 need a target of at
        // least 5 chars.
        if (srcBegin < 0 || dstBegin < 0 || srcBegin > srcEnd || srcEnd > source.length() || (dstBegin + srcEnd - srcBegin) > target.length) {
            return;
        }
        TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
        if (sourceTaintInfo == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                // dstBegin tells the tracker where in the array the copied range starts, since it
                // need not start at index 0.
                taintedObjectsTracker.trackSubstringWithOffset(source, sourceTaintInfo, srcBegin, srcEnd, dstBegin, target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Only shrinking is tracked: oldLength 10 with newLength 4 cuts the taint, while growing or an
     * unchanged length returns; a negative oldLength bypasses that check and tracking goes on.
     */
    public void TrackCharSequenceSetLength(CharSequence source, int oldLength, int newLength, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null) {
            return;
        }
        if (newLength < 0) {
            return;
        }
        if (oldLength >= 0 && oldLength <= newLength) {
            return;
        }
        TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
        if (sourceTaintInfo == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                taintedObjectsTracker.trackSetLength(source, sourceTaintInfo, newLength, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * sourceTaintInfo is passed on as received, even when null, for the tracker to handle.
     */
    public void TrackUnclearTargetFromSource(Object source, TaintInfo sourceTaintInfo, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null || source == target) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                taintedObjectsTracker.trackUnclearTargetFromSource(source, sourceTaintInfo, target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    public void TrackUnclearTargetFromSourceNoField(Object source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null || target == null || source == target) {
            return;
        }

        // When TaintInfoStore fields are enabled every source is looked up; when they are
        // disabled, only types canBeTainted accepts.
        if (!isTaintInfoStoreFieldsDisabled || canBeTainted(source)) { // skip source types that cannot be tainted
            // Reads TaintInfoStore directly, not through the tracker, and before the introspection
            // guard.
            TaintInfo sourceTaintInfo = TaintInfoStore.get(source);
            if (sourceTaintInfo == null) {
                return;
            }
            TraceTag traceTag = getOrCreateTraceTag();
            if (traceTag.beginIntrospection()) {
                try {
                    taintedObjectsTracker.trackUnclearTargetFromSource(source, sourceTaintInfo, target, methodId);
                } finally {
                    traceTag.endIntrospection();
                }
            }
        }
    }

    /**
     * Each tainted source in the iterable is reported to target separately; nulls and the target
     * itself are skipped.
     */
    public void TrackUnclearTargetFromIterableSourceNoField(Iterable<Object> sources, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (sources == null || target == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                // The whole loop runs under one introspection guard, so a failure part way through
                // still reaches endIntrospection.
                for (Object source : sources) {
                    if (source == null || source == target) {
                        continue;
                    }
                    TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                    if (sourceTaintInfo != null) {
                        taintedObjectsTracker.trackUnclearTargetFromSource(source, sourceTaintInfo, target, methodId);
                    }
                }
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Array form of the iterable variant, with the same skipping of nulls and of the target
     * itself.
     */
    public void TrackUnclearTargetFromArraySourceNoField(Object[] sources, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (sources == null || target == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                for (Object source : sources) {
                    if (source == null || source == target) {
                        continue;
                    }
                    TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
                    if (sourceTaintInfo != null) {
                        taintedObjectsTracker.trackUnclearTargetFromSource(source, sourceTaintInfo, target, methodId);
                    }
                }
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * One tainted source spreads to every non-null target in the array; the lookup happens once,
     * before the loop.
     */
    public void TrackUnclearArrayTargetFromSourceNoField(Object source, CharSequence[] targets, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (source == null) {
            return;
        }
        if (targets == null) {
            return;
        }
        TaintInfo sourceTaintInfo = taintedObjectsTracker.getTaintInfo(source);
        if (sourceTaintInfo == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                for (CharSequence target : targets) {
                    if (target == null) {
                        continue;
                    }
                    taintedObjectsTracker.trackUnclearTargetFromSource(source, sourceTaintInfo, target, methodId);
                }
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Reports that target was changed in an untracked way, with no source involved.
     */
    public void TrackUnclearModification(CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (target == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                taintedObjectsTracker.trackUnclearModification(target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Unlike the other source-based methods, source is not checked for null or looked up here; it
     * is passed to the tracker unchanged.
     */
    public void TrackUnclearModificationWithSource(Object source, CharSequence target, long methodId, String methodTag) {
        handleStatistics(methodId, methodTag, false);
        if (target == null) {
            return;
        }
        TraceTag traceTag = getOrCreateTraceTag();
        if (traceTag.beginIntrospection()) {
            try {
                taintedObjectsTracker.trackUnclearModificationWithSource(source, target, methodId);
            } finally {
                traceTag.endIntrospection();
            }
        }
    }

    /**
     * Counts the call only when the native statistics option is on; every caller in this class
     * passes captureStackTrace as false.
     */
    private static void handleStatistics(long methodId, String methodTag, boolean captureStackTrace) {
        if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
            StatisticsIntrospectionWrapper.Count(methodId, methodTag, captureStackTrace);
        }
    }

    /**
     * Linear scan that returns the first match's index, or -1 when needle does not occur or hay is
     * empty.
     */
    private int indexOf(CharSequence hay, char needle) {
        for (int i = 0; i < hay.length(); i++) {
            if (hay.charAt(i) == needle) {
                return i;
            }
        }

        return -1;
    }
}
