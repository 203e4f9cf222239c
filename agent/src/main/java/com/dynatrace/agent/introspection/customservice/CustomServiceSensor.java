/*
 * Singleton sensor for custom services that holds the current whitelist config and hands out
 * per-tag state. handleSensorConfigurationChange replaces the config from the current sensor
 * configuration JSON. When there is none, the previous config is kept, which at first is the empty
 * default. getState returns the CustomServiceSensorState kept for a trace tag.
 */
package com.dynatrace.agent.introspection.customservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

final class CustomServiceSensor extends Sensor {
	private static final CustomServiceSensor instance = new CustomServiceSensor();

	public static CustomServiceSensor get() {
		return instance;
	}

	/**
	 * initialValue supplies a fresh, empty state when getOrCreate has none stored for a tag.
	 */
	private final SensorStateThreadLocal<CustomServiceSensorState> state = new SensorStateThreadLocal<CustomServiceSensorState>() {
		@Override
		public CustomServiceSensorState initialValue() {
			return new CustomServiceSensorState();
		}
	};

	/**
	 * Starts as the empty default whitelist, which rejects every service ID until a configuration
	 * is read.
	 */
	private CustomServiceSensorConfig config = CustomServiceSensorConfig.DEFAULT_CONFIG;

	private CustomServiceSensor() {
		super(SensorConstants.KEY_JAVA_CUSTOM_SERVICE, SensorConstants.FLAG_CUSTOM_SERVICE, SensorConstants.SENSOR_ID_CUSTOM_SERVICE, "custom    ");
		sensorConfigurationChanged();
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugCustomServiceIntrospectionJava;
	}

	public static CustomServiceSensorState getState(TraceTag tag) {
		return instance.state.getOrCreate(tag);
	}

	@Override
	protected void handleSensorConfigurationChange() {
		JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
		// A null configuration leaves the existing config in place rather than resetting it to the
		// default.
		if (currentSensorConfiguration != null) {
			config = CustomServiceSensorConfig.fromJson(getCurrentSensorPropertiesList(currentSensorConfiguration));
		}
	}

	CustomServiceSensorConfig getConfig() {
		return config;
	}

	void setConfig(CustomServiceSensorConfig config) {
		this.config = config;
	}
}
