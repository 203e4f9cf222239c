/*
 * Singleton sensor for incoming HTTP cloud events that keeps a content-length limit and
 * per-trace-tag state. Configuration changes are read from the sensor's property list, and a
 * changed "limits.contentLength" replaces the shared config object. Callers reach the state
 * through the static getState with a TraceTag, and the limit through getConfig.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.states.SensorStateThreadLocal;
import com.dynatrace.agent.util.json.JSONObject;

public final class IncomingHttpCloudEventsSensor extends Sensor {

    /**
     * Created eagerly when the class loads, so the constructor's configuration pass runs once at
     * that point.
     */
    private static final IncomingHttpCloudEventsSensor instance = new IncomingHttpCloudEventsSensor();
    /**
     * Default limit is 64 * 1024 = 65536 until a configuration supplies "limits.contentLength".
     */
    private IncomingHttpCloudEventConfig config = new IncomingHttpCloudEventConfig(64 * 1024);

    public static IncomingHttpCloudEventsSensor get() {
        return instance;
    }

	/**
	 * When no state exists yet, initialValue supplies a fresh, empty IncomingHttpCloudEventsState.
	 */
	private final SensorStateThreadLocal<IncomingHttpCloudEventsState> state = new SensorStateThreadLocal<IncomingHttpCloudEventsState>() {
		@Override
		public IncomingHttpCloudEventsState initialValue() {
			return new IncomingHttpCloudEventsState();
		}
	};

    /**
     * Static shortcut so callers need not fetch the singleton before looking up state for a tag.
     */
    public static IncomingHttpCloudEventsState getState(TraceTag tag) {
		return instance.state.getOrCreate(tag);
    }

    private IncomingHttpCloudEventsSensor() {
        // Registers the sensor under the cloudevent logging prefix and applies the current
        // configuration right away.
        super(SensorConstants.KEY_BIZEVENTS_HTTP_INCOMING, SensorConstants.FLAG_CLOUDEVENTS, -1, "cloudevent");
		sensorConfigurationChanged();
    }

    @Override
    protected void handleSensorConfigurationChange() {
        // Without a configuration or property list, the method returns early and the current limit
        // stays, which is 65536 on the first run.
        JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
        if (currentSensorConfiguration == null) {
            return;
        }
        JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);
        if (sensorPropertiesList == null) {
            return;
        }
        // Entries are applied in order, so if two entries carry limits 1000 and 2000, the limit
        // ends at 2000.
        for (int i = 0; i < sensorPropertiesList.size(); i++) {
            JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));
            if (sensorProperty == null) {
                continue;
            }
            JSONObject limits = sensorProperty.queryJSONObject("limits");
            if (limits == null) {
                continue;
            }
            Number maxContentLength = limits.queryNumber("contentLength", null);
            if (maxContentLength == null) {
                continue;
            }
            // Fractional values are truncated by intValue, so 1000.9 becomes 1000.
            int newMaxContentLength = maxContentLength.intValue();

            // A repeated value, such as 65536 again, allocates nothing and logs nothing.
            if (newMaxContentLength != config.maxContentLength) {
                // A new config object is swapped in rather than mutated, so readers holding the
                // old reference keep a consistent value.
                config = new IncomingHttpCloudEventConfig(newMaxContentLength);
                if (DebugFlags.debugCloudEventsIncomingHttpJava) {
                    Logger.logDebug("cloudevent", " config change: maxContentLength = " + config.maxContentLength);
                }
            }
        }
    }

	@Override
	public boolean isDebug() {
		// The same flag also gates the config-change log line above.
		return DebugFlags.debugCloudEventsIncomingHttpJava;
	}

    public IncomingHttpCloudEventConfig getConfig() {
        return config;
    }

    /**
     * Replace the current config.
     * 
     * @param config the new config
     */
    public void setConfig(IncomingHttpCloudEventConfig config) {
        // A later configuration change with a different contentLength replaces this object again.
        this.config = config;
    }

}
