/*
 * Adds enrichment values to log output in two ways. The two MDC exit hooks post-process what a log
 * record's MDC lookups return. The formatter enter and exit hooks swap the formatter's pattern
 * around a single format call. Every hook first reads the enrichment data attached to the log
 * record and leaves the original result or pattern alone when none is found. The enter hook
 * installs an enriched pattern through the per-formatter JBossLogManagerPatterns object and the
 * exit hook puts the original back, with that object's in-place flag telling the exit hook whether
 * anything was switched.
 */
package com.dynatrace.agent.introspection.logenrichment;

import static com.dynatrace.agent.DebugFlags.debugLogEnrichmentIntrospectionJava;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;

import java.util.Map;
import java.util.Set;

public class JBossLogManagerLogEnrichmentIntrospection {

    /**
     * Prefix for every debug message from these hooks; JBossLogManagerPatterns uses the same
     * literal, so both classes' messages line up in the log.
     */
    private static final String LOGGING_PREFIX = "logenrich ";

    // Adds the enrichment properties to the MDC copy returned by the ExtLogRecord.
    public Map<String, String> ExtLogRecordGetMDCCopyExit(Object logRecord, Map<String, String> returnValue) {
        // The enrichment data is read from the record itself, so a record without it (null) passes
        // through with its MDC copy unchanged.
        DynatraceLogEnrichmentData logEnrichmentData = DynatraceLogEnrichmentData.fromLoggingContext(logRecord);
        if (logEnrichmentData == null) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.ABORT, "did not find logEnrichmentData on ExtLogRecord '%s'.", Reflection.getObjectId(logRecord));
            }
            return returnValue;
        }

        // Whatever enrichPropertyMap returns replaces the caller's result; the debug flag is
        // passed on so it can log its own steps.
        final Map<String, String> ret = logEnrichmentData.enrichPropertyMap(returnValue, debugLogEnrichmentIntrospectionJava);
        if (debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF(LOGGING_PREFIX, Padding.SUCCESS, "enriched given MDC variable to '%s'", ret);
        }
        return ret;
    }

    // Returns the enrichment value for enrichment keys, falling back to the original MDC value if it is empty.
    public String ExtLogRecordGetMDCExit(Object logRecord, String key, String returnValue) {
        if (debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "get MDC value with key '%s' (original return value: '%s') from ExtLogRecord %s", key, returnValue, Reflection.getObjectId(logRecord));
        }
        // A null or empty key is answered with the original value before any record data is read.
        if (StringUtils.isNullOrEmpty(key)) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebug(LOGGING_PREFIX, Padding.ABORT, "will not lookup MDC value. given key is null or empty");
            }
            return returnValue;
        }

        DynatraceLogEnrichmentData logEnrichmentData = DynatraceLogEnrichmentData.fromLoggingContext(logRecord);
        if (logEnrichmentData == null) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.ABORT, "did not find logEnrichmentData on ExtLogRecord '%s'.", Reflection.getObjectId(logRecord));
            }
            return returnValue;
        }

        if (debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "found logEnrichmentData '%s' on log record '%s'", logEnrichmentData, Reflection.getObjectId(logRecord));
        }

        // Only keys in the sensor's enrichment key set are answered from the enrichment data; any
        // other key, even on an enriched record, keeps the MDC's own value.
        Set<String> enrichmentKeys = LogEnrichmentSensor.get().getEnrichmentKeys();
        if (enrichmentKeys.contains(key)) {
            final String value = logEnrichmentData.getPropertyValue(key, debugLogEnrichmentIntrospectionJava);
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.SUCCESS, "will return enrichment value '%s' for MDC key '%s'", value, key);
            }
            // An empty enrichment value does not hide an entry the application put in the MDC
            // under the same key; the original lookup result is returned instead.
            return StringUtils.firstNonEmpty(value, returnValue);
        }

        if (debugLogEnrichmentIntrospectionJava) {
            Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "key '%s' is not part of the given LogEnrichmentData; will return original lookup value '%s'", key, returnValue);
        }
        return returnValue;
    }


    /**
     * Runs before the formatter formats a record. It checks, in order, that unstructured
     * enrichment is on, that the record carries enrichment data and that the data does not ask to
     * skip unstructured enrichment. Only then does it swap the formatter's pattern for the
     * enriched one matching the record's state.
     */
    public void MultistepFormatterFormatEnter(Object thisFormatter, Object logRecord) {
        if (!LogEnrichmentSensor.get().isUnstructuredLogEnrichmentEnabled()) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.ABORT, "Will not switch unstructured pattern of given log formatter '%s'. Unstructured enrichment is disabled.", Reflection.getObjectId(thisFormatter));
            }
            return;
        }

        DynatraceLogEnrichmentData logEnrichmentData = DynatraceLogEnrichmentData.fromLoggingContext(logRecord);
        if (logEnrichmentData == null) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.ABORT, "Will not switch unstructured pattern of given log formatter '%s'. No logging context available.", Reflection.getObjectId(thisFormatter));
            }
            return;
        }

        if (logEnrichmentData.shouldSkipUnstructuredEnrichment()) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.ABORT, "Will not switch unstructured pattern of given log formatter '%s'. Not on path and no metada enrichment enabled.", Reflection.getObjectId(thisFormatter));
            }
            return;
        }

        // Null means the formatter has no field to hold a patterns object, so its pattern is left
        // as it is.
        JBossLogManagerPatterns jBossLogManagerPatterns = JBossLogManagerPatterns.fromFormatter(thisFormatter);
        if (jBossLogManagerPatterns != null) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "Attempting to switch unstructured pattern of given log formatter '%s'.", Reflection.getObjectId(thisFormatter));
            }
            // The pattern is chosen from the record's enrichment state together with the sensor's
            // metadata setting, so records in different states get different patterns on the same
            // formatter.
            jBossLogManagerPatterns.setEnrichedPattern(logEnrichmentData.getLogEnrichmentState(), LogEnrichmentSensor.get().hasLogEnrichmentMetadata());
        }
    }

    /**
     * Runs after the format call and puts the formatter's own pattern back, so the enriched
     * pattern applies only to the record just formatted. It does not repeat the enter hook's skip
     * check; the patterns object's in-place flag covers that case.
     */
    public void MultistepFormatterFormatExit(Object thisFormatter, Object logRecord) {
        if (!LogEnrichmentSensor.get().isUnstructuredLogEnrichmentEnabled()) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.ABORT, "Will not restore original pattern of given log formatter '%s'. Unstructured enrichment is disabled.", Reflection.getObjectId(thisFormatter));
            }
            return;
        }

        // Without enrichment data the enter hook switched nothing for this record, so there is
        // nothing to restore.
        DynatraceLogEnrichmentData logEnrichmentData = DynatraceLogEnrichmentData.fromLoggingContext(logRecord);
        if (logEnrichmentData == null) {
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.ABORT, "Will not restore original pattern of given log formatter '%s'. No logging context available.", Reflection.getObjectId(thisFormatter));
            }
            return;
        }

        JBossLogManagerPatterns jBossLogManagerPatterns = JBossLogManagerPatterns.fromFormatter(thisFormatter);
        if (jBossLogManagerPatterns != null) {
            // True when the enter hook did not switch this formatter, or when fromFormatter has
            // only just created the patterns object.
            if (jBossLogManagerPatterns.isOriginalPatternInPlace()) {
                if (debugLogEnrichmentIntrospectionJava) {
                    Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "Will not restore original pattern on formatter '%s', as it's already in place.", Reflection.getObjectId(thisFormatter));
                }
                return;
            }
            if (debugLogEnrichmentIntrospectionJava) {
                Logger.logDebugF(LOGGING_PREFIX, Padding.INFO, "Attempting to restore original (i.e. unstructured, unenriched) pattern of given log formatter '%s'.", Reflection.getObjectId(thisFormatter));
            }
            jBossLogManagerPatterns.restoreOriginalPattern();
        }
    }


}
