package com.dynatrace.agent.measures.jmx;

/**
 * The source of a JMX subscription. Either from a plugin, or an extension.
 *
 */
public enum MBeanSubscriptionSource {
    /**
     * Names where a subscription comes from.
     */
    PLUGIN,
    EXTENSION;
}
