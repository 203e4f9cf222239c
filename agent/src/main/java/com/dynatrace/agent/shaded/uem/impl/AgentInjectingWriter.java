package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.RUMSensorBehavior;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.apiobjects.ZeroOffsetWriter;
import com.dynatrace.agent.introspection.uem.jsagent.HtmlInjectionBuilder;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Base for writers the agent can use to inject its own output into
 */
public abstract class AgentInjectingWriter extends Writer {

    /**
     * Response the destination writer is obtained from; fixed for the life of this writer.
     */
    private final HttpServletResponse response;

    /**
     * Destination printwriter where bytes are flushed into
     */
    private PrintWriter destination;

    /**
     * If this writer is currently active inside the current servlet
     */
    private boolean active;

    /**
     * Chained listener
     */
    private JavaScriptAgentInjectable chain;

    /**
     * HtmlInjectionBuilder for this AgentInjectingWriter
     */
    protected final HtmlInjectionBuilder htmlInjectionBuilder;

    /**
     * Decides whether setHealthCheckResult writes anything; when health checks are disabled that
     * method returns without touching the response.
     */
    protected final HealthCheckInfo healthCheckInfo;

    /**
     * debugging flag
     */
    protected final boolean logDebug;

    /**
     * Reference to original flag
     */
    private final Reference<Boolean> didInject;

    /**
     * Sensor behavior taken from the attribute; controls both the health check status and the HTML
     * marker.
     */
    private final RUMSensorBehavior rumSensorBehavior;

    /**
     * Class whose getWriter produced the current destination; starts as the runtime response class
     * so a matching source never re-prepares the writer.
     */
    private Class<?> sourceClass;

    public AgentInjectingWriter(UemState state, UemAttribute attr, HttpServletResponse response) {
        this(state, attr, response, null);
    }

