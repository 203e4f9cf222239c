/*
 * Ranks the components that may set a request's HTTP route: SERVLET outranks FILTER, and only
 * SERVLET keeps its first route against later equal-priority updates.
 */
package com.dynatrace.agent.introspection.servlet;

public enum HttpRouteSource {
    FILTER(1, false)
    , SERVLET(2, true);

    final int priority;
    final boolean useFirst;

    HttpRouteSource(int priority, boolean useFirst) {
        this.priority = priority;
        this.useFirst = useFirst;
    }
}
