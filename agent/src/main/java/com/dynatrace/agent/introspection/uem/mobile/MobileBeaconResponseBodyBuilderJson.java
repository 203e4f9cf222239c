/*
 * Builds a JSON beacon response as a root object with a nested dynamicConfig object. Server id,
 * switch flag, status and multiplicity go into dynamicConfig, while timestamp and the agent and
 * app configuration objects go at the root. Each setter returns this for chaining and replaces any
 * earlier value stored under the same key. build serializes the root, including whatever has been
 * put so far.
 */
package com.dynatrace.agent.introspection.uem.mobile;

import com.dynatrace.agent.util.json.JSONObject;

import java.io.IOException;
import java.io.StringWriter;

public class MobileBeaconResponseBodyBuilderJson implements MobileBeaconResponseBodyV3Constants {

    private final JSONObject root = new JSONObject();
    private final JSONObject dynamicConfig = new JSONObject();

    /**
     * The child object is attached once here and filled in afterwards, so later puts into
     * dynamicConfig still appear in the serialized root.
     */
    public MobileBeaconResponseBodyBuilderJson() {
        root.put(RESPONSE_KEY_JSON_DYNAMIC_CONFIG, dynamicConfig);
    }

    /**
     * Each call serializes the current state afresh, so the builder can be changed and built
     * again.
     */
    public String build() throws IOException {
        final StringWriter stringWriter = new StringWriter();
        root.writeJSONString(stringWriter);
        return stringWriter.toString();
    }

    public MobileBeaconResponseBodyBuilderJson serverId(int serverId) {
        dynamicConfig.put(RESPONSE_KEY_JSON_SERVERID, serverId);
        return this;
    }

    public MobileBeaconResponseBodyBuilderJson switchServer(boolean switchServer) {
        dynamicConfig.put(RESPONSE_KEY_JSON_SWITCHSERVER, switchServer);
        return this;
    }

    public MobileBeaconResponseBodyBuilderJson status(boolean ok) {
        // The boolean becomes one of the two status strings, OK or ERROR, not a JSON boolean.
        dynamicConfig.put(RESPONSE_KEY_JSON_STATUS, ok ? RESPONSE_VALUE_JSON_STATUS_OK : RESPONSE_VALUE_JSON_STATUS_ERROR);
        return this;
    }

    public MobileBeaconResponseBodyBuilderJson multiplicity(int multiplicity) {
        // Negative values are clamped, e.g. -5 is stored as 0 while 3 stays 3.
        dynamicConfig.put(RESPONSE_KEY_JSON_MULTIPLICITY, multiplicity < 0 ? 0 : multiplicity);
        return this;
    }

    public MobileBeaconResponseBodyBuilderJson timestamp(long timestamp) {
        root.put(RESPONSE_KEY_JSON_TIMESTAMP, timestamp);
        return this;
    }

    public MobileBeaconResponseBodyBuilderJson mobileAgentConfig(MobileRUMConfiguration config) {
        root.put(RESPONSE_KEY_JSON_MOBILE_AGENT_CONFIG, config.globalConfig);
        return this;
    }

    public MobileBeaconResponseBodyBuilderJson appConfig(MobileRUMApplication app) {
        root.put(RESPONSE_KEY_JSON_APPCONFIG, app.appConfigJson);
        return this;
    }

}
