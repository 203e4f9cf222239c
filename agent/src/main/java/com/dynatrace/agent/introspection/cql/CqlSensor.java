/*
 * Singleton sensor for CQL calls that gives each thread its own CqlState and DatastaxState, keyed
 * by the trace tag through getOrCreate, and holds the CqlSensorConfig that the instrumentation
 * reads through getConfig. The config starts as a default object and is replaced when the sensor
 * properties are evaluated in handleSensorConfigurationChange. setConfig can also replace it
 * directly.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class CqlSensor extends Sensor {

	/**
	 * The singleton instance
	 */
	private static final CqlSensor instance = new CqlSensor();

	/**
	 * Per-thread CQL instrumentation state.
	 */
	private final SensorStateThreadLocal<CqlState> state = new SensorStateThreadLocal<CqlState>() {
		@Override
		public CqlState initialValue() {
			return new CqlState();
		}
	};

	/**
	 * Per-thread Datastax instrumentation state.
	 */
	private final SensorStateThreadLocal<DatastaxState> datastaxState = new SensorStateThreadLocal<DatastaxState>() {
		@Override
		public DatastaxState initialValue() {
			return new DatastaxState();
		}
	};

	private CqlSensorConfig config;

	public CqlSensorConfig getConfig() {
		return config;
	}

	/**
	 * @return the singleton instance
	 */
	public static CqlSensor get() {
		return instance;
	}

	/**
	 * @return the per-thread state instance
	 */
	public static CqlState getState(TraceTag traceTag) {
		return instance.state.getOrCreate(traceTag);
	}
	
	/**
	 * @return the per-thread state instance
	 */
	public static DatastaxState getDatastaxState(TraceTag traceTag) {
		return instance.datastaxState.getOrCreate(traceTag);
	}
	

	private CqlSensor() {
		super(SensorConstants.KEY_JAVA_CQL, SensorConstants.FLAG_CQL, SensorConstants.SENSOR_ID_CQL,
                "cql       ");
		// The default config has captureBindValues false and maxStringCaptureLength 4096 until a
		// sensor configuration is applied.
		config =  new CqlSensorConfig(); // default
		// Applies any configuration already present, so a configured value can replace the default
		// before the first use.
		sensorConfigurationChanged();
    }

    @Override
	public boolean isDebug() {
		return DebugFlags.debugCqlIntrospectionJava;
	}

    public void setConfig(CqlSensorConfig config) {
        this.config = config;
    }

    @Override
	protected void handleSensorConfigurationChange() {
        JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
        // With no configuration or no properties list, the previous config object stays in effect.
        if (currentSensorConfiguration == null) {
            return;
        }
        JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);
        if (sensorPropertiesList == null) {
            return;
        }
        // Each non-null entry builds its own config, and every one overwrites the field, so the
        // last entry wins. For example, entries with maxStringCaptureLength 100 and then 200 leave
        // 200.
        for (int i = 0; i < sensorPropertiesList.size(); ++i) {
            JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));
            if (sensorProperty == null) {
                continue;
            }

            // A new object is filled completely and only then assigned at the end, so the previous
            // config stays in use until both settings are set.
            CqlSensorConfig config = new CqlSensorConfig();

            // A missing key enables bind value capture, unlike the default object, where it is
            // false.
            config.setCaptureBindValues(sensorProperty.queryBoolean("captureBindValues", true));
            config.setMaxStringCaptureLength(sensorProperty.queryNumber(
                "maxStringCaptureLength", CqlSensorConfig.DEFAULT_MAX_STRING_CAPTURE_LENGTH).intValue());

            if (DebugFlags.debugCqlIntrospectionJava) {
                Logger.logDebug("jdbc      ", " config change: captureBindValues: " + config.isCaptureBindValues());
                Logger.logDebug("jdbc      ", " config change: maxStringCaptureLength: " + config.getMaxStringCaptureLength());
            }

            this.config = config;
        }
    }

}
