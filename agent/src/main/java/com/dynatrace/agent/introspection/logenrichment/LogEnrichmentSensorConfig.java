/*
 * Holds two immutable switches, one for unstructured-log enrichment and one for metadata
 * enrichment. fromJSON builds them from a sensor-properties JSON array, the getters expose them,
 * and toString prints both for logging.
 */
package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.util.json.JSONObject;

public class LogEnrichmentSensorConfig {

    private final static String PROPERTY_UNSTRUCTURED_LOG_ENRICHMENT_ENABLED = "unstructuredLogEnrichmentEnabled";
    private final static String PROPERTY_METADATA_LOG_ENRICHMENT_ENABLED = "metadataEnrichmentEnabled";

    private final static boolean UNSTRUCTURED_LOG_ENRICHMENT_ENABLED_DEFAULT = false;
    private final static boolean METADATA_LOG_ENRICHMENT_ENABLED_DEFAULT = false;

    /**
     * Both switches are off here, which matches the per-key defaults in fromJSON. fromJSON never
     * returns this instance, only a new object or null.
     */
    final static LogEnrichmentSensorConfig DEFAULT = new LogEnrichmentSensorConfig(false, false);

    private final boolean unstructuredLogEnrichmentEnabled;
    private final boolean metadataEnrichmentEnabled;

    public LogEnrichmentSensorConfig(boolean unstructuredLogEnrichmentEnabled, boolean metadataEnrichmentEnabled) {
        this.unstructuredLogEnrichmentEnabled = unstructuredLogEnrichmentEnabled;
        this.metadataEnrichmentEnabled = metadataEnrichmentEnabled;
    }

    public boolean isUnstructuredLogEnrichmentEnabled() {
        return this.unstructuredLogEnrichmentEnabled;
    }

    public boolean isMetadataEnrichmentEnabled() {
        return metadataEnrichmentEnabled;
    }

    public static LogEnrichmentSensorConfig fromJSON(JSONObject.JSONArray sensorProperties) {
        // A null or empty array yields null rather than DEFAULT, so callers must handle null. Only
        // the first element is read, and any later entries are ignored.
        if ((sensorProperties == null) || (sensorProperties.size() <= 0)) {
            return null;
        }

        JSONObject sensorProperty = JSONObject.castJSONObject(sensorProperties.get(0));

        // Each key that is not given falls back to its default of false. For example, an object
        // holding only unstructuredLogEnrichmentEnabled=true yields (true, false).
        boolean unstructuredLogEnrichmentEnabled = sensorProperty.queryBoolean(PROPERTY_UNSTRUCTURED_LOG_ENRICHMENT_ENABLED, UNSTRUCTURED_LOG_ENRICHMENT_ENABLED_DEFAULT);
        boolean metadataEnrichmentEnabled = sensorProperty.queryBoolean(PROPERTY_METADATA_LOG_ENRICHMENT_ENABLED, METADATA_LOG_ENRICHMENT_ENABLED_DEFAULT);

        return new LogEnrichmentSensorConfig(unstructuredLogEnrichmentEnabled, metadataEnrichmentEnabled);
    }

    @Override
    public String toString() {
        return "LogEnrichmentSensorConfig {" +
                "    unstructuredLogEnrichmentEnabled: " + unstructuredLogEnrichmentEnabled + "," +
                "   metadataEnrichmentEnabled: " + metadataEnrichmentEnabled + "," +
                "}";
    }

}
