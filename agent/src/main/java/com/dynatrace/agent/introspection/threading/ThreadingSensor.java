/*
 * Holds the singleton threading Sensor, per-tag ThreadingSensorState objects and the active
 * ThreadingSensorConfig. Configuration changes parse the sensor's JSON properties into a new
 * config that replaces the old one, and callers read it through getConfig.
 */
package com.dynatrace.agent.introspection.threading;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sensor class for the Threading sensor package.
 * 
 */
@GraalNativeInitializeAtBuildTime
public final class ThreadingSensor extends Sensor {
	/**
	 * Created eagerly at class initialization; the private constructor leaves get() as the only
	 * way to reach it.
	 */
	private static final ThreadingSensor instance = new ThreadingSensor();

	/**
	 * initialValue supplies a fresh ThreadingSensorState whenever getOrCreate finds no state yet
	 * for a tag.
	 */
	private final SensorStateThreadLocal<ThreadingSensorState> state = new SensorStateThreadLocal<ThreadingSensorState>() {
		@Override
		public ThreadingSensorState initialValue() {
			return new ThreadingSensorState();
		}
	};

	public static ThreadingSensor get() {
		return instance;
	}

	/**
	 * Starts with tagDaemonThreads false and empty lists, and is replaced as a whole by setConfig.
	 */
	private ThreadingSensorConfig config = new ThreadingSensorConfig();

	private ThreadingSensor() {
		super(SensorConstants.KEY_JAVA_THREADING, SensorConstants.FLAG_THREADING, SensorConstants.SENSOR_ID_THREADING, "threading ");
	}

    @Override
    public boolean isDebug() {
        return DebugFlags.debugThreadingIntrospectionJava;
    }

	public static ThreadingSensorState getState(TraceTag tag) {
		return instance.state.getOrCreate(tag);
	}

	public ThreadingSensorConfig getConfig() {
		return config;
	}

	/**
	 * A null argument is replaced by the default config, so getConfig never returns null.
	 */
	public void setConfig(ThreadingSensorConfig config) {
		if(config == null)
			config = new ThreadingSensorConfig();
		this.config = config;
	}

	/**
	 * Leaves the config untouched when there is no configuration or properties list. Each non-null
	 * list entry builds and installs a new config, so with several entries the last one wins.
	 * Missing lists become empty sets, a missing tagDaemonThreads becomes false, and a list entry
	 * that is not a String throws ClassCastException.
	 */
	@Override
	protected void handleSensorConfigurationChange() {
		JSONObject properties = this.getCurrentSensorConfiguration();
		if(properties == null) return;

		JSONObject.JSONArray sensorPropertiesList = this.getCurrentSensorPropertiesList(properties);
		if(sensorPropertiesList == null) return;

		for(int i=0; i< sensorPropertiesList.size(); i++)
		{
			JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));
			if(sensorProperty == null)
				continue;

			Set<String> daemonThreadWhitelist = new HashSet<String>();
			Set<String> daemonThreadBlacklist = new HashSet<String>();

			List<Object> propertyWhitelist = sensorProperty.queryList("daemonThreadWhitelist");
			List<Object> propertyBlacklist = sensorProperty.queryList("daemonThreadBlacklist");

			if(propertyWhitelist != null) {
				for(Object entry : propertyWhitelist)
					daemonThreadWhitelist.add((String)entry);
			}
			if(propertyBlacklist != null) {
				for(Object entry : propertyBlacklist)
					daemonThreadBlacklist.add((String)entry);
			}

			setConfig(new ThreadingSensorConfig(sensorProperty.queryBoolean("tagDaemonThreads", false),
							daemonThreadWhitelist, daemonThreadBlacklist));
		}

	}
}
