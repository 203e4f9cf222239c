/*
 * Base for flaw-finder sensors that caches whether capturing is on, read from the "capture" entry
 * of the sensor configuration. Configuration changes and the first isCapture call both go through
 * the synchronized updateIsCapture. updateIsCapture leaves the cached value unchanged when the
 * configuration or that entry is missing. mayCapture additionally requires the shared
 * FlawFinderSensor to allow capture. getConfig returns null here, so both detection checks are
 * false unless a subclass overrides it.
 */
package com.dynatrace.agent.introspection.casp.flawfinder;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.util.json.JSONObject;

public abstract class AbstractFlawFinderSensor extends Sensor {

    private boolean isCapture = false;
    /**
     * Set once a configuration containing "capture" has been read, or by initializeForTest; until
     * then every isCapture call retries the lookup.
     */
    private boolean configInitialized = false;

    protected AbstractFlawFinderSensor(String sensorKey, long sensorFlag) {
        super(sensorKey, sensorFlag, -1, "flawfinder");
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugFlawFinderIntrospectionJava;
    }

    @Override
    protected void handleSensorConfigurationChange() {
        updateIsCapture();
    }

    public synchronized void updateIsCapture() {
        final JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
        if (currentSensorConfiguration == null || !currentSensorConfiguration.containsKey("capture")) {
            return;
        }
        if (!configInitialized) {
            configInitialized = true;
        }
        boolean oldCapture = isCapture;
        isCapture = currentSensorConfiguration.queryBoolean("capture");
        if (DebugFlags.debugFlawFinderIntrospectionJava) {
            Logger.logDebug("flawfinder", getSensorKey() + " Capture changed to: " + isCapture + " (was " + oldCapture + ")");
        }
    }

    @Override
    public boolean isCapture() {
        // With no "capture" entry yet, this returns the default false and tries again on the next
        // call.
        if (!configInitialized) {
            updateIsCapture();
        }
        return isCapture;
    }

    @Override
    public boolean mayCapture() {
        return isCapture() && FlawFinderSensor.get().mayCapture();
    }

    public FlawFinderConfig getConfig() {
        return null;
    }

    private boolean isAttackDetectionEnabled() {
        return getConfig() != null && getConfig().isAttackDetectionEnabled();
    }

    public boolean isVulnerabilityDetectionEnabled() {
        return getConfig() != null && getConfig().isVulnerabilityDetectionEnabled();
    }

    public boolean isAttackOrVulnerabilityDetectionEnabled() {
        return isAttackDetectionEnabled() || isVulnerabilityDetectionEnabled();
    }

    /**
     * Do not call outside tests.
     */
    public void initializeForTest(boolean isCapture) {
        this.configInitialized = true;
        this.isCapture = isCapture;
    }
}
