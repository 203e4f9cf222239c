package com.dynatrace.agent.measures.extensions;

/**
 * Overall state of one monitoring configuration as reported back.
 */
public enum ExtensionMonitoringConfigurationStatus {
    OK, // All is fine and data is being exported
    IDLE, // Extension is enabled, but no data is being exported yet
    ERROR, // An error occurred during parsing, or while exporting data
    ;
}
