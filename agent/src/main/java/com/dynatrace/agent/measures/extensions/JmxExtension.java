/*
 * Ties one monitoring configuration either to its MBean subscriptions and status tracker or to a
 * fixed status recorded when parsing failed. getStatus turns this into OK, IDLE or ERROR.
 */
package com.dynatrace.agent.measures.extensions;

import com.dynatrace.agent.measures.jmx.MBeanSubscription;

import java.util.List;

public class JmxExtension {
    private final ExtensionMonitoringConfiguration monitoringConfiguration;
    private final List<MBeanSubscription> subscriptions;
    private final ExtensionMonitoringConfigurationStatus parsingError;
    private JmxExtensionStatusTracker statusTracker;

    public JmxExtension(
        ExtensionMonitoringConfiguration monitoringConfiguration,
        JmxExtensionStatusTracker statusTracker,
        List<MBeanSubscription> subscriptions) {

        this.monitoringConfiguration = monitoringConfiguration;
        this.subscriptions = subscriptions;
        this.parsingError = null;
        this.statusTracker = statusTracker;
    }

    /**
     * Used when parsing failed. It leaves both subscriptions and statusTracker null, so
     * getSubscriptions returns null, and resetStatus and getStatus depend on parsingError being
     * set.
     */
    public JmxExtension(
        ExtensionMonitoringConfiguration monitoringConfiguration,
        ExtensionMonitoringConfigurationStatus parsingError) {
        this.monitoringConfiguration = monitoringConfiguration;
        this.subscriptions = null;
        this.parsingError = parsingError;
    }

    public ExtensionMonitoringConfiguration getMonitoringConfiguration() {
        return monitoringConfiguration;
    }

    public List<MBeanSubscription> getSubscriptions() {
        return subscriptions;
    }

    public void resetStatus() {
        // Instances built after a parsing failure have no tracker, so there is nothing to reset.
        if (statusTracker != null) {
            statusTracker.reset();
        }
    }

    /**
     * A recorded parsing status always wins. Otherwise errors take priority over data: if the
     * tracker saw both an error and sent data, the result is still ERROR.
     */
    public ExtensionMonitoringConfigurationStatus getStatus() {
        if (parsingError != null) return parsingError;

        if (statusTracker.hasErrors()) return ExtensionMonitoringConfigurationStatus.ERROR;
        if (statusTracker.hasSentData()) return ExtensionMonitoringConfigurationStatus.OK;
        return ExtensionMonitoringConfigurationStatus.IDLE;
    }
}
