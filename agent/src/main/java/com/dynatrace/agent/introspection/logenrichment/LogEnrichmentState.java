/*
 * Maps a trace tag to one of three enrichment states, each carrying the text used as the sampled
 * flag. No tag or no sub-path reference gives NOT_ENRICHED with null, an ignored sub-path gives
 * "false", and any other sub-path gives "true".
 */
package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.TraceTag;

public enum LogEnrichmentState {

    NOT_ENRICHED(null), SAMPLED("false"), ENRICHED("true");

    private final String sampleFlagValue;

    LogEnrichmentState(String sampleFlagValue) {
        this.sampleFlagValue = sampleFlagValue;
    }

    public static LogEnrichmentState fromTag(TraceTag traceTag) {
        if (traceTag == null || traceTag.subPath.getSubPathRef() == null) {
            return NOT_ENRICHED;
        }

        return traceTag.subPath.isIgnored() ? SAMPLED : ENRICHED;
    }

    public String getSampleFlagValue() {
        return sampleFlagValue;
    }

}
