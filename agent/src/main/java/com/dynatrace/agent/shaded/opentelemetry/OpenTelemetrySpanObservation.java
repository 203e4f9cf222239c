/*
 * Holds at most one global observer and forwards each span passed to add to it.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Span;

/** Allows observing {@link Span} instances created by OpenTelemetry */
public class OpenTelemetrySpanObservation {

  private static SpanObserver observer = null;

  public interface SpanObserver {
    void onStart(Span span);
  }

  /**
   * Replaces any earlier observer; passing null stops notification.
   */
  public static void setObserver(SpanObserver observer) {
    OpenTelemetrySpanObservation.observer = observer;
  }

  /**
   * Does nothing while no observer is set.
   */
  public static void add(Span span) {
    if (OpenTelemetrySpanObservation.observer != null) {
      OpenTelemetrySpanObservation.observer.onStart(span);
    }
  }
}
