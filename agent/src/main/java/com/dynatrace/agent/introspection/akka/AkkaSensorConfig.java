/*
 * Builds the Akka sensor's list of message-class patterns to ignore, either from the sensor
 * properties JSON or from a fixed default list. fromJson reads only the first properties object
 * and passes it to readSensorPropertyFromJson. Any missing or unusable input falls back to
 * defaultConfig, so every path returns a non-null config.
 */
package com.dynatrace.agent.introspection.akka;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;
import com.dynatrace.agent.util.stringpattern.CaseSensitiveStringPattern;

import java.util.ArrayList;
import java.util.List;

public class AkkaSensorConfig {
	public final List<BaseStringPattern> ignoredMessageClasses = new ArrayList<BaseStringPattern>();
	
	/**
	 * A null or empty list returns the defaults. More than one entry only logs a warning, and the
	 * first entry is still used.
	 */
	public static AkkaSensorConfig fromJson(JSONObject.JSONArray sensorPropertiesList) {
		if (sensorPropertiesList == null || sensorPropertiesList.size() == 0) { return defaultConfig(); }

		if (sensorPropertiesList.size() > 1) {
			Logger.log(Logger.LogLevel.WARNING, "akka      ", "Unexpected number of sensor properties: " + sensorPropertiesList.size() + ", expecting at most one.");
		}
		JSONObject akkaSensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(0));
		if (akkaSensorProperty != null) {
			AkkaSensorConfig newConfig = readSensorPropertyFromJson(akkaSensorProperty);
			if (newConfig != null) {
				if (DebugFlags.debugAkkaIntrospectionJava) {
					Logger.logDebug("akka      ", Logger.Padding.INFO, "received message type exclude rules: (" + newConfig.ignoredMessageClasses.size() + ")");				
					for(BaseStringPattern pattern : newConfig.ignoredMessageClasses) {
						Logger.logDebug("akka      ", Logger.Padding.INFO, " " + pattern.toString());				
					}
				}
				return newConfig;
			}
		}
		
		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", Logger.Padding.INFO, "sensor property is null or invalid, fallback to default config");				
		}
		return defaultConfig();
	}
	
	private static AkkaSensorConfig readSensorPropertyFromJson(JSONObject akkaSensorProperty) {
		JSONObject.JSONArray array = akkaSensorProperty.queryJSONArray("ignoredMessageClasses");
		// A property without an ignoredMessageClasses array counts as invalid and makes fromJson
		// use the defaults. A present but empty array instead yields a config that ignores
		// nothing.
		if (array == null) { return null; }
		
		AkkaSensorConfig newConfig = new AkkaSensorConfig();
		
		for (int i = 0; i < array.size(); i++) {
			// Entries that are not JSON objects are skipped, and a missing matchType becomes
			// STARTS.
			JSONObject stringPattern = JSONObject.castJSONObject(array.get(i));
			
			if (stringPattern != null) {
				newConfig.ignoredMessageClasses.add(new CaseSensitiveStringPattern(stringPattern.queryString("value", ""), stringPattern.queryEnum("matchType", MatchType.class, MatchType.STARTS)));
			}
		}
		return newConfig;
	}
	
	/**
	 * Builds a new instance on each call, with exact matches for the two identity message classes
	 * and prefix matches for every class under akka.dispatch.sysmsg. and akka.remote.
	 */
	public static AkkaSensorConfig defaultConfig() {
		AkkaSensorConfig defaultConfig = new AkkaSensorConfig();
		
		//ignored by default:
		defaultConfig.ignoredMessageClasses.add(new CaseSensitiveStringPattern("akka.actor.ActorIdentity", MatchType.EQUALS));
		defaultConfig.ignoredMessageClasses.add(new CaseSensitiveStringPattern("akka.actor.Identify", MatchType.EQUALS));
		defaultConfig.ignoredMessageClasses.add(new CaseSensitiveStringPattern("akka.dispatch.sysmsg.", MatchType.STARTS));
		defaultConfig.ignoredMessageClasses.add(new CaseSensitiveStringPattern("akka.remote.", MatchType.STARTS));

		return defaultConfig;
	}
}
