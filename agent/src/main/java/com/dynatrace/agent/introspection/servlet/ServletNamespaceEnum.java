/*
 * Names the two servlet API package roots, javax and jakarta, with getNamespace returning the bare
 * prefix string for each.
 */
package com.dynatrace.agent.introspection.servlet;

public enum ServletNamespaceEnum {
    JAVAX("javax"), JAKARTA("jakarta");

    private final String namespace;

    ServletNamespaceEnum(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }
}
