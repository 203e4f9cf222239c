/*
 * Holds the single JMS sensor and its current tagging and content-capture settings. The
 * constructor passes the JMS key, flag and sensor ID to the base Sensor and then calls
 * sensorConfigurationChanged. handleSensorConfigurationChange rebuilds the settings from the
 * sensor's JSON properties list. Static helpers look up consumer and producer state in the shared
 * messaging state, keyed by trace tag.
 */
package com.dynatrace.agent.introspection.messaging.jms;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.MessagingProducerState;
import com.dynatrace.agent.introspection.messaging.MessagingSensorSharedState;
import com.dynatrace.agent.util.json.JSONObject;

public final class JmsSensor extends Sensor {
	private static final JmsSensor instance = new JmsSensor();
	
	public static JmsSensor get() {
		return instance;
	}
	
	/**
	 * Field initializers run after super(...) returns but before the rest of the constructor body,
	 * so sensorConfigurationChanged in the constructor already sees a non-null config.
	 */
	private JmsSensorConfig config = new JmsSensorConfig();
	
	private JmsSensor() {
		super(SensorConstants.KEY_JAVA_JMS, SensorConstants.FLAG_JMS, SensorConstants.SENSOR_ID_JMS, "jms       ");
		sensorConfigurationChanged();
	}
	
	@Override
	public boolean isDebug() {
		return DebugFlags.debugJMSIntrospectionJava;
	}
	
	public JmsSensorConfig getConfig() {
		return config;
	}
	
	/**
	 * A null argument resets to a defaults object, so getConfig cannot return null.
	 */
	public void setConfig(final JmsSensorConfig config) {
		if(config == null) {
			this.config = new JmsSensorConfig();
			return;
		}
		
		this.config = config;
	}
	
	public static MessagingConsumerState getConsumerState(final TraceTag traceTag) {
		return MessagingSensorSharedState.getConsumerState(traceTag);
	}
	
	public static MessagingProducerState getProducerState(final TraceTag traceTag) {
		return MessagingSensorSharedState.getProducerState(traceTag);
	}
	
	@Override
	protected void handleSensorConfigurationChange() {
		// With no sensor-specific configuration or no properties list, the current settings stay
		// as they are.
		final JSONObject sensorSpecificConfig = getCurrentSensorConfiguration();
		if(sensorSpecificConfig == null) {
			return;
		}
		
		final JSONObject.JSONArray jmsConfigs = getCurrentSensorPropertiesList(sensorSpecificConfig);
		if(jmsConfigs == null) {
			return;
		}
		
		// Each entry that is a JSON object gets a fresh config built from its own values and
		// defaults, and that config replaces the previous one. With several entries, the last
		// object entry wins; other entries are skipped.
		for(int i = 0; i < jmsConfigs.size(); i++) {
			JSONObject sensorProperty = JSONObject.castJSONObject(jmsConfigs.get(i));
			if(sensorProperty == null) {
				continue;
			}

			JmsSensorConfig newConfig = new JmsSensorConfig();
			newConfig.captureContents = sensorProperty.queryBoolean("captureContents", false);
			newConfig.enableTagging = sensorProperty.queryBoolean("enableTagging", true);
			setConfig(newConfig);
		}
	}
}
