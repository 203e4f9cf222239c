/*
 * Holds the single webservice sensor, its configuration and the server and client state fetched
 * per trace tag. The constructor applies the current sensor configuration at once. Each later
 * change rebuilds WebServiceSensorConfig from the property list; getServerState and getClientState
 * hand out state through getOrCreate, whose initialValue makes fresh state.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

final public class WebServiceSensor extends Sensor {

    private static final WebServiceSensor instance = new WebServiceSensor();

    public static WebServiceSensor get() {
        return instance;
    }
    
    private WebServiceSensorConfig config;

    private final SensorStateThreadLocal<WebServiceServerState> serverState = new SensorStateThreadLocal<WebServiceServerState>() {
        @Override
        public WebServiceServerState initialValue() {
            return new WebServiceServerState();
        }
    };

    private final SensorStateThreadLocal<WebServiceClientState> clientState = new SensorStateThreadLocal<WebServiceClientState>() {
        @Override
        public WebServiceClientState initialValue() {
            return new WebServiceClientState();
        }
    };

    private WebServiceSensor() {
        super(SensorConstants.KEY_JAVA_WEBSERVICE, SensorConstants.FLAG_WEBSERVICE, SensorConstants.SENSOR_ID_WEBSERVICE, "webservice");
        // Applies whatever configuration is already present, so config is set from the start when
        // properties exist.
        sensorConfigurationChanged();
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugWebserviceIntrospectionJava;
    }
    
    public WebServiceSensorConfig getConfig(){
        // Created lazily with defaults, so callers never get null.
        if (config == null) {
            config = new WebServiceSensorConfig();
        }
        return config;
    }
    
    public void setConfig(WebServiceSensorConfig config){
        // Null resets to defaults rather than storing null.
        if(config == null){
            this.config = new WebServiceSensorConfig();
            return;
        }
        this.config = config;
    }
    

    @Override
    protected void handleSensorConfigurationChange() {
        JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
        // With no configuration or no property list, the previous config is kept.
        if (currentSensorConfiguration == null) return;

        JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);
        if (sensorPropertiesList == null) return;
        
        
        // Each usable entry replaces the whole config, so the last non-null entry wins; an empty
        // list changes nothing.
        for (int i = 0; i < sensorPropertiesList.size(); i++) {
            JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));
            if (sensorProperty == null) continue;
            // A fresh config per entry means any key missing from the entry falls back to its
            // default, here false.
            WebServiceSensorConfig newConfig = new WebServiceSensorConfig();

            // sensor parameters are read here
            newConfig.captureMethodNameWithArguments = sensorProperty.queryBoolean("captureMethodNameWithArguments", false);
            
            setConfig(newConfig);
        }
    }

    public static WebServiceServerState getServerState(TraceTag tag) {
        return instance.serverState.getOrCreate(tag);
    }

    public static WebServiceClientState getClientState(TraceTag tag) {
        return instance.clientState.getOrCreate(tag);
    }
}
