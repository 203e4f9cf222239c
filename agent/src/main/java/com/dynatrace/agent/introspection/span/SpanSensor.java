/*
 * Base sensor that keeps its SpanSensorConfig in a volatile field, starting from the default and
 * replacing it when the sensor configuration changes. Subclasses supply the sensor identity
 * through the constructor.
 */
package com.dynatrace.agent.introspection.span;

import com.dynatrace.agent.AgentConfiguration;
import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.json.JSONObject;

public abstract class SpanSensor extends Sensor {
	/**
	 * Volatile so a config swapped in by a configuration change is seen by threads that read it
	 * later through getConfig.
	 */
	private volatile SpanSensorConfig config = SpanSensorConfig.getDefault();

	public SpanSensor(String sensorKey, long sensorFlag, int sensorId, String logPrefix) {
		super(sensorKey, sensorFlag, sensorId, logPrefix);
		sensorConfigurationChanged();
	}

	/**
	 * Each call builds new settings, with each tagging kind enabled unless its disable option is
	 * set.
	 */
	public static AgentConfiguration.TraceSettings getTraceSettings() {
		return new AgentConfiguration.TraceSettings(//
				!AgentOptions.optionDisableSpanTaggingWithXDynatraceJava, //
				!AgentOptions.optionDisableSpanTaggingWithTraceContextJava);
	}

	@Override
	protected void handleSensorConfigurationChange() {
		JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();

		if (currentSensorConfiguration != null) {
			JSONObject.JSONArray sensorProperties = getCurrentSensorPropertiesList(currentSensorConfiguration);
			// Only a list with exactly one property is applied; zero or several entries, or a
			// parse failure, leave the previous config in place.
			if (sensorProperties != null && sensorProperties.size() == 1) {
				try {
					JSONObject configProperty = (JSONObject) sensorProperties.get(0);
					this.config = SpanSensorConfig.fromJson(this, configProperty);
				} catch (Exception e) {
					Logger.log(Logger.LogLevel.WARNING, getLoggingPrefix(), "Failed to parse span sensor config" + ExceptionHelper.stackTraceToString(e));
				}
			}
		}
	}

	public SpanSensorConfig getConfig() {
		return config;
	}

	public void setConfig(SpanSensorConfig config) {
		this.config = config;
	}
}
