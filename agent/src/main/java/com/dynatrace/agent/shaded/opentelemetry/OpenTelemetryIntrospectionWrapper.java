/*
 * Static entry points that instrumented OpenTelemetry code calls. Each one forwards its arguments
 * to a single shared OpenTelemetryIntrospection instance and returns that instance's result. Every
 * method wraps the delegation in the same guard: any Throwable is logged under the method's name
 * and passed to rethrowIfNecessary. If that call returns normally, the method falls back to a
 * neutral value so the instrumented call carries on. Four methods trace the call when the sensor
 * is in debug mode. GetCurrentContext instead runs only after several checks on its trace tag, and
 * brackets the delegation with beginIntrospection and endIntrospection.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.span.OpenTelemetrySensor;

import io.opentelemetry.javaagent.shaded.io.opentelemetry.api.trace.Tracer;

public final class OpenTelemetryIntrospectionWrapper {
  /**
   * The logging prefix and utils below are built from this sensor during class initialization, so
   * this field must be declared first.
   */
  private static final Sensor sensor = OpenTelemetrySensor.get();
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  private static final OpenTelemetryIntrospection originalIntrospection =
      new OpenTelemetryIntrospection();

  /**
   * Throws so the class is never instantiated; every entry point is static.
   */
  private OpenTelemetryIntrospectionWrapper() {
    throw new RuntimeException(
        "The constructor of generated " + "Introspection Wrapper classes should never be called.");
  }

  @IntrospectionCall
  public static Object CreateTracer(Tracer originalTracer, String name, String version) {
    try {
      if (sensor.isDebug()) {
        Logger.traceMethodCall(sensor, OpenTelemetryIntrospection.class, "CreateTracer", null);
      }
      final Object retVal = originalIntrospection.CreateTracer(originalTracer, name, version);
      return retVal;
    } catch (Throwable ex) {
      utils.logException("OpenTelemetryIntrospection.CreateTracer", null, ex);
      utils.rethrowIfNecessary(ex);
    }
    // Reached only when rethrowIfNecessary lets the exception pass without throwing; null is then
    // returned as the tracer.
    return null;
  }

  @IntrospectionCall
  public static Object GetCurrentContext(long sensors, Object traceTag, final Object context) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      // The cast sits inside the try, so a traceTag of the wrong type is logged and handled like
      // any other failure, with tag still null in the log call.
      tag = (TraceTag) traceTag;
      // Each early return hands back the incoming context untouched: when the sensor flag check
      // fails, when there is no tag, when the tag is outside a link insertion area, or when
      // introspection cannot begin.
      if (!utils.checkSensorFlag(sensors)) {
        return context;
      }
      if (tag == null) {
        return context;
      }
      if (!utils.checkLinkInsertionArea(tag)) {
        return context;
      }
      if (!utils.beginIntrospection(tag)) {
        return context;
      }
      // Set only after beginIntrospection succeeded, so the finally block ends introspection
      // exactly for the calls that began it, whether they return or throw afterwards.
      beganIntrospection = true;
      final Object retVal = originalIntrospection.GetCurrentContext(tag, context);
      return retVal;
    } catch (Throwable ex) {
      utils.logException("OpenTelemetryIntrospection.GetCurrentContext", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
    // Reached only after a swallowed exception; the original context is returned so the caller
    // keeps its own propagation.
    return context;
  }

  @IntrospectionCall
  public static Object CreateContextPropagators(Object contextPropagators) {
    try {
      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, OpenTelemetryIntrospection.class, "CreateContextPropagators", null);
      }
      final Object retVal = originalIntrospection.CreateContextPropagators(contextPropagators);
      return retVal;
    } catch (Throwable ex) {
      utils.logException("OpenTelemetryIntrospection.CreateContextPropagators", null, ex);
      utils.rethrowIfNecessary(ex);
    }
    // On failure the propagators passed in are returned, leaving the application's propagation
    // unchanged.
    return contextPropagators;
  }

  @IntrospectionCall
  public static Object CreateTracerBuilder(
      Object originalTracerBuilder,
      String instrumentationName,
      Class<?> tracerBuilderInterfaceClazz) {
    try {
      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, OpenTelemetryIntrospection.class, "CreateTracerBuilder", null);
      }
      final Object retVal =
          originalIntrospection.CreateTracerBuilder(
              originalTracerBuilder, instrumentationName, tracerBuilderInterfaceClazz);
      return retVal;
    } catch (Throwable ex) {
      utils.logException("OpenTelemetryIntrospection.CreateTracerBuilder", null, ex);
      utils.rethrowIfNecessary(ex);
    }
    // On failure the original builder is returned, so tracer creation proceeds without the
    // wrapper.
    return originalTracerBuilder;
  }

  @IntrospectionCall
  public static boolean ValidateOpenTelemetrySupported(
      Class<?> scopeClass,
      Class<?> spanClass,
      Class<?> spanBuilderClass,
      Class<?> spanContextClass,
      Class<?> tracerClass,
      Class<?> textMapPropagatorClass) {
    try {
      final boolean retVal =
          originalIntrospection.ValidateOpenTelemetrySupported(
              scopeClass,
              spanClass,
              spanBuilderClass,
              spanContextClass,
              tracerClass,
              textMapPropagatorClass);
      return retVal;
    } catch (Throwable ex) {
      utils.logException("OpenTelemetryIntrospection.ValidateOpenTelemetrySupported", null, ex);
      utils.rethrowIfNecessary(ex);
    }
    // A failure during validation counts as OpenTelemetry being unsupported.
    return false;
  }

  @IntrospectionCall
  public static Object ContextMakeCurrent(Object contextO) {
    try {
      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, OpenTelemetryIntrospection.class, "ContextMakeCurrent", null);
      }
      final Object retVal = originalIntrospection.ContextMakeCurrent(contextO);
      return retVal;
    } catch (Throwable ex) {
      utils.logException("OpenTelemetryIntrospection.ContextMakeCurrent", null, ex);
      utils.rethrowIfNecessary(ex);
    }
    return null;
  }
}
