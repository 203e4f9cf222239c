package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.Statistics;
import com.dynatrace.agent.introspection.casp.flawfinder.store.HttpRequestContext;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoStore;

import java.util.BitSet;

/**
 * Process-wide singleton that records how taint moves between strings, builders and arrays by
 * writing TaintInfo into TaintInfoStore.
 */
public class TaintedObjectsTracker {
    private static final TaintedObjectsTracker INSTANCE = new TaintedObjectsTracker();

    private TaintedObjectsTracker() {
    }

    public static TaintedObjectsTracker get() {
        return INSTANCE;
    }

    /**
     * Empty sequences are never tracked, because an empty value has no positions to hold taint
     * ranges.
     */
    public static boolean isTrackable(CharSequence charSequence) {
        return charSequence.length() != 0;
    }

    /**
     * Taints the provided string from source.
     */
    public void taintSource(ProtobufEnums.SOURCE_TYPE sourceType, CharSequence source, long methodId, HttpRequestContext context, String key) {
        // do not taint a string that is already tainted
        TaintInfo prevTaintInfo = TaintInfoStore.get(source);
        // An existing taint is kept, so the first source to reach an object wins and later sources
        // are only logged.
        if (prevTaintInfo == null) {
            TaintInfo taintInfo = createTaintInfo(sourceType, key, source, context, methodId);
            FlawFinderDebugLog.source(sourceType, source, taintInfo, methodId);
            TaintInfoStore.set(source, taintInfo);
        } else {
            FlawFinderDebugLog.skipSource(sourceType, source, prevTaintInfo, methodId);
        }
    }

    /**
     * Taints the provided string from source with a single range from start to end.
     */
    public void taintSourceWithRange(ProtobufEnums.SOURCE_TYPE sourceType, CharSequence source, int from, int to, boolean isPrecise, long methodId) {
        // do not taint a string that is already tainted
        TaintInfo prevTaintInfo = TaintInfoStore.get(source);
        if (prevTaintInfo == null) {
            TaintInfo taintInfo = TaintInfo.createSourceWithRange(sourceType, source, from, to, isPrecise, methodId);
            FlawFinderDebugLog.source(sourceType, source, taintInfo, methodId);
            TaintInfoStore.set(source, taintInfo);
        } else {
            FlawFinderDebugLog.skipSource(sourceType, source, prevTaintInfo, methodId);
        }
    }


    /**
     * Creates an HTTP Source if possible. Otherwise, creates a plain source of the given type.
     */
    private static TaintInfo createTaintInfo(ProtobufEnums.SOURCE_TYPE sourceType, String key, CharSequence source, HttpRequestContext context, long methodId) {
        // An HTTP source needs both a context and its request info; if either is missing, a plain
        // source of the same type is created.
        if (context != null && context.getRequestInfo() != null) {
            return TaintInfo.createHttpSource(sourceType, context.getRequestId(), key, source, context.getRequestInfo(), methodId);
        }
        return TaintInfo.createSource(sourceType, source, methodId);
    }

    /**
     * Taints the provided byte[] array from source.
     */
    public void taintByteArraySource(ProtobufEnums.SOURCE_TYPE sourceType, byte[] source, long methodId) {
        TaintInfo prevTaintInfo = TaintInfoStore.get(source);
        if (prevTaintInfo == null) {
            TaintInfo taintInfo = TaintInfo.createArraySource(sourceType, source, methodId);
            FlawFinderDebugLog.source(sourceType, source, taintInfo, methodId);
            TaintInfoStore.set(source, taintInfo);
        } else {
            FlawFinderDebugLog.skipSource(sourceType, source, prevTaintInfo, methodId);
        }
    }

    /**
     * Taints the provided char[] array from source.
     */
    public void taintCharArraySource(ProtobufEnums.SOURCE_TYPE sourceType, char[] source, long methodId) {
        TaintInfo prevTaintInfo = TaintInfoStore.get(source);
        if (prevTaintInfo == null) {
            TaintInfo taintInfo = TaintInfo.createArraySource(sourceType, source, methodId);
            FlawFinderDebugLog.source(sourceType, source, taintInfo, methodId);
            TaintInfoStore.set(source, taintInfo);
        } else {
            FlawFinderDebugLog.skipSource(sourceType, source, prevTaintInfo, methodId);
        }
    }

