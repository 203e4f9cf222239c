/*
 * Wraps an OpenTelemetry Scope so that closing it can also deactivate a span node that was
 * activated when the scope was opened. The constructor records the opening thread and the span
 * sub-path and sub-path reference that were current before activation. close passes those values
 * to span.deactivateNode and then closes the wrapped scope. close does its work only on the first
 * call. It skips deactivation when there is no span, when no node was activated, or when it is
 * called from a thread other than the opener.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.util.Reflection;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.context.Scope;

public class DynatraceScope implements Scope {
  private final Scope scope; // nonnull
  private final DynatraceSpan span; // can be null
  private final boolean hasActivatedSpanNode;
  private final Thread openingThread; // Used to check for potentially incorrect span activations
  private final SpanSubPath previousSpanSubPath;
  private final SubPathReference previousSubPathReference;

  /**
   * Set on the first close; any later close returns early without touching the span or the wrapped
   * scope.
   */
  private boolean isClosed;

  public DynatraceScope(
      Scope scope,
      DynatraceSpan span,
      boolean hasActivatedSpanNode,
      SpanSubPath previousSpanSubPath,
      SubPathReference previousSubPathReference) {
    this.scope = scope;
    this.span = span;
    this.hasActivatedSpanNode = hasActivatedSpanNode;
    // Captured at construction so close can tell whether it runs on the thread that opened the
    // scope.
    this.openingThread = Thread.currentThread();
    this.previousSpanSubPath = previousSpanSubPath;
    this.previousSubPathReference = previousSubPathReference;
  }

  @Override
  @OpenTelemetryAPI
  public void close() {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceScope.class, "close");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "scope = " + Reflection.getSimpleObjectId(this));
      Logger.logDebug("opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(span));
    }
    if (isClosed) {
      if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
        Logger.logDebug("opentel   ", Logger.Padding.ABORT, "Already closed");
      }
      return;
    } else {
      // Marked before deactivation, so a close that fails partway is still not processed a second
      // time.
      isClosed = true;
    }
    if (span != null) {
      if (hasActivatedSpanNode) {
        Thread currentThread = Thread.currentThread();
        // The previous sub-path values were captured on the opening thread, so they are handed
        // back only on that thread.
        if (openingThread == currentThread) {
          try {
            span.deactivateNode(previousSpanSubPath, previousSubPathReference);
          } catch (Throwable t) {
            // A throwable that rethrowIfNecessary does not rethrow is logged as a warning, and
            // close goes on to close the wrapped scope.
            IntrospectionBase.rethrowIfNecessary(t);
            OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", t);
          }
        } else { // opening thread != closing thread
          // When the threads do not match, deactivation is skipped and only a throttled warning is
          // logged; the wrapped scope is still closed below.
          OpenTelemetrySensor.get()
              .logThrottledWarning(
                  "Closing scope on thread "
                      + currentThread
                      + " but opened scope on thread "
                      + openingThread);
        }
      } else {
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
          Logger.logDebug("opentel   ", Logger.Padding.ABORT, "Scope did not activate span");
        }
      }
    }
    // always close the underlying scope
    scope.close();
  }
}
