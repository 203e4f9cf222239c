package com.dynatrace.agent.introspection.exception;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.exception.rules.ExceptionRule;
import com.dynatrace.agent.introspection.exception.rules.ExceptionRuleLogic;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;
import com.dynatrace.agent.util.stringpattern.CaseSensitiveStringPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * A sensor collecting additional information about exceptions when they are thrown
 * by the monitored application.
 */
public final class ExceptionSensor extends Sensor
{
    /**
     * Types of sensor properties supported by this sensor.
     */
    private enum ExceptionSensorPropertyType
    {
        /**
         * Represents a filter rule for exceptions to be included in the dataflow
         */
        PATTERN_RULE,

        /**
         * Represents the additional settings, like stacktrace options and filtering logic
         */
        SETTINGS
    }

    private static final ExceptionSensor instance = new ExceptionSensor();

    /** Gets the singleton instance. */
    public static ExceptionSensor get()
    {
        return instance;
    }

    /**
     * This is initialised before the constructor body runs, so an early return in
     * handleSensorConfigurationChange leaves the include-all default config in place.
     */
    private ExceptionSensorConfig config = createDefaultExceptionSensorConfig();

    /** Private singleton constructor. */
    private ExceptionSensor()
    {
        // The constructor applies the configuration straight away, so a configuration that is
        // already present takes effect from the start.
        super(SensorConstants.KEY_JAVA_EXCEPTION, SensorConstants.FLAG_EXCEPTION, -1, "exception ");

        sensorConfigurationChanged();
    }

    @Override
    public boolean isDebug()
    {
        return DebugFlags.debugExceptionIntrospectionJava;
    }

    /** Gets the current {@link ExceptionSensorConfig}. */
    public ExceptionSensorConfig getConfig()
    {
        return config;
    }

    /**
     * Get the default configuration. This configuration contains no rules, so all exceptions
     * are included, and uses the default stack trace settings.
     *
     * @return An ExceptionSensorConfig based on the default settings
     */
    private static ExceptionSensorConfig createDefaultExceptionSensorConfig()
    {
        ExceptionSensorConfig newConfig = new ExceptionSensorConfig();
        ExceptionRule[] rules = {};
        // With no rules and exclude semantics, nothing is excluded, so every exception passes.
        newConfig.ruleLogic = new ExceptionRuleLogic(rules, true);
        return newConfig;
    }

    /**
     * Sets the current exception sensor configuration.
     */
    void setConfig(ExceptionSensorConfig config)
    {
        this.config = config;
    }


    @Override
    protected void handleSensorConfigurationChange()
    {
        // The new config is built in full and swapped in only at the end, so readers never see one
        // that is half-populated.
        ExceptionSensorConfig newConfig = new ExceptionSensorConfig();

        // obtain the JSON array from the sensor configuration, return if missing (no sensor configuration yet)
        JSONObject currentSensorConfiguration = getCurrentSensorConfiguration();
        // When there is no configuration or property list, the previous config stays in effect; it
        // is not reset to the defaults.
        if (currentSensorConfiguration == null)
        {
            return;
        }
        JSONObject.JSONArray sensorPropertiesList = getCurrentSensorPropertiesList(currentSensorConfiguration);
        if (sensorPropertiesList == null)
        {
            return;
        }

        // This stays true unless a SETTINGS property overrides it, so rules act as exclusions by
        // default.
        boolean rulesAreExcludeRules = true;

        List<ExceptionRule> newFilterRules = new ArrayList<ExceptionRule>();
        int nSettingProperties = 0;
        // collect the filter rules and settings from all sensor properties
        for( int i = 0; i < sensorPropertiesList.size(); i++ )
        {
            JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(i));

            // involved properties from the current sensor property
            ExceptionSensorPropertyType type = sensorProperty.queryEnum("exceptionPropertyType", ExceptionSensorPropertyType.class, ExceptionSensorPropertyType.PATTERN_RULE);

            switch (type)
            {
                case PATTERN_RULE:
                    // A rule that lacks the "enabled" key is presumably skipped as disabled, since
                    // no default is passed.
                    if (!sensorProperty.queryBoolean("enabled"))
                    {
                        // skip disabled rules
                        continue;
                    }

                    newFilterRules.add(
                        new ExceptionRule(
                            queryStringPattern(sensorProperty, "throwableClassPattern", "throwableClassPatternMatch"),
                            queryStringPattern(sensorProperty, "messagePattern", "messagePatternMatch")));
                    break;

                case SETTINGS:
                    // only the last settings property found is used, usually there should be only one anyway
                    nSettingProperties++;

                    // filterLogic, by default requesting a blacklist of all elements
                    rulesAreExcludeRules = sensorProperty.queryBoolean("includeAllProperties",
                        true);

                    newConfig.includeStackTrace = sensorProperty.queryBoolean("includeStackTrace",
                        true);

                    // stacktrace limits, making sure only a certain number of stacktrace is collected per timespan
                    newConfig.maxCapturedStackTraceDepth = sensorProperty.queryNumber("maxStackTraceDepth",
                        Integer.valueOf(32)).intValue();
                    newConfig.maxCapturedStackTracesPerInterval = sensorProperty.queryNumber(
                            "maxStackTracesPerInterval",
                        Integer.valueOf(100)).intValue();

                    break;

                default:
                    break;
            }
        }

        if( nSettingProperties > 1 ) {
            Logger.log(Logger.LogLevel.WARNING, "exception ", "Unexpected number of settings objects: " + nSettingProperties + ", expecting at most one.");
        }

        ExceptionRule[] rules = newFilterRules.toArray(new ExceptionRule[newFilterRules.size()]);

        if (DebugFlags.debugExceptionIntrospectionJava)
        {
            Logger.logDebug("exception ", " config change: includeStackTrace: " + newConfig.includeStackTrace);
            Logger.logDebug("exception ", " config change: maxCapturedStackTraceDepth: " + newConfig.maxCapturedStackTraceDepth);
            Logger.logDebug("exception ", " config change: maxCapturedStackTracesPerInterval: " + newConfig.maxCapturedStackTracesPerInterval);
            Logger.logDebug("exception ", " received rules: (" + rules.length + ")");
            for (int i = 0; i < rules.length; i++)
            {
                Logger.logDebug("exception ", rules[i].toString());
            }
        }
        newConfig.ruleLogic = new ExceptionRuleLogic(rules, rulesAreExcludeRules);
        this.setConfig(newConfig);
    }

    public static BaseStringPattern queryStringPattern(JSONObject sensorProperty, String patternKey, String matchKey)
    {
        // A missing pattern becomes an empty string, and a missing match type defaults to STARTS.
        return new CaseSensitiveStringPattern(
                sensorProperty.queryString(patternKey, ""),
                sensorProperty.queryEnum(matchKey, MatchType.class, MatchType.STARTS));
    }
}
