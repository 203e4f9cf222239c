/*
 * Packs a record's enrichment state and the metadata setting into a three-bit mode and reads the
 * bits back; JBossLogManagerPatterns uses the mode as its cache key and to pick keys.
 */
package com.dynatrace.agent.introspection.logenrichment;

public final class JBossLogManagerUtils {

    private JBossLogManagerUtils() {
    }

    private static int ON_PATH = 1;
    private static int METADATA_ENRICHMENT_ENABLED = 2;
    private static int HAS_TRACE_ID_AND_SPAN_ID = 4;

    /**
     * Example: ENRICHED with metadata gives 1|2|4 = 7; NOT_ENRICHED without metadata gives 0; any
     * other state gives 1, or 3 with metadata.
     */
    public static int getEnrichmentMode(LogEnrichmentState state, boolean metadataEnrichmentEnabled) {
        int ret = 0;
        if (state != LogEnrichmentState.NOT_ENRICHED) {
            ret |= ON_PATH;
        }
        if (metadataEnrichmentEnabled) {
            ret |= METADATA_ENRICHMENT_ENABLED;
        }
        if (state == LogEnrichmentState.ENRICHED) {
            ret |= HAS_TRACE_ID_AND_SPAN_ID;
        }

        return ret;
    }

    public static boolean isOnPath(int enrichmentMode) {
        return ((enrichmentMode & ON_PATH) != 0);
    }

    public static boolean hasMetadata(int enrichmentMode) {
        return ((enrichmentMode & METADATA_ENRICHMENT_ENABLED) != 0);
    }

    public static boolean hasTraceIdAndSpanId(int enrichmentMode) {
        return ((enrichmentMode & HAS_TRACE_ID_AND_SPAN_ID) != 0);
    }

}
