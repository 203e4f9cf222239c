/*
 * Singleton sensor for servlet requests that holds the current ServletSensorConfig and hands out
 * per-thread ServletState objects. When the sensor configuration changes,
 * handleSensorConfigurationChange rebuilds the whole config from the JSON sensor properties and
 * replaces the previous object, including its attribute lookup. ServletState reads the config
 * through get().getConfig() each time it needs it, so it always sees the latest object.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class ServletSensor extends Sensor {

    private static final ServletSensor instance = new ServletSensor();

    public static ServletSensor get() {
        return instance;
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugServletIntrospectionJava;
    }

    private final SensorStateThreadLocal<ServletState> state;
    private ServletSensorConfig config;

    private ServletSensor() {
        super(SensorConstants.KEY_JAVA_SERVLET, SensorConstants.FLAG_SERVLET, SensorConstants.SENSOR_ID_SERVLET, "servlet   ");

        // Each thread gets its own ServletState, which initialValue creates the first time that
        // thread needs one.
        state = new SensorStateThreadLocal<ServletState>() {
            @Override
            public ServletState initialValue() {
                return new ServletState();
            }
        };
        // A default config is assigned before sensorConfigurationChanged() runs, so the field
        // holds an object from construction on.
        config = new ServletSensorConfig();
        sensorConfigurationChanged();
    }

    public ServletSensorConfig getConfig() {
        return config;
    }

    public void setConfig(ServletSensorConfig config) {
        this.config = config;
    }

    @Override
    protected void handleSensorConfigurationChange() {
        JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
        JSONObject.JSONArray sensorProperties = getCurrentSensorPropertiesList(currentSensorConfiguration);
        this.config = ServletSensorConfig.createFromJSON(sensorProperties);
    }

    /**
     * Returns the calling thread's state for the given tag, creating it through initialValue when
     * none exists.
     */
    public static ServletState getState(TraceTag tag) {
        return instance.state.getOrCreate(tag);
    }

}
