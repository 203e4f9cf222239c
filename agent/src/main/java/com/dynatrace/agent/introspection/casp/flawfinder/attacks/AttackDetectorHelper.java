package com.dynatrace.agent.introspection.casp.flawfinder.attacks;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoHttpSource;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSink;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSinkArgument;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSinkArgumentRange;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSource;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSqlSinkProperties;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.store.HttpSource;
import com.dynatrace.agent.introspection.casp.flawfinder.store.Range;
import com.dynatrace.agent.introspection.casp.flawfinder.store.Source;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;
import com.dynatrace.agent.util.PrimitiveUtils;
import com.dynatrace.agent.util.StackTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper methods shared by the attack detectors.
 */
public final class AttackDetectorHelper {

    private AttackDetectorHelper() { }

    /**
     * Converts a taint range into its protocol form, carrying start, end and precision unchanged;
     * the caller alone decides the malicious and vulnerable flags.
     */
    public static ProtoSinkArgumentRange convertRange(Range range,
                                                      boolean isMalicious,
                                                      boolean isVulnerable) {
        final ProtoSource protoSource = convertSource(range.getSource());
        return new ProtoSinkArgumentRange(protoSource,
                                          range.getStart(),
                                          range.getEnd(),
                                          range.isPrecise(),
                                          isMalicious,
                                          isVulnerable);
    }

    /**
     * HTTP sources become a ProtoHttpSource so that their request info goes along; every other
     * source type maps to a plain ProtoSource with the same common fields.
     */
    private static ProtoSource convertSource(Source source) {
        final String sourceString = source.getSourceString();
        final long methodId = source.getMethodId();

        if (source instanceof HttpSource) {
            final HttpSource httpSource = (HttpSource) source;
            return new ProtoHttpSource(source.getSourceType(),
                                       source.getRequestId(),
                                       source.getKey(),
                                       sourceString,
                                       methodId,
                                       httpSource.getRequestInfo());
        } else {
            return new ProtoSource(source.getSourceType(),
                                   source.getRequestId(),
                                   source.getKey(),
                                   sourceString,
                                   methodId);
        }
    }

    /**
     * Checks whether all ranges of the given taint info are precise.
     *
     * @param taintInfo the taintInfo to check
     * @return whether taintInfo has only precise ranges
     */
    public static boolean hasPreciseRanges(TaintInfo taintInfo) {
        // An empty range list counts as precise, so this returns true when there are no ranges at
        // all.
        for (final Range range : taintInfo.getRanges()) {
            if (!range.isPrecise()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether there is a continuous "taint range" spanning from {@code 0} to {@code strLength}.
     *
     * @param taintInfo {@code TaintInfo} to check whether there is tainted data for the full string
     * @param strLength length of the string
     * @return {@code true} if the whole string is tainted, else {@code false}
     */
    public static boolean isFullyTainted(TaintInfo taintInfo, int strLength) {
        // The ranges must be walked in start order for the gap test to work; an unsorted list
        // could report a gap that later ranges fill.
        final List<Range> ranges = getSortedRanges(taintInfo);

        int end = 0;
        for (final Range range : ranges) {
            // A range that starts exactly at the current end is contiguous, so [0,3) followed by
            // [3,7) covers 0..7 with no gap.
            if (range.getStart() > end) {
                // there is a gap
                return false;
            } else {
                // The end is maximised, so a range nested inside an earlier one cannot pull it
                // back: [0,10) then [2,5) leaves end at 10.
                end = Math.max(end, range.getEnd());
            }
        }
        // With no ranges, end stays 0, so an empty string with no taint counts as fully tainted
        // while any non-empty string does not.
        return (end == strLength);
    }

    /**
     * Returns the original list unchanged when it holds zero or one ranges; otherwise it returns a
     * sorted copy, so the taint info's own list is never reordered.
     */
    public static List<Range> getSortedRanges(TaintInfo taintInfo) {
        List<Range> ranges = taintInfo.getRanges();
        if (ranges.size() > 1) {
            ranges = new ArrayList<Range>(ranges);
            Collections.sort(ranges, new Comparator<Range>() {
                public int compare(final Range o1, final Range o2) {
                    return PrimitiveUtils.compareInt(o1.getStart(), o2.getStart());
                }
            });
        }
        return ranges;
    }

    /**
     * Build {@link ProtoSink} instance for the input parameters.
     *
     * @param type   the sink type
     * @param id     the sink method id, used as fallback stack frame
     * @param protos the sink arguments
     * @param sqlp   optional SQL properties
     * @return the {@link ProtoSink}
     */
    public static ProtoSink buildProtoSink(ProtobufEnums.SINK_TYPE type,
                                           long id,
                                           List<ProtoSinkArgument> protos,
                                           ProtoSqlSinkProperties sqlp) {
        // The frame count comes from an agent option held as a wider type, so it is narrowed to
        // int here.
        final StackTrace stackTrace = Agent.getStackTrace((int) AgentOptions.optionFlawFinderSinkStackFramesJava, true);
        StackTrace finalStackTrace = stackTrace;
        // When no frames can be captured, the sink method id becomes the only frame, so the sink
        // still carries a location; the -1 follows it as a second entry.
        if (stackTrace.getFrameCount() == 0) {
            finalStackTrace = new StackTrace(new long[] { id, -1L });
        }

        return new ProtoSink(type, protos, finalStackTrace, sqlp);
    }

    /**
     * Build {@link ProtoSink} instance for the input parameters.
     *
     * @param type   the sink type
     * @param id     the sink method id
     * @param protos the sink arguments
     * @return the {@link ProtoSink}
     */
    public static ProtoSink buildProtoSink(ProtobufEnums.SINK_TYPE type, long id, List<ProtoSinkArgument> protos) {
        return buildProtoSink(type, id, protos, null);
    }

    /**
     * Build {@link ProtoSink} instance for the input parameters.
     *
     * @param type the sink type
     * @param id   the sink method id
     * @param sqlp optional SQL properties
     * @param args the sink arguments
     * @return the {@link ProtoSink}
     */
    public static ProtoSink buildProtoSink(ProtobufEnums.SINK_TYPE type, long id, ProtoSqlSinkProperties sqlp, ProtoSinkArgument... args) {
        return buildProtoSink(type, id, Arrays.asList(args), sqlp);
    }

    /**
     * Build {@link ProtoSink} instance for the input parameters.
     *
     * @param type the sink type
     * @param id   the sink method id
     * @param args the sink arguments
     * @return the {@link ProtoSink}
     */
    public static ProtoSink buildProtoSink(ProtobufEnums.SINK_TYPE type, long id, ProtoSinkArgument... args) {
        return buildProtoSink(type, id, Arrays.asList(args), null);
    }
}
