/*
 * Singleton sensor for Akka HTTP that holds per-thread AkkaHTTPSensorState and the current web
 * request configuration. handleSensorConfigurationChange replaces config with one built from the
 * sensor properties. getConfig and getState give other code access to both.
 */
package com.dynatrace.agent.introspection.akka.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.shared.webrequest.WebRequestSensorConfig;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class AkkaHTTPSensor extends Sensor {
	private static final AkkaHTTPSensor instance = new AkkaHTTPSensor();
	
	public static AkkaHTTPSensor get() { return instance; }
	
	/**
	 * Delegates to the thread-local holder with the trace tag; initialValue below builds a fresh
	 * state whenever one is needed.
	 */
	public static AkkaHTTPSensorState getState(TraceTag tag) { return instance.state.getOrCreate(tag); }
	
	private WebRequestSensorConfig config = new WebRequestSensorConfig();
	private final SensorStateThreadLocal<AkkaHTTPSensorState> state = new SensorStateThreadLocal<AkkaHTTPSensorState>() {
            @Override
            public AkkaHTTPSensorState initialValue() {
                    return new AkkaHTTPSensorState();
            }
	};
	
	private AkkaHTTPSensor() {
		super(SensorConstants.KEY_JAVA_AKKA_HTTP,               // ID of the sensor stream
			  SensorConstants.FLAG_AKKA_HTTP,                      // custom id bit
			  SensorConstants.SENSOR_ID_AKKA_HTTP,                 // our custom data model ID
			  "akka-http ");                                       // prefix for debug logs
		
		// Field initializers have already run at this point, so config and state exist before the
		// configuration is first processed.
		this.sensorConfigurationChanged();
	}

	@Override
	public boolean isDebug() { return DebugFlags.debugAkkaHTTPIntrospectionJava; }

	public WebRequestSensorConfig getConfig() { return config; }

	@Override
	protected void handleSensorConfigurationChange() {
		JSONObject currentSensorConfiguration = this.getCurrentSensorConfiguration();
		// Without a current configuration, the previous config is kept.
		if (currentSensorConfiguration == null) { return; }
		
		JSONObject.JSONArray sensorPropertiesList = this.getCurrentSensorPropertiesList(currentSensorConfiguration);
		// The whole config object is swapped, never edited in place.
		config = WebRequestSensorConfig.createFromJSON(sensorPropertiesList);
	}
}
