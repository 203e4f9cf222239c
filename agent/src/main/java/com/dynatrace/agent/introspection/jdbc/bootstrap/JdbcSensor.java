/*
 * Implements the JDBC sensor as a single eagerly created instance. It hands out per-trace
 * JdbcState and ConnectionPoolState objects and holds the current JdbcSensorProperties. Callers
 * read the properties through getProperties(). A configuration change builds a complete new
 * properties object and swaps it in, rather than mutating the existing one.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class JdbcSensor extends Sensor {

  /**
   * Built during class initialization. Other bootstrap classes reach the sensor through get(),
   * including JdbcReflection's static invoker.
   */
  private static final JdbcSensor instance = new JdbcSensor();

  public static JdbcSensor get() {
    return instance;
  }

  /**
   * Each trace tag gets its own JdbcState, created through initialValue the first time getState
   * asks for it.
   */
  private final SensorStateThreadLocal<JdbcState> state =
    new SensorStateThreadLocal<JdbcState>() {
      @Override
      public JdbcState initialValue() {
        return new JdbcState();
      }
    };

  private final SensorStateThreadLocal<ConnectionPoolState> connectionPoolState =
    new SensorStateThreadLocal<ConnectionPoolState>() {
      @Override
      public ConnectionPoolState initialValue() {
        return new ConnectionPoolState();
      }
    };

  private JdbcSensorProperties properties;

  private JdbcSensor() {
    super(
      SensorConstants.KEY_JAVA_JDBC,
      SensorConstants.FLAG_JDBC,
      SensorConstants.SENSOR_ID_JDBC,
      "jdbc      "
    );
    // Defaults are installed before sensorConfigurationChanged() runs, so any properties it
    // assigns are not overwritten by them afterwards.
    properties = new JdbcSensorProperties();
    sensorConfigurationChanged();
  }

  @Override
  public boolean isDebug() {
    return DebugFlags.debugJDBCIntrospectionJava;
  }

  public JdbcSensorProperties getProperties() {
    return properties;
  }

  /**
   * Returns the existing state for the tag, or a fresh JdbcState if none exists yet.
   */
  public static JdbcState getState(TraceTag traceTagForJdbc) {
    return instance.state.getOrCreate(traceTagForJdbc);
  }

  public static ConnectionPoolState getConnectionPoolState(TraceTag traceTag) {
    return instance.connectionPoolState.getOrCreate(traceTag);
  }

  // sensor configuration change handling

  @Override
  protected void handleSensorConfigurationChange() {
    JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
    // With no configuration or no properties list, the method returns early and the previous
    // properties stay in effect.
    if (currentSensorConfiguration == null) {
      // no sensor configuration available
      return;
    }

    JSONObject.JSONArray sensorPropertiesList =
      getCurrentSensorPropertiesList(currentSensorConfiguration);
    if (sensorPropertiesList == null) {
      return;
    }

    // Every non-null entry is turned into a properties object and assigned in turn. With two valid
    // entries, the second one's settings end up in properties.
    for (int i = 0; i < sensorPropertiesList.size(); i++) {
      JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));
      if (sensorProperty == null) {
        continue;
      }

      // Starts from a new object, so any key missing from the entry falls back to the defaults
      // passed to query. These defaults match those in JdbcSensorProperties.
      JdbcSensorProperties newProperties = new JdbcSensorProperties();
      newProperties.setEnableNormalization(
        sensorProperty.queryBoolean("enableNormalization", true));
      newProperties.setEnableResultStatistic(
        sensorProperty.queryBoolean("enableResultStatistic", true));
      newProperties.setEnableBindValueCapturing(
        sensorProperty.queryBoolean("bindValueCapturing", false));
      // Falls back to 4096 when maxSQLStringLength is absent. intValue() truncates any fractional
      // number.
      newProperties.setSqlStringCaptureLength(
        sensorProperty.queryNumber("maxSQLStringLength", Integer.valueOf(4096)).intValue());

      if (DebugFlags.debugJDBCIntrospectionJava) {
        Logger.logDebug("jdbc      ",
          " config change: enableNormalization: " + newProperties.isEnableNormalization());
        Logger.logDebug("jdbc      ",
          " config change: enableResultStatistic: " + newProperties.isEnableResultStatistic());
        Logger.logDebug("jdbc      ",
          " config change: bindValueCapturing: " + newProperties.isEnableBindValueCapturing());
        Logger.logDebug("jdbc      ",
          " config change: maxSQLStringLength: " + newProperties.getSqlStringCaptureLength());
      }

      // assign
      properties = newProperties;
    }
  }
}
