/*
 * Sink sensor base that holds the attack and vulnerability detection switches as a
 * FlawFinderSinkConfig, with both off at the start. The constructor stores that default before
 * triggering a configuration change, because the change handler reads the current switches as
 * fallbacks. On each change the capture flag is refreshed first. Then the first entry of the
 * sensor properties list may override either switch, and a key it lacks keeps its previous value.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.json.JSONObject;

public abstract class AbstractSinkSensor extends AbstractFlawFinderSensor {

    private FlawFinderSinkConfig config;

    AbstractSinkSensor(final String sensorKey) {
        super(sensorKey, 0);
        config = createDefaultSinkConfig();
        sensorConfigurationChanged();
    }

    private FlawFinderSinkConfig createDefaultSinkConfig() {
        return new FlawFinderSinkConfig(false, false);
    }

    @Override
    public FlawFinderSinkConfig getConfig() {
        return config;
    }

    public void configureForTest(boolean attackDetectionEnabled, boolean vulnerabilityDetectionEnabled) {
        config = new FlawFinderSinkConfig(attackDetectionEnabled, vulnerabilityDetectionEnabled);
    }

    @Override
    protected void handleSensorConfigurationChange() {
        super.handleSensorConfigurationChange();

        final JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
        // With no configuration or no properties, the current switches stay as they are.
        if (currentSensorConfiguration == null) {
            return;
        }

        final JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);
        if (sensorPropertiesList == null || sensorPropertiesList.isEmpty()) {
            return;
        }

        /*
         * we should expect only one sensor properties object for the instance
         * of the FlawFinderSensor sink sensor
         */
        if (sensorPropertiesList.size() > 1) {
            FlawFinderSensor.get()
                .logThrottledWarning(
                    "Unexpected number of settings properties: " + sensorPropertiesList.size()
                        + ", expecting at most one."
                );
        }

        final JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(0));

        // Example: if attack detection is currently on and the property sets only
        // vulnerabilityDetectionEnabled=true, the new config has both switches on.
        final boolean attackDetectionEnabled =
            sensorProperty.queryBoolean("attackDetectionEnabled", config.isAttackDetectionEnabled());
        final boolean vulnerabilityDetectionEnabled =
            sensorProperty.queryBoolean("vulnerabilityDetectionEnabled", config.isVulnerabilityDetectionEnabled());

        final FlawFinderSinkConfig newConfig =
            new FlawFinderSinkConfig(attackDetectionEnabled, vulnerabilityDetectionEnabled);

        /* log the configuration update */
        if (DebugFlags.debugFlawFinderIntrospectionJava) {
            // mayCapture depends on capture settings, not on these switches, so logging it before
            // the new config is stored shows the same value as after.
            Logger.logDebug("flawfinder", getSensorKey() + " config change: mayCapture: " + mayCapture());
        }

        // The config is replaced as a whole, so both switches change together in one assignment.
        this.config = newConfig;
    }
}
