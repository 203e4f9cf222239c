/*
 * PrintWriter front for an AgentInjectingWriter. Printed text goes through the inner writer, and
 * the injection controls (chain, activation, reset, destination setup, freshness and the internal
 * flush) are passed on to it.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;

import java.io.IOException;
import java.io.PrintWriter;

public class AgentInjectingPrintWriter extends PrintWriter {

    /**
     * The same instance given to super, kept so the injection controls can reach it.
     */
    private final AgentInjectingWriter writer;

    public AgentInjectingPrintWriter(AgentInjectingWriter writer) {
        super(writer);
        this.writer = writer;
    }

    public void setChain(JavaScriptAgentInjectable chain) {
        writer.setChain(chain);
    }

    public void activate(boolean active) {
        writer.activate(active);
    }

    @Override
    public boolean checkError() {
        // The error state comes from the destination rather than from this writer's own flag; if
        // the destination cannot be obtained, an error is reported.
        try {
            return writer.getDestination().checkError();
        } catch (IOException e) {
            return true;
        }
    }

    public void reset() {
        writer.reset();
    }

    public void initDestination(Class<?> actionType) throws IOException {
        writer.initDestination(actionType);
    }

    public boolean isFresh() {
        return writer.isFresh();
    }

    public boolean flushInternals() throws IOException  {
        return writer.flushInternals();
    }

    /**
     * @return inner writer
     */
    AgentInjectingWriter getWriter() {
        return writer;
    }

}
