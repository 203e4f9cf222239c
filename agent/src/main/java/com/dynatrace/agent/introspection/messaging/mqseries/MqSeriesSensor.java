/*
 * Singleton sensor for MQ put and get introspection that holds the active MqSeriesSensorConfig and
 * rebuilds it from the JSON sensor configuration whenever handleSensorConfigurationChange runs.
 * Consumer and producer state lookups delegate to the messaging-wide shared state rather than to
 * state kept here.
 */
package com.dynatrace.agent.introspection.messaging.mqseries;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.MessagingProducerState;
import com.dynatrace.agent.introspection.messaging.MessagingSensorSharedState;
import com.dynatrace.agent.util.json.JSONObject;

final class MqSeriesSensor extends Sensor {
	private static final MqSeriesSensor instance = new MqSeriesSensor();

	public static MqSeriesSensor get() {
		return instance;
	}

	/**
	 * Only assigned in the constructor and setConfig, neither of which stores null, so
	 * getProperties never returns null.
	 */
	private MqSeriesSensorConfig config;

	private MqSeriesSensor() {
		super(SensorConstants.KEY_JAVA_MQSERIES, SensorConstants.FLAG_MQSERIES, SensorConstants.SENSOR_ID_MQSERIES, "mqseries  ");
		// The default config is in place before sensorConfigurationChanged is called.
		this.config = new MqSeriesSensorConfig();
		this.sensorConfigurationChanged();
	}

	public MqSeriesSensorConfig getProperties() {
		return config;
	}

	@Override
	public boolean isDebug() {
		return DebugFlags.debugMqSeriesIntrospectionJava;
	}

	public void setConfig(MqSeriesSensorConfig config) {
		if (config == null) {
			this.config = new MqSeriesSensorConfig();
			return;
		}
		this.config = config;
	}

	public static MessagingConsumerState getConsumerState(TraceTag tag) {
		return MessagingSensorSharedState.getConsumerState(tag);
	}

	public static MessagingProducerState getProducerState(TraceTag tag) {
		return MessagingSensorSharedState.getProducerState(tag);
	}

	@Override
	protected void handleSensorConfigurationChange() {
		JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
		// A missing configuration or properties list keeps the current config unchanged.
		if (currentSensorConfiguration == null) {
			return;
		}
		JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);
		if (sensorPropertiesList == null) {
			return;
		}

		// Every non-null property entry replaces the whole config, so the last one wins: for
		// entries {enableTagging:true} then {} the result is enableTagging false, since a missing
		// key defaults to false.
		for (int i = 0; i < sensorPropertiesList.size(); i++) {
			JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));
			if (sensorProperty == null) {
				continue;
			}
			MqSeriesSensorConfig newConfig = new MqSeriesSensorConfig();
			newConfig.enableTagging = sensorProperty.queryBoolean("enableTagging", false);

			setConfig(newConfig);
		}
	}
}
