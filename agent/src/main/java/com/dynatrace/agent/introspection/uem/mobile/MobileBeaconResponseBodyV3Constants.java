/*
 * Holds the key names and separators shared by the two beacon response builders. The short keys
 * serve the V3 key=value format, the longer keys and status values serve the JSON format, and '='
 * and '&' separate V3 keys, values and pairs.
 */
package com.dynatrace.agent.introspection.uem.mobile;

public interface MobileBeaconResponseBodyV3Constants {

    String RESPONSE_KEY_TYPE = "type";
    String RESPONSE_KEY_CAPTURE = "cp";
    String RESPONSE_KEY_SEND_INTERVAL = "si";
    String RESPONSE_KEY_CAPTURE_LIFECYCLE = "cl";
    String RESPONSE_KEY_CRASH_REPORTING = "cr";
    String RESPONSE_KEY_ERROR_REPORTING = "er";
    String RESPONSE_KEY_BEACON_NAME = "bn";
    String RESPONSE_KEY_SERVERID = "id";
    String RESPONSE_KEY_BODY_LIMIT = "bl";
    String RESPONSE_KEY_SESSION_TIMEOUT = "st";
    String RESPONSE_KEY_TRAFFIC_CONTROL = "tc";
    String RESPONSE_KEY_MULTIPLICITY = "mp";

    /**
     * JSON keys; the first four are written inside the object named by
     * RESPONSE_KEY_JSON_DYNAMIC_CONFIG, the rest at the root.
     */
    String RESPONSE_KEY_JSON_SERVERID = "serverId";
    String RESPONSE_KEY_JSON_SWITCHSERVER = "switchServer";
    String RESPONSE_KEY_JSON_STATUS = "status";
    String RESPONSE_VALUE_JSON_STATUS_OK = "OK";
    String RESPONSE_VALUE_JSON_STATUS_ERROR = "ERROR";
    String RESPONSE_KEY_JSON_MULTIPLICITY = "multiplicity";
    String RESPONSE_KEY_JSON_DYNAMIC_CONFIG = "dynamicConfig";
    String RESPONSE_KEY_JSON_TIMESTAMP = "timestamp";
    String RESPONSE_KEY_JSON_MOBILE_AGENT_CONFIG = "mobileAgentConfig";
    String RESPONSE_KEY_JSON_APPCONFIG = "appConfig";

    char EQ = '=';
    char AMP = '&';

}
