/*
 * Holds dotted attribute-key strings for the HTTP server name, the servlet context name and path,
 * and the Spring application name, in a class that cannot be instantiated.
 */
package com.dynatrace.agent.constants;

public final class ResourceAttributesConstants {

    public static final String HTTP_SERVER_NAME = "http.server_name";
    public static final String SERVLET_CONTEXT_NAME = "servlet.context.name";
    public static final String SERVLET_CONTEXT_PATH = "servlet.context.path";
    public static final String SPRING_APPLICATION_NAME = "spring.application.name";

    private ResourceAttributesConstants() {
        // private constructor for utility class
    }
}
