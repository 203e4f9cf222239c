/*
 * Singleton AMQP sensor that holds the current AmqpSensorConfig and rebuilds it from the sensor's
 * JSON configuration. Consumer and producer state lookups are delegated unchanged to
 * MessagingSensorSharedState.
 */
package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.messaging.MessagingConsumerState;
import com.dynatrace.agent.introspection.messaging.MessagingProducerState;
import com.dynatrace.agent.introspection.messaging.MessagingSensorSharedState;
import com.dynatrace.agent.util.json.JSONObject;

public final class AmqpSensor extends Sensor {
  private static final AmqpSensor instance = new AmqpSensor();

  public static AmqpSensor get() {
    return instance;
  }

  private AmqpSensorConfig config = new AmqpSensorConfig();

  private AmqpSensor() {
    super(SensorConstants.KEY_JAVA_AMQP, SensorConstants.FLAG_AMQP, SensorConstants.SENSOR_ID_AMQP, "amqp      ");
    // Runs after the config field initializer, so any config set during this call replaces the
    // default instead of being overwritten by it.
    sensorConfigurationChanged();
  }

  public AmqpSensorConfig getConfig() {
    return config;
  }

  /**
   * A null argument becomes a fresh default config, so getConfig never returns null.
   */
  public void setConfig(AmqpSensorConfig config) {
    if (config == null) {
      this.config = new AmqpSensorConfig();
    } else {
      this.config = config;
    }
  }

  @Override
  public boolean isDebug() {
    return DebugFlags.debugAmqpIntrospectionJava;
  }

  public static MessagingConsumerState getConsumerState(TraceTag tag) {
    return MessagingSensorSharedState.getConsumerState(tag);
  }

  public static MessagingProducerState getProducerState(TraceTag tag) {
    return MessagingSensorSharedState.getProducerState(tag);
  }

  // configuration
  @Override
  protected void handleSensorConfigurationChange() {
    // With no configuration or no properties list, the current config is kept as it is.
    final JSONObject jobj = getCurrentSensorConfiguration();
    if (jobj == null) {
      return;
    }
    final JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(jobj);
    if (sensorPropertiesList == null) {
      return;
    }

    // Each object entry builds a new config and replaces the current one, so the last object wins:
    // entries with enableTagging false then true end with tagging on.
    for (int propertyIndex = 0; propertyIndex < sensorPropertiesList.size(); ++propertyIndex) {
      final JSONObject sensorProperty =
          JSONObject.castJSONObject(sensorPropertiesList.get(propertyIndex));
      if (sensorProperty != null) {
        final AmqpSensorConfig newAmqpConfig = new AmqpSensorConfig();
        // A missing key gives true, matching the default.
        newAmqpConfig.enableTagging = sensorProperty.queryBoolean("enableTagging", true);
        setConfig(newAmqpConfig);
      }
    }
  }

}
