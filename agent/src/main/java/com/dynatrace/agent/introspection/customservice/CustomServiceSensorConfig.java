/*
 * Holds the set of service IDs that may get custom-service nodes, parsed from the sensor
 * properties list. fromJson falls back to the shared empty DEFAULT_CONFIG when the list is null or
 * empty, or when its first element does not come back as a JSONObject. Otherwise it reads the
 * "whitelist" list of that first property and stores the toString of each element in a HashSet.
 * Only the first property is used, and extra ones just cause a warning.
 */
package com.dynatrace.agent.introspection.customservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class CustomServiceSensorConfig {
	/**
	 * Backed by Collections.emptySet, which is unmodifiable, so contains is false for every ID.
	 */
	static final CustomServiceSensorConfig DEFAULT_CONFIG = new CustomServiceSensorConfig(Collections.<String> emptySet());

	private final Set<String> serviceIdWhitelist;
	CustomServiceSensorConfig(Set<String> serviceIdWhitelist) {
		this.serviceIdWhitelist = serviceIdWhitelist;
	}

	static CustomServiceSensorConfig fromJson(JSONObject.JSONArray sensorPropertiesList) {
		if (sensorPropertiesList == null || sensorPropertiesList.size() == 0) return DEFAULT_CONFIG;
		// More than one entry is logged as a warning, but processing continues with the first.
		if (sensorPropertiesList.size() > 1) {
			Logger.log(Logger.LogLevel.WARNING, "custom    ", "Unexpected number of sensor properties: " + sensorPropertiesList.size() + ", expecting at most one.");
		}
		// A null result here, whether from a missing or non-object element, falls back to the
		// default below.
		JSONObject sensorProperty = JSONObject.castJSONObject(sensorPropertiesList.get(0));
		if (sensorProperty == null) {
			if (DebugFlags.debugCustomServiceIntrospectionJava)
				Logger.logDebug("custom    ", Logger.Padding.INFO, "sensor property is null or invalid, fallback to default config");
			return DEFAULT_CONFIG;
		}
		CustomServiceSensorConfig newConfig = readSensorPropertyFromJson(sensorProperty);
		if (DebugFlags.debugCustomServiceIntrospectionJava) {
			if (DebugFlags.debugCustomServiceIntrospectionJava)
				Logger.logDebug("custom    ", Logger.Padding.INFO, "read custom service sensor config: " + newConfig);
		}
		return newConfig;
	}

	private static CustomServiceSensorConfig readSensorPropertyFromJson(JSONObject sensorProperty) {
		List<Object> queryList = sensorProperty.queryList("whitelist");
		return new CustomServiceSensorConfig(createHashSet(queryList));
	}

	/**
	 * Non-string elements are stored by their toString and duplicates collapse. For example, ["a",
	 * "a", 3] becomes {"a", "3"}.
	 */
	private static Set<String> createHashSet(List<Object> list) {
		Set<String> set = new HashSet<String>();
		for(Object element : list) {
			set.add(element.toString());
		}

		return set;
	}

	Set<String> getServiceIdWhitelist() {
		return serviceIdWhitelist;
	}

	@Override
	public String toString() {
		return "CustomServiceSensorConfig [serviceIdWhitelist=" + serviceIdWhitelist + "]";
	}
}
