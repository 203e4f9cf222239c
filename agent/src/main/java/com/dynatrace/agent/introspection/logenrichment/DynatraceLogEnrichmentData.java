package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceIdAndSpanId;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.util.collections.CombinedMapView;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container class for log enrichment meta data
 */
public class DynatraceLogEnrichmentData {
    // used to create a no-data instance.
    private static final DynatraceLogEnrichmentData NO_DATA = new DynatraceLogEnrichmentData(null, LogEnrichmentState.NOT_ENRICHED);

    private final TraceIdAndSpanId traceIdAndSpanId;
    private final LogEnrichmentState logEnrichmentState;
    /**
     * Built lazily by fetchEnrichmentProperties and cached, so later changes to the sensor
     * metadata are not seen by this instance.
     */
    private Map<String, String> enrichmentProperties;

    /**
     * Creates DynatraceLogEnrichmentData from currently active sub path trace tag.
     *
     * @param traceTag tracetag object which might be null
     * @return always will return a DynatraceLogEnrichmentData object, might return a no data object
     */
    public static DynatraceLogEnrichmentData fromSubPath(TraceTag traceTag) {

        // Both a missing tag and a tag whose sub path has no reference yield the shared no-data
        // instance.
        if ((traceTag == null) || (traceTag.subPath.getSubPathRef() == null)) {
            return NO_DATA;
        }

        TraceIdAndSpanId traceIdAndSpanId = traceTag.subPath.getSubPathRef().getTraceIdAndSpanId();
        return new DynatraceLogEnrichmentData(traceIdAndSpanId, LogEnrichmentState.fromTag(traceTag));
    }

    /**
     * Try to retrieve a DynatraceLogEnrichmentData object from the passed in context object using reflection.
     *
     * @param loggingContext Objet reference to a context instance. (e.g. LoggingEvent instance)
     * @return DynatraceLogEnrichmentData instance or null, if it could not be retrieved.
     */
    public static DynatraceLogEnrichmentData fromLoggingContext(Object loggingContext) {

        // Uses a field named dynatraceLogEnrichmentData on the context object; if the field is
        // absent, the result is null rather than an exception.
        FieldAccessorInterface<Object> field = LogEnrichmentSensor.get().getReflectiveInvoker()
            .getField(Object.class, loggingContext, "dynatraceLogEnrichmentData");

        if (field.exists()) {
            return (DynatraceLogEnrichmentData) field.get();
        } else {
            return null;
        }
    }

    private DynatraceLogEnrichmentData(TraceIdAndSpanId traceIdAndSpanId, LogEnrichmentState logEnrichmentState) {
        this.traceIdAndSpanId = traceIdAndSpanId;
        this.logEnrichmentState = logEnrichmentState;
    }

    /**
     * Try to add a logEnrichment update to the logging context object using reflection.
     * @param loggingContext target object reference for added log enrichment data update via reflection.
     */
    public void putOntoLoggingContext(Object loggingContext) {

        FieldAccessorInterface<Object> field = LogEnrichmentSensor.get().getReflectiveInvoker()
                .getField(Object.class, loggingContext, "dynatraceLogEnrichmentData");

        if (field.exists()) {
            field.set(this);
        }
    }

    /**
     * Enrich an unstructured log message. The result will be a string containing the original log message with a tag
     * at the beginning.
     *
     * @param logMessage the original unstructured log message
     * @return enriched log line or original input string, if no enrichment can be performed eg. cause logging not in context.
     */
    public String enrichUnstructuredLogLine(String logMessage) {
        // Skips only when the state is not enriched and there is no custom metadata; either one
        // alone is enough to produce a tag.
        if (shouldSkipUnstructuredEnrichment()) {
            return logMessage;
        }

        // Builds "[!dt k=v,k=v] message"; for example, with only a trace id and span id: "[!dt
        // dt.trace_id=..,dt.span_id=..] msg".
        StringBuilder b = new StringBuilder();
        b.append("[!dt ");
        if (traceIdAndSpanId != null) {
            b.append("dt.trace_id").append("=").append(traceIdAndSpanId.getTraceIdAsHexString()).append(",");
            b.append("dt.span_id").append("=").append(traceIdAndSpanId.getSpanIdAsHexString()).append(",");
        }

        if (logEnrichmentState != LogEnrichmentState.NOT_ENRICHED) {
            b.append("dt.trace_sampled").append("=").append(getSampleFlagValue()).append(",");
        }

        for (Map.Entry<String, String> entry : LogEnrichmentSensor.get().getLogEnrichmentMetadata().entrySet()) {
            b.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
        }
        // remove last ','

        if (b.length() > ",".length()) {
            b.setLength(b.length() - ",".length());
        }

        b.append("] ");
        b.append(logMessage);
        return b.toString();
    }

    /***
     * Validation flag if this trace will be sampled into Dynatrace. This information ist copied into the log record.
     *
     * @return the sample flag value of the internal enrichment state.
     */
    public String getSampleFlagValue() {
       return logEnrichmentState.getSampleFlagValue();
    }


