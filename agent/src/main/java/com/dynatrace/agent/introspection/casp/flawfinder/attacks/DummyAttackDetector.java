/*
 * Builds a sink report for a character sequence that reaches a sink. The report is built only when
 * detection is enabled, the value is non-null and taint info exists for it; in every other case
 * the result is null. Each taint range is converted with both the malicious and vulnerable flags
 * set. All ranges are placed under a single argument named "dummy", and the sink type comes from
 * the caller.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSink;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSinkArgument;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSinkArgumentRange;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.store.Range;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoAccessor;

import java.util.ArrayList;
import java.util.List;

public class DummyAttackDetector {

    private final TaintInfoAccessor taintInfoAccessor;

    public DummyAttackDetector(TaintInfoAccessor taintInfoAccessor) {
        this.taintInfoAccessor = taintInfoAccessor;
    }

    public ProtoSink detectAttack(ProtobufEnums.SINK_TYPE type, long methodId, CharSequence o) {
        if (!FlawFinderSensor.get().isAttackOrVulnerabilityDetectionEnabled()) {
            return null;
        }

        if (o == null) {
            return null;
        }

        // The lookup happens before the null check so that the debug log below also records values
        // that carry no taint.
        TaintInfo taintInfo = taintInfoAccessor.getTaintInfo(o);

        if (DebugFlags.debugFlawFinderAttackDetectionJava) {
            Logger.logDebugF("flawfinder",
                             "Evaluate %s sink data for '%s' with the taints: %s",
                             ProtobufEnums.SINK_TYPE.DUMMY,
                             o,
                             taintInfo);
        }

        if (taintInfo == null) {
            return null;
        }

        final List<ProtoSinkArgumentRange> ranges =
            new ArrayList<ProtoSinkArgumentRange>(taintInfo.getRanges().size());

        // all ranges in the "dummy" case are always malicious (every char
        // contains user input)
        for (final Range taintRange : taintInfo.getRanges()) {
            ranges.add(AttackDetectorHelper.convertRange(taintRange, true, true));
        }

        final ProtoSinkArgument arg = new ProtoSinkArgument("dummy", o.toString(), ranges);

        // The helper captures the current stack trace and falls back to methodId as the single
        // frame when no frames are available.
        return AttackDetectorHelper.buildProtoSink(type, methodId, arg);
    }
}
