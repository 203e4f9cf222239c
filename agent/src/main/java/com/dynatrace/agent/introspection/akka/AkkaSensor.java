/*
 * Holds the single Akka sensor, its configuration and one AkkaSensorState per trace tag. The
 * config starts as the default and is replaced only when a non-null sensor configuration parses
 * into a non-null config.
 */
package com.dynatrace.agent.introspection.akka;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class AkkaSensor extends Sensor {
	private static final AkkaSensor instance = new AkkaSensor();
	public static AkkaSensor get() {
		return instance;
	}
	/**
	 * getState obtains one AkkaSensorState per tag through getOrCreate, and initialValue builds a
	 * fresh, empty state when none exists yet.
	 */
	private final SensorStateThreadLocal<AkkaSensorState> state = new SensorStateThreadLocal<AkkaSensorState>() {
		@Override
		public AkkaSensorState initialValue() {
			return new AkkaSensorState();
		}
	};
	private AkkaSensorConfig config;
	
	private AkkaSensor() {
		super(SensorConstants.KEY_JAVA_AKKA, SensorConstants.FLAG_AKKA, SensorConstants.SENSOR_ID_AKKA, "akka      ");
		// The default is assigned before loading, so config already holds a value if no
		// configuration is present or it fails to parse.
		config = AkkaSensorConfig.defaultConfig();
		// load the current sensor configuration, if any
		sensorConfigurationChanged();
	}

	public AkkaSensorConfig getConfig() {
		// This covers a prior setConfig(null) by falling back to a new default.
		if (config == null) {
			config = AkkaSensorConfig.defaultConfig();
		}
		return config;
	}

	public void setConfig(AkkaSensorConfig config) {
		this.config = config;
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugAkkaIntrospectionJava;
	}
	
	public static AkkaSensorState getState(TraceTag tag) {
		return instance.state.getOrCreate(tag);
	}

	@Override
	protected void handleSensorConfigurationChange() {
		JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
		// When there is no current configuration, or it parses to null, the existing config is
		// kept.
		if (currentSensorConfiguration == null) {
			return;
		}
		JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);
		AkkaSensorConfig newConfig = AkkaSensorConfig.fromJson(sensorPropertiesList);
		if (newConfig != null) {
			setConfig(newConfig);
		}
	}

}