    /**
     * @param original chained listener
     */
    public AgentInjectingWriter(UemState state, UemAttribute attr, HttpServletResponse response,
            AgentInjectingWriter original) {
        this.response = response;

        this.logDebug = UemIntrospectionHelper.isDebug(attr);

        // A replacement writer keeps the listener and the already opened destination, so output
        // continues into the same writer without a second getWriter call.
        if (original != null) {
            this.chain = original.chain;
            this.destination = original.destination;
        }

        this.htmlInjectionBuilder = HtmlInjectionBuilder.newBuilder(state, attr);
        healthCheckInfo = attr.healthCheckInfo();

        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.<init> at depth %d", Reflection.getObjectId(this),
                    state.getDepth() - 1);
        }
        // Shared with the attribute, so an injection recorded by any writer on the same request
        // blocks activation of the others.
        didInject = attr.didInject;
        rumSensorBehavior = attr.getBehavior();
        sourceClass = response.getClass();
    }

    /**
     * Set injectable to notify when a written buffer has been inspected
     */
    public void setChain(JavaScriptAgentInjectable chain) {
        this.chain = chain;
    }

    /**
     * Lazy init destination
     */
    protected PrintWriter getDestination() throws IOException {
        initDestination(null);
        return destination;
    }

    /**
     * Prepare destination (no-op if destination != null)
     */
    public void initDestination(Class<?> source) throws IOException {
        // The first call always uses the virtual getWriter, even when a source class is given.
        if (destination == null) {
            destination = preparePrintWriter(source, false);
        }

        // A different source class means the writer must be fetched through that class's own
        // getWriter, bypassing overrides, and it replaces the earlier destination.
        if (source != null && source != sourceClass) {
            // update destination
            sourceClass = source;
            destination = preparePrintWriter(source, true);
        }
    }

    /**
     * Get writer
     */
    private PrintWriter preparePrintWriter(Class<?> source, boolean callNonVirtualMethod) throws IOException {
        if (logDebug) {
            Logger.logDebugF("uem       ", "%s.preparePrintWriter(source: '%s', callNonVirtualMethod: %b)",
                    Reflection.getObjectId(this), source, callNonVirtualMethod);
        }

        PrintWriter ret;

        // just build getWriter() to use the non-virtual way of calling
        if (callNonVirtualMethod && source != null) {
            ret = UemInstrumentationUtils.getWriterNonVirtual(source, response, logDebug);
        } else {
            ret = response.getWriter();
        }

        // Debug-only wrapping; the destination then is a ZeroOffsetWriter around the response
        // writer.
        if (DebugFlags.debugUemUseZeroOffsetOutputJava) {
            ret = new ZeroOffsetWriter(ret);
        }

        return ret;
    }

    /**
     * Deactivation hook
     */
    protected abstract void deactivate();

    /**
     * Activate writer. Calls the deactivation hook when switching from active to inactive. Doesn't activate writer,
     * if uem script has already been injected
     */
    public void activate(boolean enable) {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.activate(%b)", Reflection.getObjectId(this), enable);
        }

        // The hook runs only on an on-to-off transition; repeated deactivation or enabling does
        // not call it.
        if (active && !enable) {
            // active switches from on to off
            deactivate();
        }

        // Once the script is injected the writer stays inactive, so a second injection cannot
        // happen in the same response.
        if (didInject.get() && enable) {
            enable = false;
        }

        active = enable;

    }

    protected void setHealthCheckResult(HealthCheckResult result) throws IOException {
        if (!healthCheckInfo.isHealthCheckEnabled()) {
            return;
        }

        HttpServletResponseUtils.setHealthCheckStatus(response, result,
                rumSensorBehavior, healthCheckInfo);
    }

    /**
     * Write a line containing marker text to indicate why no uem code was written
     */
    public void setHtmlMarker() throws IOException {
        // if health check active print marker
        if (rumSensorBehavior.enablesHealthCheck()) {
            getDestination().write(
                    "\n\n<!-- Dynatrace RUM health check active. No suitable injection location in HTML found. -->\n\n\n");
        }
    }

    /**
     * Reset writer. Has to be called before every new response
     */
    public void reset() {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.reset", Reflection.getObjectId(this));
        }

        // Order matters: the shared flag is cleared before the next response, otherwise activate
        // would refuse to enable the writer.
        active = true;
        didInject.set(false);
        // Dropping the destination makes isFresh true again and forces getDestination to ask the
        // response for a new writer.
        destination = null;
        sourceClass = response.getClass();
    }

    /**
     * If no content was written so far
     */
    public boolean isFresh() {
        return destination == null;
    }

    /**
     * Output (optionally) written, or no further output to see here
     */
    protected void finished(boolean written) {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.finished(%b)", Reflection.getObjectId(this), written);
        }

        // Only a successful write silences the chained injectable and marks the request as
        // injected; either way this writer goes inactive.
        if (written && chain != null) {
            chain.disableAgentInjection();
        }

        if (written) {
            didInject.set(true);
        }

        active = false;
    }

    /**
     * Check if currently inside a servlet call (where all response output is filtered)
     */
    protected boolean isActive() {
        return active;
    }

    /*
     * Flush any internal buffered data to the destination writer.
     * 
     * @return true if the buffer should not be flushed
     */
    public boolean flushInternals() throws IOException {
        // Subclasses holding buffered output override this; returning true makes flush skip the
        // destination.
        return false;
    }

    @Override
    public void flush() throws IOException {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.flush()", Reflection.getObjectId(this));
        }

        if (flushInternals()) {
            return;
        }

        // Flushing a fresh writer would call getWriter on the response just to flush nothing, so
        // it is skipped.
        if (!isFresh()) {
            getDestination().flush();
        }
    }

    /**
     * Closing opens the destination first if it was never used, so close can call getWriter.
     */
    @Override
    public void close() throws IOException {
        // forward to destination
        getDestination().close();
    }
}
