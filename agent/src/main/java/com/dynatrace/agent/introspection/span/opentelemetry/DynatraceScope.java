package com.dynatrace.agent.introspection.span.opentelemetry;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.introspection.IntrospectionBase;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;
import com.dynatrace.agent.introspection.span.SpanSubPath;
import com.dynatrace.agent.util.Reflection;

import io.opentelemetry.context.Scope;

/**
 * A wrapper around an OpenTelemetry {@link Scope} that, on close, deactivates the span node
 * activated when the scope was opened.
 */
public class DynatraceScope implements Scope {

  private final Scope scope;
  private final DynatraceSpan span;
  private final boolean hasActivatedSpanNode;
  /**
   * Captured at construction, which is taken to be the thread that opened the scope.
   */
  private final Thread openingThread;
  private final SpanSubPath previousSpanSubPath;
  private final SubPathReference previousSubPathReference;
  
  /**
   * Not synchronized: only guards repeated close() calls that happen one after another.
   */
  private boolean isClosed;

  public DynatraceScope(Scope scope, DynatraceSpan span, boolean hasActivatedSpanNode,
      SpanSubPath previousSpanSubPath, SubPathReference previousSubPathReference) {
    this.scope = scope;
    this.span = span;
    this.hasActivatedSpanNode = hasActivatedSpanNode;
    this.openingThread = Thread.currentThread();
    this.previousSpanSubPath = previousSpanSubPath;
    this.previousSubPathReference = previousSubPathReference;
  }

  @Override
  @OpenTelemetryAPI
  public void close() {
    Logger.traceMethodCall(OpenTelemetrySensor.get(), DynatraceScope.class, "close");
    if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
      Logger.logDebug(
          "opentel   ",
          Logger.Padding.INFO,
          "scope = " + Reflection.getSimpleObjectId(DynatraceScope.this));
      Logger.logDebug(
          "opentel   ", Logger.Padding.INFO, "span = " + Reflection.getSimpleObjectId(span));
    }

    // Note: Closing a scope does *not* come with an invariant that the scope has not
    // been previously closed! A repeated close() is silently ignored.

    if (isClosed) {
      if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
        Logger.logDebug("opentel   ", Logger.Padding.ABORT, "Already closed");
      }
      return;
    }
    // Set before deactivation, so even if deactivation throws, a second close() does nothing more.
    this.isClosed = true;

    // A null span means no span node to restore; only the wrapped scope is closed.
    if (this.span != null) {
      if (this.hasActivatedSpanNode) {
        final Thread currentThread = Thread.currentThread();

        // The previous sub path and reference belong to the opening thread's state, so restoring
        // them on any other thread is skipped.
        if (openingThread == currentThread) {
            try {
                this.span.deactivateNode(this.previousSpanSubPath, this.previousSubPathReference);
            } catch (Throwable t) {
                // Fatal throwables are passed on; anything else is logged, so the wrapped scope
                // still gets closed.
                IntrospectionBase.rethrowIfNecessary(t);
                OpenTelemetrySensor.get().logException(Logger.LogLevel.WARNING, "Internal error", t);
            }
        } else {
          // The span node can only be deactivated on the thread that opened the scope;
          // closing from another thread is only reported.
          OpenTelemetrySensor.get()
              .logThrottledWarning("Closing scope on thread " + currentThread + " but opened scope on thread " + openingThread, new Object[0]);
        }
      } else {
        if (DebugFlags.debugOpenTelemetryIntrospectionJava) {
          Logger.logDebug("opentel   ", Logger.Padding.ABORT, "Scope did not activate span");
        }
      }
    }

    // Runs on every first close, also when deactivation failed or the thread differed, so the
    // OpenTelemetry context is always restored.
    this.scope.close();
  }
}
