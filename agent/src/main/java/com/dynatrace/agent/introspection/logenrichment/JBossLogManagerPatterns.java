/*
 * Keeps, for one formatter, the formatter's own pattern and a cache of enriched patterns keyed by
 * enrichment mode, and switches between them with reflective getPattern and setPattern calls.
 * fromFormatter finds or lazily creates the instance in a field on the formatter object itself.
 * Every later hook call on that formatter therefore reuses the same cache and flag.
 * setEnrichedPattern builds each mode's pattern once, installs it and clears the in-place flag;
 * restoreOriginalPattern writes the captured pattern back and sets the flag again.
 */
package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JBossLogManagerPatterns {

    private static final String LOGGING_PREFIX = "logenrich ";

    private final Object formatter;
    /**
     * Captured once, at construction, from getPattern; every enriched pattern is derived from it
     * and a restore writes it back.
     */
    private final String originalPattern;
    /**
     * Enriched pattern for each mode value from JBossLogManagerUtils, filled on first use and
     * never cleared.
     */
    private final Map<Integer, String> enrichedPatterns;
    /**
     * True while the formatter holds originalPattern; the exit hook reads it to decide whether to
     * restore.
     */
    private boolean originalPatternInPlace;

    public static JBossLogManagerPatterns fromFormatter(Object formatter) {
        FieldAccessorInterface<Object> formatterField = LogEnrichmentSensor
                .get()
                .getReflectiveInvoker()
                .getField(Object.class, formatter, LogEnrichmentConstants.JBOSS_LOGMANAGER_FIELDNAME_PATTERNS);
        // Returns null only when the formatter object has no field of that name; otherwise it
        // returns the instance stored there.
        if (!formatterField.exists()) {
            if (LogEnrichmentSensor.get().isDebug()) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.ABORT, "did not find field '%s' on formatter '%s'. Will return null.", LogEnrichmentConstants.JBOSS_LOGMANAGER_FIELDNAME_PATTERNS, Reflection.getObjectId(formatter));
            }
            return null;
        }

        Object logManagerPatterns = formatterField.get();
        if (logManagerPatterns == null) {
            if (LogEnrichmentSensor.get().isDebug()) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "did not find JBossLogManagerPatterns on formatter '%s' yet. Will create one.", Reflection.getObjectId(formatter));
            }
            // The enter hook calls this before switching, so the formatter still holds its own
            // pattern and the constructor's getPattern read captures the unenriched one.
            logManagerPatterns = new JBossLogManagerPatterns(formatter);
            formatterField.set(logManagerPatterns);
        }

        return (JBossLogManagerPatterns) logManagerPatterns;
    }

    private JBossLogManagerPatterns(Object formatter) {
        this.enrichedPatterns = new HashMap<>(5);
        this.originalPatternInPlace = true;
        this.formatter = formatter;
        this.originalPattern = LogEnrichmentSensor.get().getReflectiveInvoker().invokeGetter(String.class, formatter, "getPattern");
        if (LogEnrichmentSensor.get().isDebug()) {
            Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "new JBossLogManagerPatterns created for formatter '%s' and original pattern '%s'", Reflection.getObjectId(formatter), this.originalPattern);
        }
    }

    public void restoreOriginalPattern() {
        LogEnrichmentSensor.get().getReflectiveInvoker().invokeSetter(formatter, "setPattern", originalPattern, String.class);
        if (LogEnrichmentSensor.get().isDebug()) {
            Logger.logDebugF(LOGGING_PREFIX, Padding.SUCCESS, "restored original pattern '%s' on formatter '%s'", this.originalPattern, Reflection.getObjectId(formatter));
        }
        this.originalPatternInPlace = true;
    }

    public void setEnrichedPattern(LogEnrichmentState state, boolean metadataEnrichmentEnabled) {
        // State and metadata flag are first folded into a mode bit mask, so states that map to the
        // same mode share one cached pattern.
        String newPattern = getEnrichedPattern(JBossLogManagerUtils.getEnrichmentMode(state, metadataEnrichmentEnabled));
        if (LogEnrichmentSensor.get().isDebug()) {
            Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "will set enriched pattern '%s' onto formatter '%s' for logging state '%s'", newPattern, Reflection.getObjectId(formatter), state.name());
        }
        LogEnrichmentSensor.get().getReflectiveInvoker().invokeSetter(formatter, "setPattern", newPattern, String.class);
        // Cleared only after setPattern returns, so if the setter throws the flag keeps its old
        // value.
        originalPatternInPlace = false;
    }

    private String getEnrichedPattern(int mode) {
        // A cache miss builds from originalPattern, not from the formatter's current pattern, so
        // enriched blocks never stack on each other.
        if (!enrichedPatterns.containsKey(mode)) {
            if (LogEnrichmentSensor.get().isDebug()) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "formatter '%s' does not have an enriched pattern for mode '%d' yet. Attempting to create it", Reflection.getObjectId(formatter), mode);
            }
            String pattern = createUnstructuredEnrichmentPattern(originalPattern, mode);
            if (LogEnrichmentSensor.get().isDebug()) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "created enriched pattern for mode '%d': %s", mode, pattern);
            }
            enrichedPatterns.put(mode, pattern);
            return pattern;
        } else {
            return enrichedPatterns.get(mode);
        }
    }

    /**
     * Builds a bracketed block of key=%X{key} entries, one per key for the mode, and places it
     * before the message conversion. For mode 1 and original '%d %p %m%n' the block is '[!dt
     * dt.trace_sampled=%X{dt.trace_sampled}] ', giving '%d %p [!dt
     * dt.trace_sampled=%X{dt.trace_sampled}] %m%n'.
     */
    private static String createUnstructuredEnrichmentPattern(String originalPattern, int mode) {
        StringBuilder b = new StringBuilder(LogEnrichmentConstants.UNSTRUCTURED_LOG_PREFIX);
        // Keys follow HashSet iteration order, not the order they were added in.
        for (String enrichmentKey : getEnrichmentKeys(mode)) {
            b
                    .append(enrichmentKey)
                    .append(LogEnrichmentConstants.UNSTRUCTURED_LOG_KEY_VALUE_SEPARATOR)
                    .append("%X{")
                    .append(enrichmentKey)
                    .append('}')
                    .append(LogEnrichmentConstants.LOG4J2_VAR_SEPARATOR);
        }
        // Drops the trailing ", " after the last key; skipped when no keys were appended, so the
        // prefix stays intact.
        if (b.length() > LogEnrichmentConstants.UNSTRUCTURED_LOG_PREFIX.length()) {
            b.setLength(b.length() - LogEnrichmentConstants.LOG4J2_VAR_SEPARATOR.length());
        }
        b.append(LogEnrichmentConstants.UNSTRUCTURED_LOG_SUFFIX);
        String enrichmentPattern = b.toString();

        // Insert the enrichment block right before the message conversion pattern, or prepend it if there is none
        if (originalPattern.indexOf(" %m") > -1) {
            // replace inserts the block before every ' %m'. A pattern whose only %m is at the very
            // start has no leading space, so it takes the prepend branch.
            return originalPattern.replace(" %m", " " + enrichmentPattern + "%m");
        } else {
            return enrichmentPattern + originalPattern;
        }
    }

    public boolean isOriginalPatternInPlace() {
        return originalPatternInPlace;
    }

    /**
     * Mode 0 yields no keys, leaving only the prefix and suffix in the block.
     */
    private static Set<String> getEnrichmentKeys(int mode) {
        Set<String> keys = new HashSet<>();
        if (JBossLogManagerUtils.isOnPath(mode)) {
            keys.add(LogEnrichmentConstants.DT_SAMPLING_KEY);
        }
        if (JBossLogManagerUtils.hasMetadata(mode)) {
            // Metadata keys are read when the pattern is built; since patterns are cached per
            // mode, later changes to that key set do not reach patterns already built.
            keys.addAll(LogEnrichmentSensor.get().getMetadataEnrichmentKeys());
        }
        if (JBossLogManagerUtils.hasTraceIdAndSpanId(mode)) {
            keys.add(LogEnrichmentConstants.DT_SPAN_ID_KEY);
            keys.add(LogEnrichmentConstants.DT_TRACE_ID_KEY);
        }
        return keys;
    }

}
