package com.dynatrace.agent.introspection.uem.htmlresponseparser;

/**
 * Mutable variable to return reason - why the Agent was injected at the position after the filter parsed the html response.
 *
 */
public final class ResultHint {
    /**
     * Starts empty so that formatting a message never prints "null" when no reason was set.
     */
    public String hint = "";

    public void set(String hint) {
        this.hint = hint;
    }
}
