/*
 * Holds one static, process-wide SpanObserver and forwards each span passed to add to it. add does
 * nothing until setObserver is called.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

import io.opentelemetry.api.trace.Span;

@SuppressWarnings({"unused"})
public class OpenTelemetrySpanObservation {
    public interface SpanObserver{
        void onStart(Span span);
    }

    private static SpanObserver observer = null;

    public static void setObserver(SpanObserver obs){
        observer = obs;
    }

    public static void add(Span span){
        if(observer != null) observer.onStart(span);
    }
}
