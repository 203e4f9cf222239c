/*
 * Decides whether a JNDI lookup name built from tainted data should be reported, and turns it into
 * a ProtoSink for the sink pipeline. Both public entry points return null when detection is off,
 * the name is empty or nothing in it is tainted. Otherwise they collect the taint ranges and pass
 * them to a shared builder. That builder marks each range by comparing its start with two host
 * offsets computed from the name, one for attack detection and one for vulnerability detection.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderJndiSinkSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSink;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSinkArgument;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSinkArgumentRange;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.StatisticsIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.store.Range;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoAccessor;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.Name;

public class JndiAttackDetector {
    /**
     * Supplies the taint ranges recorded for a given string; it is the only state the detector
     * keeps.
     */
    private final TaintInfoAccessor taintInfoAccessor;

    public JndiAttackDetector(TaintInfoAccessor taintInfoAccessor) {
        this.taintInfoAccessor = taintInfoAccessor;
    }

    /**
     * Handles a name passed as a plain String, with its taint ranges taken directly from the
     * accessor.
     */
    public ProtoSink detectAttack(ProtobufEnums.SINK_TYPE sinkType, long methodId, String name) {
        if (!FlawFinderJndiSinkSensor.get().isAttackOrVulnerabilityDetectionEnabled()) {
            return null;
        }
        if (StringUtils.isNullOrEmpty(name)) {
            return null;
        }
        TaintInfo taintInfo = taintInfoAccessor.getTaintInfo(name);
        // Logs tainted names; untainted names are logged too only when the second debug flag is
        // set.
        if (DebugFlags.debugFlawFinderAttackDetectionJava && (taintInfo != null || DebugFlags.debugFlawFinderAttackDetectionLogNoTaintJava)) {
            Logger.logDebugF("flawfinder", "Evaluate %s sink data for '%s' with the taints: %s", ProtobufEnums.SINK_TYPE.JNDI, name, taintInfo);
        }
        if (taintInfo == null) {
            return null;
        }
        return detectAttackFromRanges(sinkType, methodId, name, taintInfo.getRanges());
    }

    /**
     * Handles a structured javax.naming.Name by joining its components with no separator and
     * merging the taint of each component into one range list.
     */
    public ProtoSink detectAttackFromName(ProtobufEnums.SINK_TYPE sinkType, long methodId, Name name) {
        if (!FlawFinderJndiSinkSensor.get().isAttackOrVulnerabilityDetectionEnabled()) {
            return null;
        }
        if (name == null || name.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        List<Range> sourceRanges = null;
        for (int i = 0; i < name.size(); i++) {
            String namePart = name.get(i);
            // Each component is looked up on its own because taint is tracked per string, not per
            // joined Name.
            TaintInfo namePartTaintInfo = taintInfoAccessor.getTaintInfo(namePart);
            if (namePartTaintInfo != null) {
                // The list is created only when a tainted component is found, so null afterwards
                // means no component was tainted.
                if (sourceRanges == null) {
                    sourceRanges = new ArrayList<>();
                }
                // addOffset gets the length already appended, e.g. 5 after an untainted first part
                // "ldap:", so a later part's ranges refer to positions in the joined string.
                sourceRanges.addAll(namePartTaintInfo.addOffset(sb.length()).getRanges());
            }
            sb.append(namePart);
        }
        if (DebugFlags.debugFlawFinderAttackDetectionJava && (sourceRanges != null || DebugFlags.debugFlawFinderAttackDetectionLogNoTaintJava)) {
            Logger.logDebugF("flawfinder", "Evaluate %s sink data for '%s' with the taints: %s", ProtobufEnums.SINK_TYPE.JNDI, sb.toString(), sourceRanges);
        }
        if (sourceRanges == null) {
            return null;
        }
        return detectAttackFromRanges(sinkType, methodId, sb.toString(), sourceRanges);
    }

    private ProtoSink detectAttackFromRanges(ProtobufEnums.SINK_TYPE sinkType, long methodId, String name, List<Range> sourceRanges) {
        int hostOffsetAttack = getHostOffset(true, name);
        int hostOffsetVulnerability = getHostOffset(false, name);
        // Stays true only while every range is precise, and is reported only to the statistics.
        boolean isPrecise = true;

        List<ProtoSinkArgumentRange> ranges = new ArrayList<>(sourceRanges.size());
        for (Range range : sourceRanges) {
            isPrecise &= range.isPrecise();
            // The first flag needs a precise range starting before the attack offset; the second
            // needs only a start before the vulnerability offset.
            ranges.add(AttackDetectorHelper.convertRange(
                    range,
                    range.isPrecise() && range.getStart() < hostOffsetAttack,
                    range.getStart() < hostOffsetVulnerability
            ));
        }
        if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
            StatisticsIntrospectionWrapper.CountSinkWithRanges(methodId, "sink(jndi)", isPrecise);
        }
        // The sink always carries exactly one argument, named "name", holding the whole evaluated
        // string.
        return AttackDetectorHelper.buildProtoSink(sinkType, methodId, Collections.singletonList(new ProtoSinkArgument("name", name, ranges)));
    }

    /**
     * Gets the offset where the host part of the URL ends.
     *
     * @param checkForAttack when true, the offset for attack detection is computed, otherwise the one for vulnerability detection.
     * @param name the url
     * @return the offset
     */
    public static int getHostOffset(boolean checkForAttack, String name) {
        // A null name gives 0 in both modes.
        if (name == null) {
            return 0;
        }
        int schemeChLocation = name.indexOf(':');
        // No colon, or a colon at index 0, means no scheme: attack mode gives 0, vulnerability
        // mode gives the full length.
        if (schemeChLocation <= 0) {
            return (checkForAttack ? 0 : name.length());
        }
        int schemeOffset = schemeChLocation + 1;
        boolean containsAuthority = false;
        if (name.startsWith("//", schemeOffset)) {
            schemeOffset += 2;
            containsAuthority = (name.length() > schemeOffset && name.charAt(schemeOffset) != '/');
        } else
        if (checkForAttack) {
            return schemeOffset;
        }
        return getAuthorityOrPathOffset(name, schemeOffset, containsAuthority || checkForAttack);
    }

    /**
     * Scans from schemeOffset and returns the index of the first '#' or '?', or of the first '/'
     * if stopAtSlash is set, or the length when none is found.
     */
    private static int getAuthorityOrPathOffset(String name, int schemeOffset, boolean stopAtSlash) {
        for (int i = schemeOffset; i < name.length(); i++) {
            switch (name.charAt(i)) {
                case '#':
                case '?':
                    // The authority ends either with a fragment (#) or a query starts (?).
                    return i;
                case '/':
                    if (stopAtSlash) {
                        return i;
                    }
                    break;
            }
        }
        return name.length();
    }
}