    /**
     * Enrich an xml log message.
     *
     * @param xmlRecord input xml record
     * @return enriched record or unmodified xml Record, if no enrichment is possible eg. cause logging not in context
     */
    public String enrichXMLRecord(String xmlRecord) {
        // New elements are inserted just before the first "</record>"; input without that tag is
        // returned unchanged.
        int endRecordIdx = xmlRecord.indexOf("</record>");

        if (endRecordIdx == -1) {
            return xmlRecord;
        }

        StringBuilder newValues = new StringBuilder();

        if (traceIdAndSpanId != null) {
            newValues.append("  <").append("dt.trace_id").append(">").
                    append(traceIdAndSpanId.getTraceIdAsHexString()).append("</").append("dt.trace_id").append(">\n");

            newValues.append("  <").append("dt.span_id").append(">").
                    append(traceIdAndSpanId.getSpanIdAsHexString()).append("</").append("dt.span_id").append(">\n");
        }

        //only if trace had started ( and is not filtered )
        if (logEnrichmentState != LogEnrichmentState.NOT_ENRICHED) {
            newValues.append("  <").append("dt.trace_sampled").append(">").
                    append(getSampleFlagValue()).append("</").append("dt.trace_sampled").append(">\n");
        }

        for (Map.Entry<String, String> entry : LogEnrichmentSensor.get().getLogEnrichmentMetadata().entrySet()) {
            newValues.append("  <").append(entry.getKey()).
                    append(">").append(entry.getValue()).append("</").append(entry.getKey()).append(">\n");
        }

        StringBuilder ret = new StringBuilder(xmlRecord);
        ret.insert(endRecordIdx, newValues.toString());
        return ret.toString();
    }

    @Override
    public String toString() {
        return "{DynatraceLogEnrichmentData: " + enrichUnstructuredLogLine("}");
    }

    public Map<String, String> enrichPropertyMap(Map<String, String> originalPropertyMap, boolean logDebug) {

        // A map that is already combined or already holds a dt key is returned as is, so repeated
        // enrichment adds nothing.
        if (isEnriched(originalPropertyMap)) {
            if (logDebug) {
                Logger.logDebugF("logenrich ", Logger.Padding.INFO,
                        "will not enrich propertyMap - already enriched: '%s'", originalPropertyMap);
            }
            return originalPropertyMap;
        }

        Map<String, String> props = fetchEnrichmentProperties(logDebug);

        if (originalPropertyMap == null) {
            return props;
        } else {
            // A null props value is handled defensively; with the current code
            // fetchEnrichmentProperties never returns null.
            return (props == null) ? originalPropertyMap : combineMDCs(originalPropertyMap, props);
        }
    }

    private boolean isEnriched(Map<String, String> properties) {

        if (properties == null) {
            return false;
        }

        // CombinedMapView instances count as enriched even when they contain no dt keys.
        return (properties instanceof CombinedMapView) ||
                (properties.containsKey("dt.span_id") ||
                        (properties.containsKey("dt.trace_id")) ||
                        properties.containsKey("dt.trace_sampled"));
    }

    public Map<String, String> fetchEnrichmentProperties(boolean logDebug) {
        // create a fresh enrichmentProperties map, if not already done before
        if (enrichmentProperties == null) {
            // Off path, this returns the sensor metadata or an empty map without caching, so the
            // check is repeated on the next call.
            if (logEnrichmentState == LogEnrichmentState.NOT_ENRICHED) {
                // Threads whose name contains "AsyncLogger" are kept out of this debug message.
                if (logDebug && !Thread.currentThread().getName().contains("AsyncLogger")) {
                    Logger.logDebug("logenrich ", Logger.Padding.INFO,
                            "cannot create enrichment property map - not on path.");
                }
                return LogEnrichmentSensor.get().hasLogEnrichmentMetadata() ?
                        LogEnrichmentSensor.get().getLogEnrichmentMetadata() :
                        Collections.emptyMap();
            }

            // Keys are put in order span id, trace id, sampled flag; the LinkedHashMap keeps that
            // order unless the map is later combined.
            Map<String, String> props = new LinkedHashMap<>();

            if (traceIdAndSpanId != null) {
                props.put("dt.span_id", traceIdAndSpanId.getSpanIdAsHexString());
                props.put("dt.trace_id", traceIdAndSpanId.getTraceIdAsHexString());
            }

            props.put("dt.trace_sampled", getSampleFlagValue());

            // if there are custom MDC values, add them to our enrichment properties
            if (LogEnrichmentSensor.get().hasLogEnrichmentMetadata()) {
                enrichmentProperties = combineMDCs(props, LogEnrichmentSensor.get().getLogEnrichmentMetadata());
            } else {
                enrichmentProperties = props;
            }

            if (logDebug) {
                Logger.logDebugF("logenrich ", Logger.Padding.INFO,
                        "created enrichment property map: %s", enrichmentProperties);
            }
        }
        return enrichmentProperties;
    }

    public boolean hasTraceIdAndSpanId() {
        return traceIdAndSpanId != null;
    }

    /**
     * The result is a HashMap, so key order is lost, and on duplicate keys the value from m2 wins.
     */
    private Map<String, String> combineMDCs(Map<String, String> m1, Map<String, String> m2) {
        Map<String, String> ret = new HashMap<>();

        ret.putAll(m1);
        ret.putAll(m2);
        return ret;
    }

    /**
     * Never null-safe on the map itself, since fetchEnrichmentProperties always returns a map; a
     * missing key gives null.
     */
    public String getPropertyValue(String key, boolean logDebug) {
        return fetchEnrichmentProperties(logDebug).get(key);
    }

    public boolean shouldSkipUnstructuredEnrichment() {
        return logEnrichmentState == LogEnrichmentState.NOT_ENRICHED && !LogEnrichmentSensor.get().hasLogEnrichmentMetadata();
    }

    /**
     * Returns current logEnrichmentState.
     *
     * @return current logEnrichmentState cached in this instance
     */
    public LogEnrichmentState getLogEnrichmentState() {
        return logEnrichmentState;
    }
}
