/*
 * Singleton sensor for Netty that holds the web-request configuration and a per-thread NettyState.
 * The constructor registers the sensor's keys and triggers a configuration change.
 * handleSensorConfigurationChange replaces the config with one built from the current sensor
 * properties.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestSensorConfig;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class NettySensor extends Sensor {
    /**
     * Created eagerly during class initialization. logModuleName is declared further down but is a
     * compile-time constant, so it already has its value when this constructor passes it to super.
     */
    private static final NettySensor _instance = new NettySensor();

    public static NettySensor get() {
        return _instance;
    }

    private NettySensor() {
        super(SensorConstants.KEY_JAVA_NETTY,
                SensorConstants.FLAG_NETTY,
                SensorConstants.SENSOR_ID_NETTY,
                logModuleName);
        // Runs after the instance field initializers, so the default config and the state
        // thread-local already exist at this point.
        sensorConfigurationChanged();
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugNettyIntrospectionJava;
    }

    @Override
    protected void handleSensorConfigurationChange() {
        JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
        JSONObject.JSONArray sensorProperties = getCurrentSensorPropertiesList(currentSensorConfiguration);

        config = WebRequestSensorConfig.createFromJSON(sensorProperties);
    }

    protected static final String logModuleName = "netty     ";

    private final SensorStateThreadLocal<NettyState> state = new SensorStateThreadLocal<NettyState>() {
        @Override
        public NettyState initialValue() {
            return new NettyState();
        }
    };

    public static NettyState getState(TraceTag tag) {
        return _instance.state.getOrCreate(tag);
    }

    private WebRequestSensorConfig config = new WebRequestSensorConfig();

    public WebRequestSensorConfig getConfig() {
        return config;
    }

    public void setConfig(WebRequestSensorConfig config) {
        this.config = config;
    }
}
