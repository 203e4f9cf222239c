/*
 * Holds the single log-enrichment sensor, its current configuration, and lazily cached enrichment
 * metadata and key set. Configuration arrives as JSON through handleSensorConfigurationChange, is
 * parsed by LogEnrichmentSensorConfig.fromJSON and applied by setConfig, which keeps the previous
 * config when it is given null. Metadata comes from Agent.getEnrichmentMetadata on first access
 * and stays cached until resetLogEnrichmentMetadata clears both caches. getEnrichmentKeys builds
 * on the metadata cache, so it reflects whatever metadata was available when it was first called.
 */
package com.dynatrace.agent.introspection.logenrichment;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LogEnrichmentSensor extends Sensor {

	private final static LogEnrichmentSensor instance = new LogEnrichmentSensor();
	
	/**
	 * Starts as DEFAULT, so a config is already in place before the constructor body runs and
	 * stays in effect whenever setConfig receives null.
	 */
	private LogEnrichmentSensorConfig config = LogEnrichmentSensorConfig.DEFAULT;
	private Map<String, String> logEnrichmentMetadata;
	private Set<String> logEnrichmentKeys; 
	
	private LogEnrichmentSensor() {
		super(SensorConstants.KEY_JAVA_LOGENRICHMENT, SensorConstants.FLAG_LOGENRICHMENT, SensorConstants.SENSOR_ID_LOGENRICHMENT, "logenrich ");
		sensorConfigurationChanged();
	}
	
	public static LogEnrichmentSensor get() {
		return instance;
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugLogEnrichmentIntrospectionJava;
	}

	public void setConfig(LogEnrichmentSensorConfig newConfig) {		
		
		if (newConfig != null) {
			
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF(getLoggingPrefix(), Logger.Padding.SUCCESS, "applying new config: %s", newConfig);
			}
			
			this.config = newConfig;	
			
		} else {
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebugF(getLoggingPrefix(), Logger.Padding.ABORT, 
						"given config was null (maybe json-parsing failed); will stick to configuration %s",
						this.config);
			}
		}
	}

	@Override
	protected void handleSensorConfigurationChange() {
		// pure json
		JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
		
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF(getLoggingPrefix(), "new sensor configuration (pure json): '%s'", currentSensorConfiguration);
		}

		JSONObject.JSONArray sensorProperties = getCurrentSensorPropertiesList(currentSensorConfiguration);
		
		LogEnrichmentSensorConfig newConfig = LogEnrichmentSensorConfig.fromJSON(sensorProperties);
		
		setConfig(newConfig);
	}
	
	public LogEnrichmentSensorConfig getConfig() {
		return this.config;
	}
	
	public void resetLogEnrichmentMetadata() {
		this.logEnrichmentMetadata = null;
		this.logEnrichmentKeys = null;
	}
	
	public boolean isUnstructuredLogEnrichmentEnabled() {
		return this.config.isUnstructuredLogEnrichmentEnabled();
	}

	public Map<String, String> getLogEnrichmentMetadata() {
		
		// When metadata enrichment is disabled this returns an empty map without touching the
		// cache, so a map fetched earlier is still there if enrichment is re-enabled.
		if (!this.config.isMetadataEnrichmentEnabled()) {
			return Collections.emptyMap();
		}
		
		// fetched lazily on first access
		if (this.logEnrichmentMetadata == null) {
			this.logEnrichmentMetadata = fetchLogEnrichmentMetadata();
		}
		
		return this.logEnrichmentMetadata;
	}
	
	public Set<String> getMetadataEnrichmentKeys() {
		// Takes the key view of the current metadata map, which is empty while metadata enrichment
		// is disabled, and wraps it so callers cannot change it.
		return Collections.unmodifiableSet(getLogEnrichmentMetadata().keySet());
	}
	
	public boolean hasLogEnrichmentMetadata() {
		return !getLogEnrichmentMetadata().isEmpty();
	}

	private static Map<String, String> fetchLogEnrichmentMetadata() {
		
		Map<String, String> metadata = Agent.getEnrichmentMetadata();
		
		if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
			Logger.logDebugF("logenrich ", Logger.Padding.SUCCESS, "fetched log enrichment metadata for the first time: %s", metadata);
		}
		
		// Null and empty results both become an empty map, which the caller caches as non-null, so
		// it is not fetched again until a reset.
		if (metadata == null || metadata.isEmpty()) {
			
			if (DebugFlags.debugLogEnrichmentIntrospectionJava) {
				Logger.logDebug("logenrich ", Logger.Padding.ABORT, "no log enrichment metadata available.");
			}
			
			return Collections.emptyMap();
		}
		
		return Collections.unmodifiableMap(metadata);
	}
	
	public Set<String> getEnrichmentKeys() {
		
		// Computed once from three fixed trace keys plus any metadata keys; metadata with keys a
		// and b gives five keys. Config changes do not rebuild it; only resetLogEnrichmentMetadata
		// does.
		if (this.logEnrichmentKeys == null) {
			
			Set<String> keys = new HashSet<String>();
			
			keys.add("dt.span_id");
			keys.add("dt.trace_id");
			keys.add("dt.trace_sampled");
			
			if (hasLogEnrichmentMetadata()) {
				keys.addAll(getLogEnrichmentMetadata().keySet());
			}
			
			this.logEnrichmentKeys = Collections.unmodifiableSet(keys);
			
		}
		
		return this.logEnrichmentKeys;
	}

}
