/*
 * Edition labels that qualify a reported technology, such as client versus server.
 * reportDetectedVersion turns a constant into its editionString before logging and recording it.
 */
package com.dynatrace.agent.introspection.agentcore;

public enum TechTypeEdition {
    HTTP_SERVER("HTTP Server"),
    HTTP_CLIENT("HTTP Client"),
    CLIENT("Client"),
    SERVER("Server"),
    JAVA("Java"),
    CONSUMER("Consumer"),
    PRODUCER("Producer"),
    SDK("SDK");

    private final String editionString;

    TechTypeEdition(String editionString) {
        this.editionString = editionString;
    }

    String getEditionString() {
        return editionString;
    }
}
