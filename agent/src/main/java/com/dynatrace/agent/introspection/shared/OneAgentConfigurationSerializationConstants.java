/*
 * Holds the string keys and values used when reading or writing agent configuration: the names of
 * configuration nodes, of setting fields, and of the sources a web request property can be taken
 * from.
 */
package com.dynatrace.agent.introspection.shared;

public final class OneAgentConfigurationSerializationConstants {

    // configuration node identifiers
    public static final String URI_PATTERN_RULE = "URI_PATTERN_RULE";
    public static final String CLIENT_SIDE_WEB_REQUEST_SETTINGS = "CLIENT_SIDE_WEB_REQUEST_SETTINGS";
    public static final String ATTRIBUTE_PATTERN_RULE = "ATTRIBUTE_PATTERN_RULE";
    public static final String SETTINGS = "SETTINGS";

    /**
     * Field names inside a settings node, written in camel case, unlike the upper-case node
     * identifiers above.
     */
    public static final String WEB_REQUEST_PROPERTY_TYPE = "webRequestPropertyType";
    public static final String INCLUDE_ALL_PROPERTIES = "includeAllProperties";
    public static final String HTTP_URL_CONNECTION_ASNC_CALL_TIMEOUT = "asyncCallTimeout";

    // web request property source types
    public static final String ONEAGENT_PARAM_SOURCE_PARAMETER = "parameter";
    public static final String ONEAGENT_PARAM_SOURCE_REQUEST_HEADER = "requestHeader";
    public static final String ONEAGENT_PARAM_SOURCE_REQUEST_ATTRIBUTE = "requestAttribute";
    public static final String ONEAGENT_PARAM_SOURCE_RESPONSE_HEADER = "responseHeader";
    public static final String ONEAGENT_PARAM_SOURCE_SESSION_ATTRIBUTE = "sessionAttribute";

    /**
     * Private constructor, so the class is never instantiated and only its constants are used.
     */
    private OneAgentConfigurationSerializationConstants() {
    }
}
