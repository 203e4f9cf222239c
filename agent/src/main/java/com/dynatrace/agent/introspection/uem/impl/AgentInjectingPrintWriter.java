/*
 * PrintWriter front for an AgentInjectingWriter. Printed output passes through PrintWriter into
 * that writer, and the control methods for chain, activation, reset, destination setup, freshness
 * and internal flushing are forwarded straight to it. checkError consults the writer's destination
 * instead of this PrintWriter's own error flag.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * PrintWriter that allows for manual or conditional activation.
 */
public class AgentInjectingPrintWriter extends PrintWriter {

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
        try {
            return writer.getDestination().checkError();
        } catch (IOException e) {
        }
        // An IOException while obtaining the destination is swallowed and reported as an error,
        // because there is no destination whose state could be checked.
        return true; // destination not available, report an error
    }

    public void reset() {
        writer.reset();
    }

    public void initDestination(Class<?> callerClass) throws IOException {
        writer.initDestination(callerClass);
    }

    public boolean isFresh() {
        return writer.isFresh();
    }

    public boolean flushInternals() throws IOException {
        return writer.flushInternals();
    }

    AgentInjectingWriter getWriter() {
        return writer;
    }
}
