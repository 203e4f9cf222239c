/*
 * Servlet response wrapper that routes content type, content length, header, status, reset, buffer
 * and output calls to an AgentInjectingUemResponseHook. The hook holds all the injection state;
 * this class only forwards. The public constructor wraps the raw response in a
 * BaseUemResponseHook. The private constructor gives that hook's response to the servlet wrapper
 * superclass, so methods not overridden here still reach the original response directly. The
 * remaining public methods expose the hook's activation, injection-behavior, freshness and depth
 * controls.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.introspection.uem.InjectionBehavior;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemState;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that takes care of the logic that needs to be done on a response object.
 */
public class AgentInjectingResponseWrapper extends HttpServletResponseWrapper implements JavaScriptAgentInjectable {

    private final AgentInjectingUemResponseHook agentInjectingResponseHook;

    public AgentInjectingResponseWrapper(
            UemState state,
            UemAttribute uemAttribute,
            HttpServletResponse httpServletResponse,
            boolean recompressionEnabled,
            boolean servletOutputStreamInstrumentationEnabled,
            int depth) {
        this(
            state, uemAttribute, new BaseUemResponseHook(httpServletResponse),
            recompressionEnabled, servletOutputStreamInstrumentationEnabled, depth);
    }

    private AgentInjectingResponseWrapper(
            UemState state,
            UemAttribute uemAttribute,
            UemResponseHook uemResponseHook,
            boolean recompressionEnabled,
            boolean servletOutputStreamInstrumentationEnabled,
            int depth) {
        // super must be the first statement, so the superclass wraps the hook's response before
        // the injecting hook is built around the same hook.
        super(uemResponseHook.getResponse());

        // The fifth argument is fixed to false here. recompressionEnabled,
        // servletOutputStreamInstrumentationEnabled and depth pass through unchanged from the
        // public constructor.
        this.agentInjectingResponseHook = new AgentInjectingUemResponseHook(
            state,
            uemAttribute,
            uemResponseHook,
            recompressionEnabled,
            false,
            servletOutputStreamInstrumentationEnabled,
            depth);
    }

    public void updateInjectionBehavior(InjectionBehavior injectionBehavior, UemState uemState) {
        // The hook's own response is supplied as the third argument, so callers only provide the
        // behavior and the state.
        this.agentInjectingResponseHook.updateInjectionBehavior(injectionBehavior, uemState,
            agentInjectingResponseHook.getResponse());
    }

    @Override
    public void setContentType(String contentType) {
        agentInjectingResponseHook.setContentType(contentType);
    }

    @Override
    public void setContentLength(int len) {
        agentInjectingResponseHook.setContentLength(len);
    }

    public void setContentLengthLong(long len) {
        agentInjectingResponseHook.setContentLengthLong(len);
    }

    @Override
    public void setHeader(String name, String value) {
        agentInjectingResponseHook.setHeader(name, value);
    }

    @Override
    public void setIntHeader(String name, int value) {
        agentInjectingResponseHook.setIntHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) {
        agentInjectingResponseHook.addHeader(name, value);
    }

    @Override
    public void addIntHeader(String name, int value) {
        agentInjectingResponseHook.addIntHeader(name, value);
    }

    @Override
    public void setStatus(int sc) {
        agentInjectingResponseHook.setStatus(sc);
    }

    @Override
    public void reset() {
        // reset and resetBuffer go to the hook instead of the superclass, so any reset of the
        // wrapped response happens only through the hook.
        agentInjectingResponseHook.reset();
    }

    @Override
    public void resetBuffer() {
        agentInjectingResponseHook.resetBuffer();
    }

    @Override
    public void flushBuffer() throws IOException {
        agentInjectingResponseHook.flushBuffer();
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // The stream comes from the hook with a null argument, so the injecting logic sees all
        // output written through this response.
        return agentInjectingResponseHook.getOutputStream(null);
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // The writer is likewise obtained from the hook with a null argument, never from the
        // superclass.
        return agentInjectingResponseHook.getWriter(null);
    }

    public void activate(boolean active) {
        agentInjectingResponseHook.activate(active);
    }

    public void setSpecialOutputStream(OutputStream specialOutputStream) {
        // The stream is handed to the hook unchanged; this wrapper keeps no reference to it.
        agentInjectingResponseHook.setSpecialOutputStream(specialOutputStream);
    }

    public boolean isFresh() {
        return agentInjectingResponseHook.isFresh();
    }

    public void flushInternals() throws IOException {
        // Unlike AgentInjectingPrintWriter.flushInternals, this discards the hook's result and
        // returns nothing.
        agentInjectingResponseHook.flushInternals();
    }

    public boolean isActive() {
        return agentInjectingResponseHook.isActive();
    }

    public void disableAgentInjection() {
        agentInjectingResponseHook.disableAgentInjection();
    }

    public int getInstallationDepth() {
        return agentInjectingResponseHook.getInstallationDepth();
    }
}
