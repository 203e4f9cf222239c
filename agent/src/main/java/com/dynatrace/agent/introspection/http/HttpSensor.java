/*
 * Holds the singleton HTTP sensor, its current HttpSensorConfig and a per-tag HttpSensorState
 * store, which the introspection classes reach through get, getConfig and getState.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.LazyMethodHash;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class HttpSensor extends Sensor {

    public static final String OUTGOING_WEB_REQUEST = "Outgoing web request";
	public static final LazyMethodHash ASYNC_METHODHASH =
		new LazyMethodHash( "", OUTGOING_WEB_REQUEST );

    private static final HttpSensor instance = new HttpSensor();

    /**
     * Starts as a default config, so getConfig returns a non-null object from construction until
     * the config is replaced.
     */
    private HttpSensorConfig config = new HttpSensorConfig();

    public static HttpSensor get() {
        return instance;
    }

	private final SensorStateThreadLocal<HttpSensorState> state = new SensorStateThreadLocal<HttpSensorState>() {
		@Override
		public HttpSensorState initialValue() {
			return new HttpSensorState();
		}
	};
    
    private HttpSensor() {
        super( SensorConstants.KEY_JAVA_HTTP, SensorConstants.FLAG_HTTP, SensorConstants.SENSOR_ID_HTTP, "httpclient" );
        // Runs after the field initializers, so config and state already exist when it is called.
        sensorConfigurationChanged();
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugHttpTaggingJava;
    }

    public HttpSensorConfig getConfig() {
		return config;
	}

	public void setConfig( HttpSensorConfig config ) {
		this.config = config;
	}

	public static HttpSensorState getState( TraceTag tag ) {
		return instance.state.getOrCreate( tag );
	}

    @Override
	protected void handleSensorConfigurationChange() {
		JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
		JSONObject.JSONArray sensorProperties = getCurrentSensorPropertiesList( currentSensorConfiguration );
		// Replaces the whole config object; code still holding the old reference keeps seeing the
		// old values.
		config = HttpSensorConfig.createFromJSON( sensorProperties );
	}
}
