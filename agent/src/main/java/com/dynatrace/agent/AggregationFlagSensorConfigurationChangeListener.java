/*
 * Rebuilds the agent's aggregation mask whenever the sensor configuration changes. The static
 * initializer creates and registers the single listener when the class is initialized, and the
 * empty registerSingleton only gives callers a way to trigger that initialization. Each callback
 * reads three sensor flags through queryAggregationFlag0, folds them into a fresh mask with
 * AggregationFlag.addTo, and stores the result with setAggregationMask.
 */
package com.dynatrace.agent;

import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;
import com.dynatrace.agent.util.json.JSONObject;

@GraalNativeInitializeAtBuildTime
class AggregationFlagSensorConfigurationChangeListener implements AgentConfiguration.SensorConfigurationChangeListener {
    static {
        // Runs once per class initialization; the private constructor keeps any other instance
        // from being created or registered.
        Agent.getConfig().registerSensorConfigurationChangeListner(new AggregationFlagSensorConfigurationChangeListener());
    }

    private AggregationFlagSensorConfigurationChangeListener() {
    }

    // make sure the singleton is initialized
    static void registerSingleton() {
    }

    @Override
    public void sensorConfigurationChanged() {
    	// Starting from zero means a flag that evaluates to false leaves its bit cleared; the mask
    	// is rebuilt from scratch on every change, not patched.
    	int s = 0;
        s = AggregationFlag.SQL_DB.addTo(s, queryAggregationFlag("com.compuware.apm.knowledgesensor.java.jdbc", "statementAggregation"));
        s = AggregationFlag.EXCEPTION.addTo(s, queryAggregationFlag("com.compuware.apm.knowledgesensor.java.exception", "enableAggregation"));
        // Inverted query: captureBindValues true yields false, so CQL aggregation is off while
        // bind values are captured; if the property is absent the default true still enables it.
        s = AggregationFlag.CQL_DB.addTo(s, queryAggregationFlagInverted("com.compuware.apm.knowledgesensor.java.cql", "captureBindValues"));
    	
        if (DebugFlags.debugAgentCoreJava) {
            Logger.logDebug("agent     ", "Enable JDBC aggregation: " + AggregationFlag.SQL_DB.test(s));
            Logger.logDebug("agent     ", "Enable exception aggregation: " + AggregationFlag.EXCEPTION.test(s));
            Logger.logDebug("agent     ", "Enable CQL aggregation: " + AggregationFlag.CQL_DB.test(s));
        }
        // flags not set in the sensor configuration default to enabled aggregation
        Agent.getConfig().setAggregationMask(s);
    }

    private boolean queryAggregationFlag(String sensorKey, String flagName) {
        return queryAggregationFlag0(sensorKey, flagName, false);
    }

    private boolean queryAggregationFlagInverted(String sensorKey, String flagName) {
        return queryAggregationFlag0(sensorKey, flagName, true);
    }

    /**
     * Scans the property list in order and returns the first Boolean found under flagName XOR
     * inverted, skipping entries that are not objects and values that are not Boolean. With no
     * list, or no Boolean anywhere, it returns true without applying inverted. Example:
     * {statementAggregation:false} gives false; {captureBindValues:true} with inverted gives
     * false; an empty list gives true.
     */
    private boolean queryAggregationFlag0(String sensorKey, String flagName, boolean inverted) {
    	final JSONObject currentSensorConfiguration = Agent.getConfig().getSensorConfig(sensorKey);
        final JSONObject.JSONArray sensorPropertiesList = Sensor.getCurrentSensorPropertiesList(currentSensorConfiguration);
        boolean defaultValue = true;

        if (sensorPropertiesList != null) {
            for (int i=0; i<sensorPropertiesList.size(); i++) {
            	JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));

                if (sensorProperty != null) {
                    Object value = sensorProperty.get(flagName);
                    if (value instanceof Boolean) {
                        return (((Boolean)value) ^ inverted);
                    }
                }
            }
        }

        return defaultValue;
    }
}
