/*
 * Static entry points for Hessian instrumentation, each wrapping one
 * HessianWebserviceIntrospection method with the same guards. Each checks the sensor flag, a
 * non-null tag and the link insertion area, then calls beginIntrospection, which is paired with
 * endIntrospection in finally. The client and server enter points return an updated sensors flag
 * word. ServerNodeInvokedService returns nothing, so its failed guards just return and its
 * failures are only logged or rethrown.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

import java.lang.reflect.Method;

public final class HessianWebserviceIntrospectionWrapper {
  /**
   * Static fields initialize in declaration order at class load; utils needs sensor and the
   * logging prefix to be set first.
   */
  private static final Sensor sensor = WebServiceSensor.get();
  private static final String LOGGING_PREFIX =
      sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  private static final HessianWebserviceIntrospection originalIntrospection =
      new HessianWebserviceIntrospection();

  /**
   * The class has only static members; the constructor throws if called.
   */
  private HessianWebserviceIntrospectionWrapper() {
    throw new RuntimeException(
        "The constructor of generated Introspection Wrapper classes should never be called.");
  }

  /**
   * Entry point: Resin/Hessian The parse argument 'this' /argThis is expected to be the client
   * proxy
   */
  @IntrospectionCall
  public static long ClientNodeEnter(
      long sensors, Object traceTag, int serialNo, Object argThis, Method method) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) Logger.traceMethodCall(sensor, HessianWebserviceIntrospection.class, "ClientNodeEnter", tag, serialNo);

      // Guards before beginIntrospection return sensors untouched, leaving this sensor's flag set.
      if (!utils.checkSensorFlag(sensors)) { return sensors; }
      if (tag == null) { return sensors; }
      if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
      // A refused begin clears this sensor's flag instead.
      if (!utils.beginIntrospection(tag)) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
      beganIntrospection = true;

      IntrospectionResult retVal = originalIntrospection.ClientNodeEnter(sensors, tag, serialNo, argThis, method);
      return utils.handleIntrospectionResult(retVal, sensors, 0, false);

    } catch (Throwable ex) {
      utils.logException("HessianWebserviceIntrospection.ClientNodeEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
      // A failure that is not rethrown reports FLAG_ABORTED together with sensors minus this
      // sensor's flag.
      return SensorConstants.FLAG_ABORTED | FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
    } finally {
      // tag is non-null here, because beganIntrospection is set only after the null check.
      if (beganIntrospection) { tag.endIntrospection(); }
    }
  }

  /** Entry point: Resin/Hessian */
  @IntrospectionCall
  public static long ServerNodeEnter(long sensors, Object traceTag, int serialNo) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) Logger.traceMethodCall(sensor, HessianWebserviceIntrospection.class, "ServerNodeEnter", tag, serialNo);

      // Same guard order as the client entry, with no argument check since the server entry takes
      // no objects besides the tag.
      if (!utils.checkSensorFlag(sensors)) { return sensors; }
      if (tag == null) { return sensors; }
      if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
      if (!utils.beginIntrospection(tag)) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
      beganIntrospection = true;

      IntrospectionResult retVal = originalIntrospection.ServerNodeEnter(sensors, tag, serialNo);
      // The OFF returned when tryServerNodeEnter fails is mapped onto the flag word like any other
      // result.
      return utils.handleIntrospectionResult(retVal, sensors, 0, false);

    } catch (Throwable ex) {
      utils.logException("HessianWebserviceIntrospection.ServerNodeEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
      return SensorConstants.FLAG_ABORTED | FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
    } finally {
      // Ends introspection only when it was begun.
      if (beganIntrospection) { tag.endIntrospection(); }
    }
  }

  /**
   * Entry point for lookup of the invoked service and method in Hessian
   */
  @IntrospectionCall
  public static void ServerNodeInvokedService(
      long sensors, Object traceTag, int serialNo, Object argThis, Object method) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) Logger.traceMethodCall(sensor, HessianWebserviceIntrospection.class, "ServerNodeInvokedService", tag, serialNo);

      if (!utils.checkSensorFlag(sensors)) { return; }
      if (tag == null) { return; }
      if (!utils.checkLinkInsertionArea(tag)) { return; }
      // With no flag word to return, a refused begin simply returns.
      if (!utils.beginIntrospection(tag)) { return; }
      beganIntrospection = true;

      // Names set by this call go into the server state held by the tag.
      originalIntrospection.ServerNodeInvokedService(sensors, tag, serialNo, argThis, method);
    } catch (Throwable ex) {
      // Failures are logged and, unless rethrown, leave the traced method unaffected, since
      // nothing is returned.
      utils.logException("HessianWebserviceIntrospection.ServerNodeInvokedService", tag, ex);
      utils.rethrowIfNecessary(ex);
      return;
    } finally {
      // Keeps begin and end paired even when the call above throws.
      if (beganIntrospection) { tag.endIntrospection(); }
    }
  }
}