    /**
     * Copies the taint range from source to target.
     */
    public void trackCopy(Object source, TaintInfo sourceTaintInfo, Object target, long methodId) {
        // The same TaintInfo instance is stored for the target, so source and target share one
        // taint record.
        FlawFinderDebugLog.track(source, sourceTaintInfo, target, sourceTaintInfo, methodId);
        TaintInfoStore.set(target, sourceTaintInfo);
    }

    /**
     * Validates the provided string and adds this range to TaintInfo.
     */
    public void trackValidation(CharSequence validatedString, TaintInfo targetTaintInfo, ProtobufEnums.SANITIZATION_TYPE validationType, long methodId) {
        // A null result from validate means nothing changed, and the stored info is then left as
        // it is.
        TaintInfo newTargetTaintInfo = targetTaintInfo.validate(validatedString.length(), validationType);
        if (newTargetTaintInfo != null) {
            FlawFinderDebugLog.validate(validatedString, targetTaintInfo, validatedString, newTargetTaintInfo, methodId);
            TaintInfoStore.set(validatedString, newTargetTaintInfo);
        }
    }

    /**
     * Replace the char in source and update the taint information.
     */
    public void trackReplaceChar(CharSequence source, TaintInfo sourceTaintInfo, String target, char oldChar, long methodId) {
        // calculate matches
        BitSet matchIndices = new BitSet(source.length());
        // Marks every position holding oldChar. For example, replacing 'a' in "banana" sets the
        // bits at 1, 3 and 5.
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == oldChar) {
                matchIndices.set(i);
            }
        }
        // directly return if no matches
        if (matchIndices.isEmpty()) {
            // With no matches the target equals the source text, and it gets no taint info from
            // this call.
            return;
        }
        // calculate new taint information
        TaintInfo targetTaintInfo = sourceTaintInfo.replaceChar(matchIndices, source.length());
        if (targetTaintInfo != null) {
            FlawFinderDebugLog.track(source, sourceTaintInfo, target, targetTaintInfo, methodId);
            TaintInfoStore.set(target, targetTaintInfo);
        }
    }

    public void trackJoin(TaintInfo targetTaintInfo, Object target) {
        TaintInfoStore.set(target, targetTaintInfo);
    }

    public void trackAppend(Object sourceObject, TaintInfo sourceTaintInfo, CharSequence target, int offset, long methodId) {
        // An empty target has nothing to track, so the call returns before touching the store.
        if (!isTrackable(target)) {
            return;
        }

        if (sourceObject == target) {
            // Since source is the same object as target, any change to target
            // also changes source, so the appended range cannot be tracked here.
            return;
        }

        // The source ranges are shifted by offset, the position where the appended text begins in
        // target. For example, a range 0..3 appended at offset 5 becomes 5..8.
        TaintInfo currentTaintInfo = TaintInfoStore.get(target);
        if (currentTaintInfo == null) {
            //source/target combination is entirely new, so we create new info for target
            TaintInfo targetTaintInfo = sourceTaintInfo.addOffset(offset);

            //connect offset source range to our target
            FlawFinderDebugLog.track(sourceObject, sourceTaintInfo, target, targetTaintInfo, methodId);
            // New ranges are merged only while both the range count and the validated-range count
            // stay below optionMaxNumRangesPerTaintInfoJava; past that limit the append is counted
            // and skipped, which bounds memory per object.
            TaintInfoStore.set(target, targetTaintInfo);
        } else if (currentTaintInfo.getRanges().size() < AgentOptions.optionMaxNumRangesPerTaintInfoJava && currentTaintInfo.getValidatedRangesCount() < AgentOptions.optionMaxNumRangesPerTaintInfoJava) {
            // target exists and the max-number of ranges is not yet exceeded.
            // merge with target (later append)
            // do not merge when there are too many ranges for the object
            TaintInfo targetTaintInfo = currentTaintInfo.mergeWithOffset(sourceTaintInfo, offset);

            //connect offset source range to our target
            FlawFinderDebugLog.track(sourceObject, sourceTaintInfo, target, targetTaintInfo, methodId);
            // mergeWithOffset may return the same instance, and in that case the store is not
            // written again.
            if (currentTaintInfo != targetTaintInfo) {
                TaintInfoStore.set(target, targetTaintInfo);
            }
        } else {
            Statistics.count(methodId, "skipTrack(trackAppend, maxNumRanges)");
            FlawFinderDebugLog.skipTrack(sourceObject, sourceTaintInfo, target, currentTaintInfo, methodId);
        }
    }

    public void trackConcat(CharSequence sourceA, TaintInfo sourceTaintInfoA, String sourceB, TaintInfo sourceTaintInfoB, String target, long methodId) {
        // The ranges of sourceB are shifted by the length of sourceA, because target is sourceA
        // followed by sourceB.
        if (sourceTaintInfoA == null && sourceTaintInfoB == null) {
            // no string is tainted, so we are done
            return;
        } else if (sourceTaintInfoA != null && sourceTaintInfoB != null) {
            // connect sourceA and sourceB with offset
            TaintInfo targetTaintInfo = sourceTaintInfoA.mergeWithOffset(sourceTaintInfoB, sourceA.length());
            // keep connection of sourceA and sourceB to target
            FlawFinderDebugLog.track(sourceA, sourceTaintInfoA, target, targetTaintInfo, methodId);
            FlawFinderDebugLog.track(sourceB, sourceTaintInfoB, target, targetTaintInfo, methodId);
            TaintInfoStore.set(target, targetTaintInfo);
        } else if (sourceTaintInfoA != null) {
            // When only A is tainted, its ranges already start at 0 in target, so its info is
            // reused without an offset.
            FlawFinderDebugLog.track(sourceA, sourceTaintInfoA, target, sourceTaintInfoA, methodId);
            TaintInfoStore.set(target, sourceTaintInfoA);
        } else {
            // When only B is tainted, its ranges are shifted by the length of sourceA. For
            // example, "abc" + B moves B's range 0..2 to 3..5.
            TaintInfo targetTaintInfo = sourceTaintInfoB.addOffset(sourceA.length());
            FlawFinderDebugLog.track(sourceB, sourceTaintInfoB, target, targetTaintInfo, methodId);
            TaintInfoStore.set(target, targetTaintInfo);
        }
    }

    /**
     * Keeps only the ranges inside fromIndex..toIndex. A null result means no taint falls in the
     * slice, and target is left untouched.
     */
    public void trackSubstring(Object source, TaintInfo sourceTaintInfo, int fromIndex, int toIndex, CharSequence target, long methodId) {
        if (!isTrackable(target)) {
            return;
        }

        // Try to change edge ranges.
        TaintInfo targetTaintInfo = sourceTaintInfo.substring(fromIndex, toIndex);
        if (targetTaintInfo != null) {
            FlawFinderDebugLog.track(source, sourceTaintInfo, target, targetTaintInfo, methodId);
            TaintInfoStore.set(target, targetTaintInfo);
        }
    }

    /**
     * The sliced ranges are then shifted to where they land in the char[] target.
     */
    public void trackSubstringWithOffset(Object source, TaintInfo sourceTaintInfo, int fromIndex, int toIndex, int offset, char[] target, long methodId) {
        // Try to change edge ranges.
        TaintInfo targetTaintInfo = sourceTaintInfo.substring(fromIndex, toIndex);
        if (targetTaintInfo != null) {
            targetTaintInfo = targetTaintInfo.addOffset(offset);
            FlawFinderDebugLog.track(source, sourceTaintInfo, target, targetTaintInfo, methodId);
            TaintInfoStore.set(target, targetTaintInfo);
        }
    }

    public void trackSetLength(CharSequence source, TaintInfo sourceTaintInfo, int newLength, long methodId) {
        // Truncation is treated as the substring 0..newLength. Unlike trackSubstring, the result
        // is stored even when it is null.
        TaintInfo targetTaintInfo = sourceTaintInfo.substring(0, newLength);
        FlawFinderDebugLog.track(source, sourceTaintInfo, source, targetTaintInfo, methodId);
        TaintInfoStore.set(source, targetTaintInfo);
    }

    /**
     * With isPartial, precise positions are given up and the whole target length is marked
     * imprecise; otherwise the ranges are mapped from sourceLength to targetLength.
     */
    public void trackConversion(Object source, int sourceLength, Object target, int targetLength, boolean isPartial, long methodId) {
        TaintInfo sourceTaintInfo = TaintInfoStore.get(source);
        if (sourceTaintInfo != null) {
            TaintInfo targetTaintInfo;
            // check for partial conversion
            if (isPartial) {
                Statistics.countImprecise(methodId, "markImprecise(trackConversion)");
                targetTaintInfo = sourceTaintInfo.markImprecise(0, targetLength);
            } else {
                targetTaintInfo = sourceTaintInfo.convert(sourceLength, targetLength, methodId);
            }
            FlawFinderDebugLog.track(source, sourceTaintInfo, target, targetTaintInfo, methodId);
            TaintInfoStore.set(target, targetTaintInfo);
        }
    }

    public void trackCharExpansionOrReduction(CharSequence source, CharSequence target, long methodId) {
        if (target == null) {
            return;
        }

        if (!isTrackable(target)) {
            return;
        }

        TaintInfo sourceTaintInfo = TaintInfoStore.get(source);
        if (sourceTaintInfo == null) {
            // source is not tainted, nothing to track
            return;
        }

        // check for whole string taint
        boolean isFullTaint = sourceTaintInfo.getRanges().size() == 1
                && sourceTaintInfo.getRanges().get(0).getStart() == 0
                && sourceTaintInfo.getRanges().get(0).getEnd() == source.length();

        TaintInfo targetTaintInfo;
        if (isFullTaint) {
            // assume uppercase or lowercase conversion to keep full-taint
            targetTaintInfo = sourceTaintInfo.convert(source.length(), target.length(), methodId);
        } else {
            Statistics.countImprecise(methodId, "markImprecise(trackCharExpansionOrReduction)");
            targetTaintInfo = sourceTaintInfo.markImprecise(0, target.length());
        }

        // set updated TaintInfo to target
        FlawFinderDebugLog.track(source, sourceTaintInfo, target, targetTaintInfo, methodId);
        TaintInfoStore.set(target, targetTaintInfo);
    }

    /**
     * This only lowers the precision of taint that already exists on target and never adds new
     * taint.
     */
    public void trackUnclearModification(CharSequence target, long methodId) {
        // Used for character changes that cannot be tracked precisely.
        // Therefore, we just mark the target as imprecise.

        //if target is null we can ignore it
        if (target == null) {
            return;
        }

        //retrieve target's existing TaintInfo
        TaintInfo targetTaintInfo = TaintInfoStore.get(target);
        if (targetTaintInfo == null) {
            // target is not tainted, nothing to do
            return;
        }
        Statistics.countImprecise(methodId, "markImprecise(trackUnclearModification)");
        TaintInfo newTargetTaintInfo = targetTaintInfo.markImprecise(0, target.length());
        // Writing to the store and logging happen only when markImprecise returned a new instance.
        if (newTargetTaintInfo != targetTaintInfo) {
            FlawFinderDebugLog.track(target, targetTaintInfo, target, newTargetTaintInfo, methodId);
            TaintInfoStore.set(target, newTargetTaintInfo);
        }
    }

    public void trackUnclearModificationWithSource(Object source, CharSequence target, long methodId) {
        // Used for character changes that cannot be tracked precisely.
        // Therefore, we just mark the target range imprecise.

        //if target is null we can ignore it
        if (target == null) {
            return;
        }

        if (!isTrackable(target)) {
            return;
        }

        //retrieve target's existing TaintInfo
        TaintInfo targetTaintInfo = TaintInfoStore.get(target);
        // get source char sequence information
        TaintInfo sourceTaintInfo = TaintInfoStore.get(source);

        //nothing to do if both are null
        if (targetTaintInfo == null && sourceTaintInfo == null) {
            return;
        }

        // At least one of the two infos is non-null from here on, so each branch below may
        // dereference the other one.
        if (sourceTaintInfo == null) {
            // source is not tainted, so only mark the tainted target as imprecise
            Statistics.countImprecise(methodId, "markImprecise(trackUnclearModificationWithSource, source null)");
            TaintInfo newTargetTaintInfo = targetTaintInfo.markImprecise(0, target.length());
            if (newTargetTaintInfo != targetTaintInfo) {
                FlawFinderDebugLog.track(target, targetTaintInfo, target, newTargetTaintInfo, methodId);
                TaintInfoStore.set(target, newTargetTaintInfo);
            }
            return;
        }

        if (targetTaintInfo == null) {
            // target is not tainted but source is non-null
            // just add source as imprecise source
            Statistics.countImprecise(methodId, "markImprecise(trackUnclearModificationWithSource, target null)");
            TaintInfo newTargetTaintInfo = sourceTaintInfo.markImprecise(0, target.length());
            FlawFinderDebugLog.track(source, sourceTaintInfo, target, newTargetTaintInfo, methodId);
            TaintInfoStore.set(target, newTargetTaintInfo);
            return;
        }

        // both charSequences are available
        Statistics.countImprecise(methodId, "mergeImprecise(trackUnclearModificationWithSource)");
        // When both are tainted, the source is merged into the target over the whole target length
        // and marked imprecise.
        TaintInfo newTargetTaintInfo = targetTaintInfo.mergeImprecise(sourceTaintInfo, 0, target.length());
        FlawFinderDebugLog.track(source, sourceTaintInfo, target, newTargetTaintInfo, methodId);
        TaintInfoStore.set(target, newTargetTaintInfo);
    }

    public void trackUnclearTargetFromSource(Object source, TaintInfo sourceTaintInfo, CharSequence target, long methodId) {
        // Used for character changes that cannot be tracked precisely.
        // Therefore we mark the target by adding the source as imprecise maybe-source.

        //if target is null we can ignore it
        if (target == null) {
            return;
        }

        if (!isTrackable(target)) {
            return;
        }

        // source and target are the same object
        if (source == target) {
            return;
        }

        trackUnclearTargetFromSourceInternal(source, sourceTaintInfo, target, methodId);
    }

    private void trackUnclearTargetFromSourceInternal(Object source, TaintInfo sourceTaintInfo, CharSequence target, long methodId) {
        // get target char sequence information
        TaintInfo currentTargetTaintInfo = TaintInfoStore.get(target);
        if (currentTargetTaintInfo == null) {
            //source/target combination is entirely new, so we create new info for target
            Statistics.countImprecise(methodId, "markImprecise(trackUnclearTargetFromSourceInternal, currentTargetTaintInfo null)");
            TaintInfo targetTaintInfo = sourceTaintInfo.markImprecise(0, target.length());
            FlawFinderDebugLog.track(source, sourceTaintInfo, target, targetTaintInfo, methodId);
            TaintInfoStore.set(target, targetTaintInfo);
        } else if (currentTargetTaintInfo.getRanges().size() < AgentOptions.optionMaxNumRangesPerTaintInfoJava && currentTargetTaintInfo.getValidatedRangesCount() < AgentOptions.optionMaxNumRangesPerTaintInfoJava) {
            // target exists and the max-number of ranges is not yet exceeded.
            // merge with target (later append)
            // do not merge when there are too many ranges for the object
            Statistics.countImprecise(methodId, "mergeImprecise(trackUnclearTargetFromSourceInternal)");
            TaintInfo targetTaintInfo = currentTargetTaintInfo.mergeImprecise(sourceTaintInfo, 0, target.length());

            //connect source range to our target
            FlawFinderDebugLog.track(source, sourceTaintInfo, target, targetTaintInfo, methodId);
            TaintInfoStore.set(target, targetTaintInfo);
        } else {
            Statistics.count(methodId, "skipTrack(trackUnclearTargetFromSourceInternal, maxNumRanges)");
            FlawFinderDebugLog.skipTrack(source, sourceTaintInfo, target, currentTargetTaintInfo, methodId);
        }
    }

    /**
     * A null object returns null without a lookup in the store.
     */
    public TaintInfo getTaintInfo(Object object) {
        if (object == null) {
            return null;
        }
        return TaintInfoStore.get(object);
    }
}
