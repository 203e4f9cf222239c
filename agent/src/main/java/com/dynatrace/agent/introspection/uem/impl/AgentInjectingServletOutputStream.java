/*
 * Wraps a servlet output stream so that a JavaScript agent can be injected into the response body.
 * The real output stream is fetched from the response only when first needed, and can be wrapped
 * in a gzip stream when recompression is on. Subclasses write through getDestination() while the
 * stream is active. They pass written bytes to feed() so the gzip magic-byte checker can report an
 * already compressed body to the health check, and they call finished() when injection ends.
 * Streams share injection state through the didInject reference and the chain, so activate() will
 * not switch a stream back on once any of them has injected.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.ByteBuffer;
import com.dynatrace.agent.introspection.uem.GzipStreams;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.RUMSensorBehavior;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.jsagent.HtmlInjectionBuilder;
import com.dynatrace.agent.introspection.uem.utils.GZIPMagicBytesChecker;
import com.dynatrace.agent.introspection.uem.utils.GZIPMagicBytesCheckerCallback;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.Reflection;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements the checker callback so that onDetectionCompleted receives the result of the bytes
 * passed to feed().
 */
public abstract class AgentInjectingServletOutputStream extends AbstractUemServletOutputStream implements GZIPMagicBytesCheckerCallback {
    /**
     * Holds the single byte from write(int) so it can go through the array form of write.
     */
    private final byte[] tmpBuffer = new byte[1];
    private final HttpServletResponse response;
    // stream the output is written to; may be the same as originalServletOutputStream
    private ServletOutputStream destination;
    // stream obtained from the response, possibly wrapped for recompression
    private ServletOutputStream originalServletOutputStream;
    /**
     * Tells subclasses whether to keep looking for an injection point; finished() clears it, and
     * activate() keeps it false once didInject is set.
     */
    private boolean active;
    /**
     * Receives disableAgentInjection() once this stream has injected; a child stream copies it
     * from its parent.
     */
    private JavaScriptAgentInjectable chain;
    protected final HtmlInjectionBuilder htmlInjectionBuilder;
    protected final HealthCheckInfo healthCheckInfo;

    // this can be updated by different streams, so it's a reference.
    private final Reference<Boolean> didInject;
    private final RUMSensorBehavior rumSensorBehavior;

    /**
     * Null when recompression is disabled; otherwise every prepared stream is wrapped in
     * GZIPServletOutputStream and registered here.
     */
    private final GzipStreams gzipStreams;
    // Response class for which the output stream was prepared; a different source class forces
    // the output stream to be prepared again
    private Class<?> sourceClass;
    // Detects response bodies that are already gzipped, for the health check
    private final GZIPMagicBytesChecker gzipChecker;

    public AgentInjectingServletOutputStream(UemState state, UemAttribute uemAttribute,
                                             HttpServletResponse response) {
        this(state, uemAttribute, response, null);
    }

    /**
     * With a parent, the chain and the already prepared streams are copied, so the nested wrapper
     * writes to the same destination without calling getOutputStream() on the response again.
     */
    public AgentInjectingServletOutputStream(UemState state, UemAttribute uemAttribute, HttpServletResponse response,
                                             AgentInjectingServletOutputStream parentStreamWrapper) {
        super(state, uemAttribute);
        this.response = response;

        if (parentStreamWrapper != null) {
            this.chain = parentStreamWrapper.chain;

            this.setDestination(parentStreamWrapper.destination);
            this.setOriginalServletOutputStream(parentStreamWrapper.originalServletOutputStream);
        }
        htmlInjectionBuilder = HtmlInjectionBuilder.newBuilder(state, uemAttribute);
        healthCheckInfo = uemAttribute.healthCheckInfo();
        didInject = uemAttribute.didInject;
        rumSensorBehavior = uemAttribute.getBehavior();

        if (uemAttribute.getApplication().isRecompressionEnabled()) {
            gzipStreams = state.getGzipStreams();
        } else {
            gzipStreams = null;
        }

        // Starts as the response's runtime class, so initDestination(response.getClass()) does not
        // prepare the streams a second time.
        sourceClass = response.getClass();
        if (uemAttribute.getBehavior().enablesHealthCheck()) {
            // only instantiate gzipChecker if health check monitoring actually requires it
            gzipChecker = new GZIPMagicBytesChecker(this, false, logDebug);
        } else {
            gzipChecker = null;
        }
    }

