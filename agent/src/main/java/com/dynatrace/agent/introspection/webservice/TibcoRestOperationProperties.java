package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.util.StringUtils;

/**
 * Class used to store TIBCO REST operation properties.
 */
class TibcoRestOperationProperties {

    /**
     * The service name is fixed at construction, while the operation name and path may be set
     * later or never.
     */
    private final String serviceName;
    private String operationName;
    private String resourceServicePath;

    /**
     * Constructor that initializes the immutable service name.
     * 
     * @param serviceName service name
     */
    TibcoRestOperationProperties(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Returns the service name.
     */
    String getServiceName() {
        return serviceName;
    }

    /**
     * Sets the operation name.
     */
    void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    /**
     * Returns the operation name or null.
     */
    String getOperationName() {
        return operationName;
    }
    
    /**
     * Sets the relative URL.
     */
    void setResourceServicePath(String resourceServicePath) {
        this.resourceServicePath = resourceServicePath;
    }

    /**
     * Returns the relative URL corresponding to the resource service path or null.
     */
    String getResourceServicePath() {
        return resourceServicePath;
    }

    /**
     * Returns true if operationName is set with a non-null, non-empty value.
     */
    boolean hasOperationName() {
        // An empty string counts as unset, the same as null.
        return !StringUtils.isNullOrEmpty(operationName);
    }

    /**
     * Returns true if the resourceServicePath is set with a non-null, non-empty
     * value.
     */
    boolean hasResourceServicePath() {
        return !StringUtils.isNullOrEmpty(resourceServicePath);
    }

}
