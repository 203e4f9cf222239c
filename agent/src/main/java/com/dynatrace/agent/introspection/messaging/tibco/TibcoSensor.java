/*
 * Singleton sensor for the Tibco introspection that keeps a per-trace state object and a
 * three-flag configuration read from sensor properties. The configuration starts as a default
 * TibcoSensorConfig and is replaced through setConfig when the configuration-change handler finds
 * property entries.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class TibcoSensor extends Sensor {

	private static final TibcoSensor instance = new TibcoSensor();
		
	public static TibcoSensor get(){ return instance; }
		
	/**
	 * A TibcoSensorState is created by initialValue the first time getOrCreate is asked for a
	 * given tag.
	 */
	private final SensorStateThreadLocal<TibcoSensorState> state = new SensorStateThreadLocal<TibcoSensorState>() {
		@Override
		public TibcoSensorState initialValue() {
			return new TibcoSensorState();
		}
	};
	
	private TibcoSensorConfig config = new TibcoSensorConfig();

	private TibcoSensor(){
		super(SensorConstants.KEY_JAVA_TIBCO, SensorConstants.FLAG_TIBCO, SensorConstants.SENSOR_ID_TIBCO, "tibco     ");
		// make sure the config is correct on startup
		sensorConfigurationChanged();
	}
	
	@Override
	public boolean isDebug() {
		return DebugFlags.debugTibcoIntrospectionJava;
	}

	public static TibcoSensorState getState(TraceTag tag){
		return instance.state.getOrCreate(tag);
	}
	
	public TibcoSensorConfig getConfig(){ return config; }
	
	/**
	 * A null argument becomes a default config, so the field, initialised non-null, never holds
	 * null.
	 */
	private void setConfig(TibcoSensorConfig config) {
		if(config == null){
			config = new TibcoSensorConfig();
		}
		if(isDebug() || DebugFlags.debugSensorConfigJava){
			Logger.logDebugF("tibco     ", "New TibcoSensor config=%s", config);
		}
		this.config = config;
	}

	@Override
	protected void handleSensorConfigurationChange() {

		JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
		// These early returns keep the previous config when there is no configuration or property
		// list.
		if(currentSensorConfiguration == null){ return; }

		JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);
		if(sensorPropertiesList == null){ return; }

		// Each non-null entry builds a fresh config, so with several entries the last one wins;
		// missing keys default to false.
		for(int i=0; i<sensorPropertiesList.size(); i++) {
			JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));
			if(sensorProperty != null){
				boolean captureContents = sensorProperty.queryBoolean("captureContents", false);
				boolean traceBw5Workflows = sensorProperty.queryBoolean("workflowTransformationEnabled", false);  
				boolean traceBw5Subprocesses = sensorProperty.queryBoolean("bw5SubprocessTracingEnabled", false); 
				setConfig(new TibcoSensorConfig(captureContents, traceBw5Workflows, traceBw5Subprocesses));
			}
		}

	}

}