    public void setChain(JavaScriptAgentInjectable chain) {
        this.chain = chain;
    }

    @Override
    protected ServletOutputStream getDestination() throws IOException {
        initDestination(null);
        return destination;
    }

    @Override
    public ServletOutputStream getOriginalServletOutputStream() throws IOException {
        // calling initDestination(null) is laziness
        initDestination(null);
        return originalServletOutputStream;
    }

    // NOTE: this method can accept null as a source argument
    public void initDestination(Class<?> source) throws IOException {
        // Lazy setup through the response's virtual getOutputStream(); if either field is null,
        // both are replaced.
        if (destination == null || originalServletOutputStream == null) {
            setDestination(prepareServletOutputStream(source, false));
        }

        // force replacing destination and original stream instances if source differs
        if (source == null || source == this.sourceClass) {

            return;
        }

        this.sourceClass = source;
        setDestination(prepareServletOutputStream(source, true));
    }

    private ServletOutputStream prepareServletOutputStream(Class<?> source, boolean callNonVirtualMethod) throws IOException {
        if (logDebug) {
            Logger.logDebugF("uem       ",
                    "%s.prepareServletOutputStream(source: '%s', callNonVirtualMethod: %b)",
                    new Object[]{Reflection.getObjectId(this), source, callNonVirtualMethod});
        }

        // The non-virtual call is used only when re-preparing for a different source class; both
        // the lazy path and a null source use the ordinary virtual call.
        if (callNonVirtualMethod && source != null) {
            // use the getOutputStream() implementation of the given source class
            setOriginalServletOutputStream(UemInstrumentationUtils.getOutputStreamNonVirtual(source, this.response, logDebug));
        } else {
            setOriginalServletOutputStream(response.getOutputStream());
        }

        // The debug wrapper sits below the gzip wrapper, so compressed bytes also pass through it.
        if (DebugFlags.debugUemUseZeroOffsetOutputJava) {
            setOriginalServletOutputStream(new ZeroOffsetStream(originalServletOutputStream));
        }

        // The gzip stream wraps whatever original stream was prepared and is registered with
        // gzipStreams before it becomes the new original. The returned stream is also used as the
        // destination.
        if (gzipStreams != null) {
            GZIPServletOutputStream gzipServletOutputStream =
                    new GZIPServletOutputStream(originalServletOutputStream, logDebug);
            gzipStreams.setZippingStream(gzipServletOutputStream);
            setOriginalServletOutputStream(gzipServletOutputStream);
        }

        return originalServletOutputStream;
    }

    protected abstract void deactivate();

