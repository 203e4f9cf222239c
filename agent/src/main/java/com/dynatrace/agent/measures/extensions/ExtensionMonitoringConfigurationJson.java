/*
 * Reads a monitoring configuration's JSON text and keeps only two things from it: the enabled
 * feature set names and the string-valued variables. The parse method builds an instance from the
 * "featureSets" array and the "vars" object of the root JSON object. When the text is malformed,
 * parse logs a warning that includes the whole input and returns null, so callers must check for
 * null.
 */
package com.dynatrace.agent.measures.extensions;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ExtensionMonitoringConfigurationJson {
    private final Set<String> featureSets;
    private final Map<String, String> variables;

    public ExtensionMonitoringConfigurationJson(Set<String> featureSets, Map<String, String> variables) {
        this.featureSets = featureSets;
        this.variables = variables;
    }

    /**
     * A null feature set counts as always enabled, so items that name no feature set pass the
     * check.
     */
    public boolean hasFeatureSet(String featureSet) {
        if (featureSet == null) return true;
        return featureSets.contains(featureSet);
    }

    public String getVariable(String name) {
        return variables.get(name);
    }

    /**
     * Only JSONParser.ParseException is caught here, and it is the only case that produces the
     * logged warning and the null result.
     */
    public static ExtensionMonitoringConfigurationJson parse(String json) {
        try {
            JSONParser parser = new JSONParser();
            JSONObject root = (JSONObject) parser.parse(json);
            Set<String> featureSets = extractFeatureSets(root);
            Map<String, String> variables = extractVariables(root);
            return new ExtensionMonitoringConfigurationJson(featureSets, variables);
        } catch (JSONParser.ParseException e) {
            Logger.log(Logger.LogLevel.WARNING, "metrics   ", "Failed to parse extension: " + e.getMessage() + "\n<<<\n" + json + "\n>>>");
            return null;
        }
    }

    private static Set<String> extractFeatureSets(JSONObject config) {
        JSONObject.JSONArray featureSets = (JSONObject.JSONArray) config.get("featureSets");
        // A missing key and an empty array both give the same immutable empty set, so
        // hasFeatureSet then matches only null.
        if (featureSets == null) return Collections.emptySet();

        if (featureSets.isEmpty()) return Collections.emptySet();

        // Keeps the order of the JSON array and drops duplicates. For example, ["a","b","a"] gives
        // {a, b}.
        Set<String> res = new LinkedHashSet<String>();
        for (Object featureSetObject : featureSets) {
            String featureSet = (String) featureSetObject;
            res.add(featureSet);
        }
        return res;
    }

    private static Map<String, String> extractVariables(JSONObject config) {
        JSONObject vars = (JSONObject) config.get("vars");
        // With no "vars" object, getVariable returns null for every name.
        if (vars == null) return Collections.emptyMap();

        Map<String, String> res = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> entry : vars.entrySet()) {
            if (!(entry.getValue() instanceof String)) continue; // we only allow string-valued variables, ignoring object and array values.

            res.put(entry.getKey(), (String) entry.getValue());
        }
        return res;
    }
}
