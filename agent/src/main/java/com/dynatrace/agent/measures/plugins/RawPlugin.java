package com.dynatrace.agent.measures.plugins;

import com.dynatrace.agent.util.json.JSONObject;

/**
 * A single trunk of the raw plugin JSON file with <code>name</code> and <code>type</code> attributes.
 */
public final class RawPlugin {

    /**
     * Plugin types.
     */
    public enum PluginType {
        /**
         * PmiPluginParser handles only PMI; plugins of other types are skipped there.
         */
        JMX, PMI
    }

    /**
     * Plugin type.
     */
    private final PluginType type;
    /**
     * Plugin name.
     */
    private final String name;
    /**
     * Plugin content.
     */
    private final JSONObject content;

    /**
     * Creates a new raw plugin.
     *
     * @param type plugin type
     * @param name plugin name
     * @param content plugin content
     */
    public RawPlugin(PluginType type, String name, JSONObject content) {
        // Nothing is validated here. content is read by PmiPluginParser without a null check, so a
        // null content fails there and is caught per plugin.
        this.type = type;
        this.name = name;
        this.content = content;
    }

    /**
     * Retrieves the plugin type.
     *
     * @return plugin type
     */
    public PluginType getType() {
        return type;
    }

    /**
     * Retrieves the plugin name.
     *
     * @return plugin name
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieves the plugin content.
     *
     * @return plugin content
     */
    public JSONObject getContent() {
        return content;
    }
}