    public void activate(boolean active) {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.activate(%b)",
                    new Object[]{Reflection.getObjectId(this), active});
        }
        // notify subclasses when switching from active to inactive
        if (this.active && !active) {
            deactivate();
        }
        // didInject is shared with other streams of the same attribute, so an injection by any of
        // them turns a request to activate into deactivation.
        if (didInject.get() && active) {
            // do not inject twice into the same stream
            active = false;
        }
        this.active = active;
    }

    @Override
    public void write(int b) throws IOException {
        // reuse a one-byte buffer instead of allocating one per call
        tmpBuffer[0] = (byte) b;
        this.write(tmpBuffer, 0, 1);
    }

    /**
     * Subclasses pass the bytes they write; nothing happens when the health check does not need
     * the checker.
     */
    protected final void feed(byte[] b, int off, int len) throws IOException {
        if (gzipChecker != null) {
            gzipChecker.feed(b, off, len);
        }
    }

    /**
     * Leaves the response untouched when the health check is disabled.
     */
    protected void setHealthCheckResult(HealthCheckResult result) throws IOException {
        if (!healthCheckInfo.isHealthCheckEnabled()) {
            return;
        }
        HttpServletResponseUtils.setHealthCheckStatus(response, result, rumSensorBehavior, healthCheckInfo);
    }

    /**
     * Writes straight to the destination, bypassing this stream's write methods, so the marker is
     * not fed to the checker or scanned again.
     */
    public void setHtmlMarker() throws IOException {
        if (rumSensorBehavior.enablesHealthCheck()) {
            // mark the HTML response for the health check when no injection location was found
            this.getDestination().write("\n\n<!-- Dynatrace RUM health check active. No suitable injection location in HTML found. -->\n\n\n".getBytes("UTF-8"));
        }
    }

    /**
     * Prepares the stream for reuse. It clears the shared didInject for every stream that holds
     * the same reference and returns the source class to the response's own class.
     */
    public void reset() {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.reset", new Object[]{Reflection.getObjectId(this)});
        }
        this.active = true;
        this.didInject.set(false);
        // Only the destination is cleared, but initDestination re-prepares whenever either field
        // is null, so both streams are fetched again on the next use.
        this.setDestination(null);
        this.sourceClass = response.getClass();
    }

    /**
     * Fills only fields that are still null, so streams that are already prepared are kept. Once
     * both are set, the lazy setup no longer calls getOutputStream().
     */
    public void setSpecialOutputStream(ServletOutputStream specialOutputStream) {
        if (this.destination == null) {
            this.setDestination(specialOutputStream);
        }

        if (this.originalServletOutputStream == null) {
            setOriginalServletOutputStream(specialOutputStream);
        }
    }

    /**
     * True before the first preparation and after reset().
     */
    public boolean isFresh() {
        return this.destination == null;
    }

    /**
     * Always deactivates the stream. Only a successful injection sets the shared flag and disables
     * the chain, so a stream that did not inject leaves the others free to try.
     */
    protected void finished(boolean injected) {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.finished(%b)",
                    new Object[]{Reflection.getObjectId(this), injected});
        }
        if (injected && this.chain != null) {
            this.chain.disableAgentInjection();
        }
        if (injected) {
            didInject.set(true);
        }
        this.active = false;
    }

    protected boolean isActive() {
        return this.active;
    }

    /**
     * @return true if flush() must not flush the destination stream
     */
    @Override
    public boolean flushInternals() throws IOException {
        // By default flush() always goes on to flush the destination.
        return false;
    }

    @Override
    public void flush() throws IOException {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.flush()", new Object[]{Reflection.getObjectId(this)});
        }
        if (this.flushInternals()) {
            return;
        }

        // Skips flushing while no destination exists, so a flush alone never forces
        // getOutputStream() on the response.
        if (!isFresh()) {
            this.getDestination().flush();
        }
    }

    @Override
    public void close() throws IOException {
        // getDestination() prepares the streams lazily, so closing a stream that never wrote still
        // fetches the response's output stream and closes it.
        this.getDestination().close();
    }

    /**
     * Reports an already gzipped response body to the health check unless recompression is enabled.
     */
    public final void onDetectionCompleted(ByteBuffer bytes, boolean gzipDetected) throws IOException {
        // With recompression the body is compressed again by the agent's gzip stream, so an
        // already gzipped body is reported only when recompression is off.
        if (gzipDetected && gzipStreams == null) {
            setHealthCheckResult(HealthCheckResult.RESPONSE_BODY_ALREADY_GZIPPED);
        }
    }

    private void setDestination(final ServletOutputStream newDestination) {
        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.setDestination(%s)",
                    new Object[]{Reflection.getObjectId(this), Reflection.getObjectId(newDestination)});
        }

        // getOutputStream() on the response can return this wrapper; keeping the previous value
        // stops writes from recursing into this stream.
        if (newDestination == this) {
            if (logDebug) {
                Logger.logDebugF("uem inject", "setDestination(...) - will not update destination", new Object[0]);
            }
            // never delegate to this stream itself
            return;
        }

        this.destination = newDestination;
    }

    private void setOriginalServletOutputStream(final ServletOutputStream newOriginalServletOutputStream) {

        if (logDebug) {
            Logger.logDebugF("uem inject", "%s.setOriginalServletOutputStream(%s)",
                    new Object[]{Reflection.getObjectId(this), Reflection.getObjectId(newOriginalServletOutputStream)});
        }

        // Same guard as setDestination, for the same reason.
        if (newOriginalServletOutputStream == this) {
            if (logDebug) {
                Logger.logDebugF("uem inject",
                        "setOriginalServletOutputStream(...) - will not update originalServletOutputStream",
                        new Object[0]);
            }
            // never delegate to this stream itself
            return;
        }

        this.originalServletOutputStream = newOriginalServletOutputStream;
    }
}
