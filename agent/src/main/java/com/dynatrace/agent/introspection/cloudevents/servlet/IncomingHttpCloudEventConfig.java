/*
 * Immutable holder for a single setting, the maximum content length, fixed when the object is
 * constructed.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

public class IncomingHttpCloudEventConfig {

    public final int maxContentLength;

    public IncomingHttpCloudEventConfig(int maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

}
