/*
 * A servlet output stream wrapper that fetches the real response stream only when first needed,
 * optionally wraps it in a zero-offset debug stream and then a gzip stream, and tracks whether
 * script injection may still happen for the response. Subclasses write through getDestination and
 * pass bytes to feed, so the optional gzip magic-byte checker can report an already compressed
 * body. The didInject reference, which comes from the attribute, works with the active flag and
 * the chained injector so that once finished(true) runs, activate refuses to re-enable injection.
 * reset returns the stream to its fresh state so the next access fetches the destination again.
 */
package com.dynatrace.agent.shaded.uem.impl;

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

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public abstract class AgentInjectingServletOutputStream
    extends AbstractUemServletOutputStream
    implements GZIPMagicBytesCheckerCallback {

  /**
   * Scratch array reused by write(int) so that single-byte writes do not allocate.
   */
  private final byte[] tmpBuffer = new byte[1];
  private final HttpServletResponse response;

  /**
   * Stream that subclasses write into; null means the stream is fresh, and the next getDestination
   * fetches it.
   */
  private ServletOutputStream destination;
  private ServletOutputStream originalServletOutputStream;
  private boolean active;
  private JavaScriptAgentInjectable chain;
  protected final HtmlInjectionBuilder htmlInjectionBuilder;
  protected final HealthCheckInfo healthCheckInfo;
  /**
   * Shared with the attribute, so every stream built from the same attribute sees the same
   * injection flag.
   */
  private final Reference<Boolean> didInject;
  private final RUMSensorBehavior rumSensorBehavior;
  private final GzipStreams gzipStreams;
  /**
   * Response class the current stream was fetched for; initDestination compares it by identity.
   */
  private Class<?> sourceClass;
  /**
   * Created only when the behavior enables the health check; otherwise feed does nothing.
   */
  private final GZIPMagicBytesChecker gzipChecker;

  public AgentInjectingServletOutputStream(
      UemState uemState, UemAttribute uemAttribute, HttpServletResponse response) {
    this(uemState, uemAttribute, response, null);
  }

  public AgentInjectingServletOutputStream(
      UemState uemState,
      UemAttribute uemAttribute,
      HttpServletResponse response,
      AgentInjectingServletOutputStream original) {
    super(uemState, uemAttribute);
    this.response = response;
    // A replacement stream inherits the chain and both streams, so it keeps writing to the stream
    // already fetched instead of asking the response again.
    if (original != null) {
      this.chain = original.chain;
      this.setDestination(original.destination);
      this.setOriginalServletOutputStream(original.originalServletOutputStream);
    }
    htmlInjectionBuilder = HtmlInjectionBuilder.newBuilder(uemState, uemAttribute);
    healthCheckInfo = uemAttribute.healthCheckInfo();
    didInject = uemAttribute.didInject;
    rumSensorBehavior = uemAttribute.getBehavior();
    // When recompression is off, gzipStreams stays null, so nothing is wrapped in gzip and a
    // detected gzip body is reported as a health-check result.
    if (uemAttribute.getApplication().isRecompressionEnabled()) {
      gzipStreams = uemState.getGzipStreams();
    } else {
      gzipStreams = null;
    }

    /*
     * The response class is stored and later compared by identity to detect whether the
     * output stream has to be fetched again from a different class.
     */
    sourceClass = response.getClass();

    if (uemAttribute.getBehavior().enablesHealthCheck()) {
      gzipChecker = new GZIPMagicBytesChecker(this, false, logDebug);
    } else {
      gzipChecker = null;
    }
  }

  /**
   * Sets the injector whose agent injection is disabled once this stream has injected.
   *
   * @param jScriptInjector the injector used for agent injection, might be null
   */
  public void setChain(JavaScriptAgentInjectable jScriptInjector) {
    chain = jScriptInjector;
  }

  @Override
  protected ServletOutputStream getDestination() throws IOException {
    initDestination(null);
    return destination;
  }

  @Override
  public ServletOutputStream getOriginalServletOutputStream() throws IOException {
    initDestination(null);
    return originalServletOutputStream;
  }

  /**
   * The first check fetches with an ordinary call when either stream is missing. The second check
   * refetches through a non-virtual call whenever the caller names a class other than the stored
   * one. For example, with a response of class A and a source of class B, sourceClass becomes B
   * and the stream is fetched again even if one exists. A null source never causes a refetch.
   */
  public void initDestination(Class<?> source) throws IOException {
    if (destination == null || originalServletOutputStream == null) {
      setDestination(prepareServletOutputStream(source, false));
    }
    if (source != null && source != sourceClass) {
      sourceClass = source;
      setDestination(prepareServletOutputStream(source, true));
    }
  }

  private ServletOutputStream prepareServletOutputStream(
      Class<?> source, boolean callNonVirtualMethod) throws IOException {
    if (logDebug) {
      Logger.logDebugF(
          "uem       ",
          "%s.prepareServletOutputStream(source: '%s', callNonVirtualMethod: %b)",
          new Object[] {
            Reflection.getObjectId(this),
            source,
            Boolean.valueOf(callNonVirtualMethod)
          });
    }
    // Uses the non-virtual call only when it is requested and a class is known; otherwise the call
    // goes through normal dispatch on the response.
    if (callNonVirtualMethod && source != null) {
      setOriginalServletOutputStream(
          UemInstrumentationUtils.getOutputStreamNonVirtual(source, response, logDebug));
    } else {
      setOriginalServletOutputStream(response.getOutputStream());
    }
    // The order of wrapping matters: the zero-offset stream is innermost and the gzip stream
    // outermost, so compressed bytes pass through the zero-offset stream.
    if (DebugFlags.debugUemUseZeroOffsetOutputJava) {
      setOriginalServletOutputStream(new ZeroOffsetStream(originalServletOutputStream));
    }
    if (gzipStreams != null) {
      final GZIPServletOutputStream gzipOutputStream =
          new GZIPServletOutputStream(originalServletOutputStream, logDebug);
      gzipStreams.setZippingStream(gzipOutputStream);
      setOriginalServletOutputStream(gzipOutputStream);
    }
    return originalServletOutputStream;
  }

  protected abstract void deactivate();

  /**
   * deactivate runs only on a change from active to inactive. After an injection, any request to
   * activate is forced to false, so activate(true) leaves active false.
   */
  public void activate(boolean newActive) {
    if (logDebug) {
      Logger.logDebugF("uem inject", "%s.activate(%b)",
          new Object[] {Reflection.getObjectId(this), Boolean.valueOf(newActive)});
    }
    if (active && !newActive) {
      deactivate();
    }
    if (didInject.get() && newActive) {
      newActive = false;
    }
    active = newActive;
  }

  @Override
  public void write(int i) throws IOException {
    // Only the low eight bits of the int are kept, as OutputStream.write(int) specifies.
    tmpBuffer[0] = (byte) i;
    write(tmpBuffer, 0, 1);
  }

  protected final void feed(byte[] b, int off, int len) throws IOException {
    if (gzipChecker != null) {
      gzipChecker.feed(b, off, len);
    }
  }

  /**
   * Does nothing when the health check is disabled in the attribute's health-check info.
   */
  protected void setHealthCheckResult(HealthCheckResult result) throws IOException {
    if (!healthCheckInfo.isHealthCheckEnabled()) {
      return;
    }
    HttpServletResponseUtils.setHealthCheckStatus(
        response, result, rumSensorBehavior, healthCheckInfo);
  }

  /**
   * The marker goes straight to the destination stream and is written only when the behavior
   * enables the health check.
   */
  public void setHtmlMarker() throws IOException {
    if (rumSensorBehavior.enablesHealthCheck()) {
      getDestination()
          .write(
              "\n\n<!-- Dynatrace RUM health check active. No suitable injection location in HTML found. -->\n\n\n"
                  .getBytes("UTF-8"));
    }
  }

  /**
   * Clears only destination, but initDestination still refetches both streams because its check
   * treats either null field as missing. Clearing didInject also affects every holder of the
   * shared reference.
   */
  public void reset() {
    if (logDebug) {
      Logger.logDebugF("uem inject", "%s.reset", new Object[] {Reflection.getObjectId(this)});
    }
    active = true;
    didInject.set(false);
    setDestination(null);
    sourceClass = response.getClass();
  }

  /**
   * Fills only the slots that are still empty and leaves streams already fetched in place.
   */
  public void setSpecialOutputStream(ServletOutputStream specialOutputStream) {
    if (destination == null) {
      setDestination(specialOutputStream);
    }
    if (originalServletOutputStream == null) {
      setOriginalServletOutputStream(specialOutputStream);
    }
  }

  public boolean isFresh() {
    return (destination == null);
  }

  /**
   * The stream always ends inactive, whether or not it injected. Only a successful injection
   * disables the chain and sets the shared flag. The active flag is cleared directly, so
   * deactivate is not called here.
   */
  protected void finished(boolean injected) {
    if (logDebug) {
      Logger.logDebugF("uem inject", "%s.finished(%b)",
          new Object[] {Reflection.getObjectId(this), Boolean.valueOf(injected)});
    }
    if (injected) {
      /*
       * After injecting, disable injection in the chained injector so it does not inject again
       * if it is flushed or closed and then called afterwards.
       */
      if (chain != null) {
        chain.disableAgentInjection();
      }
    }
    if (injected) {
      didInject.set(true);
    }
    active = false;
  }

  protected boolean isActive() {
    return active;
  }

  @Override
  public boolean flushInternals() throws IOException {
    return false;
  }

  @Override
  public void flush() throws IOException {
    if (logDebug) {
      Logger.logDebugF("uem inject", "%s.flush()", new Object[] {Reflection.getObjectId(this)});
    }
    if (flushInternals()) {
      return;
    }
    // A fresh stream is not flushed, so a flush alone never causes the response stream to be
    // fetched.
    if (!isFresh()) {
      getDestination().flush();
    }
  }

  @Override
  public void close() throws IOException {
    // Unlike flush, close fetches the destination first if the stream is still fresh.
    getDestination().close();
  }

  @Override
  public final void onDetectionCompleted(ByteBuffer bytes, boolean success) throws IOException {
    if (success) {
      if (gzipStreams == null) {
        setHealthCheckResult(HealthCheckResult.RESPONSE_BODY_ALREADY_GZIPPED);
      }
    }
  }

  private void setDestination(ServletOutputStream newDestination) {
    if (logDebug) {
      Logger.logDebugF("uem inject", "%s.setDestination(%s)",
          new Object[] {
            Reflection.getObjectId(this),
            Reflection.getObjectId(newDestination)
          });
    }

    // Refusing this stream as its own target prevents writes from recursing back into it.
    if (newDestination == this) {
      if (logDebug) {
        Logger.logDebugF("uem inject", "setDestination(...) - will not update destination",
            new Object[0]);
      }
      return;
    }

    destination = newDestination;
  }

  private void setOriginalServletOutputStream(ServletOutputStream newOriginalServletOutputStream) {
    if (logDebug) {
      Logger.logDebugF("uem inject", "%s.setOriginalServletOutputStream(%s)",
          new Object[] {
            Reflection.getObjectId(this),
            Reflection.getObjectId(newOriginalServletOutputStream)
          });
    }

    if (newOriginalServletOutputStream == this) {
      if (logDebug) {
        Logger.logDebugF("uem inject",
            "setOriginalServletOutputStream(...) - will not update originalServletOutputStream",
            new Object[0]);
      }
      return;
    }

    originalServletOutputStream = newOriginalServletOutputStream;
  }
}
