/*
 * HttpServletResponseWrapper that sends content type and length, headers, status, buffer control,
 * the output stream and the writer through an AgentInjectingUemResponseHook. It also forwards the
 * JavaScriptAgentInjectable controls to the same hook. The public constructor wraps the response
 * in a BaseUemResponseHook, and the private constructor builds the injecting hook around it. The
 * superclass wraps hook.getResponse(), while every overridden call goes to the hook. Calls not
 * overridden here reach the wrapped response through HttpServletResponseWrapper.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.introspection.uem.InjectionBehavior;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemState;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class AgentInjectingResponseWrapper extends HttpServletResponseWrapper implements JavaScriptAgentInjectable {

    /**
     * The one hook behind every override; it is created in the private constructor and never
     * replaced.
     */
    private final AgentInjectingUemResponseHook agentInjectingResponseHook;

    /**
     * @param originalState                The original state.
     * @param uemAttribute                The UEM Attribute.
     * @param httpServletResponse          The response to be wrapped.
     * @param contentEncodingAllowed       Whether handling of compressed responses is allowed.
     * @param rsaiOutputStreamAlreadyAdded Passed on to the response hook.
     * @param installationDepth            The depth of the installation.
     */
    public AgentInjectingResponseWrapper(UemState originalState, UemAttribute uemAttribute, HttpServletResponse httpServletResponse, boolean contentEncodingAllowed, boolean rsaiOutputStreamAlreadyAdded, int installationDepth) {
        // The base hook is built first so the private constructor can give the same hook both to
        // super and to the injecting hook.
        this(originalState, uemAttribute, new BaseUemResponseHook(httpServletResponse), contentEncodingAllowed, rsaiOutputStreamAlreadyAdded, installationDepth);
    }

    private AgentInjectingResponseWrapper(UemState originalState, UemAttribute uemAttribute, UemResponseHook hook, boolean contentEncodingAllowed, boolean rsaiOutputStreamAlreadyAdded, int installationDepth) {
        super(hook.getResponse());
        // The fifth argument is fixed to false; all the other settings come from the caller.
        this.agentInjectingResponseHook = new AgentInjectingUemResponseHook(originalState, uemAttribute, hook, contentEncodingAllowed, false, rsaiOutputStreamAlreadyAdded, installationDepth);
    }

    @Override
    public void updateInjectionBehavior(InjectionBehavior injectionBehavior, UemState originalState) {
        // The hook receives its own response together with the new behaviour and state.
        agentInjectingResponseHook.updateInjectionBehavior(injectionBehavior, originalState, agentInjectingResponseHook.getResponse());
    }

    @Override
    public void setContentType(String type) {
        agentInjectingResponseHook.setContentType(type);
    }

    @Override
    public void setContentLength(int contentLength) {
        agentInjectingResponseHook.setContentLength(contentLength);
    }

    /**
     * Passes long content lengths to the hook the same way setContentLength does.
     */
    public void setContentLengthLong(long contentLength) {
        agentInjectingResponseHook.setContentLengthLong(contentLength);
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
        // reset and resetBuffer go only to the hook, never straight to the wrapped response
        // through super.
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
        // Both getOutputStream and getWriter pass null to the hook, which returns the stream or
        // writer the application writes into.
        return agentInjectingResponseHook.getOutputStream(null);
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        return agentInjectingResponseHook.getWriter(null);
    }

    @Override
    public void activate(boolean value) {
        agentInjectingResponseHook.activate(value);
    }

    @Override
    public void setSpecialOutputStream(OutputStream outputStream) {
        agentInjectingResponseHook.setSpecialOutputStream(outputStream);
    }

    @Override
    public boolean isFresh() {
        return agentInjectingResponseHook.isFresh();
    }

    @Override
    public void flushInternals() throws IOException {
        // Passes the internal flush on to the hook; the result that the print writer's
        // flushInternals returns has no counterpart here.
        agentInjectingResponseHook.flushInternals();
    }

    @Override
    public boolean isActive() {
        return agentInjectingResponseHook.isActive();
    }

    @Override
    public void disableAgentInjection() {
        agentInjectingResponseHook.disableAgentInjection();
    }

    @Override
    public int getInstallationDepth() {
        return agentInjectingResponseHook.getInstallationDepth();
    }

}
