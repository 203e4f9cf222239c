/*
 * Static entry points that instrumented CXF code calls, each guarding one
 * CXFWebserviceIntrospection method and turning its result into the sensors flag word. Each entry
 * casts the trace tag, then checks the sensor flag, a non-null tag and the link insertion area
 * before beginning introspection on the tag. The finally block ends introspection only when it was
 * begun, so begin and end stay paired. Failures are logged, rethrown if utils decides so, and
 * otherwise reported as FLAG_ABORTED joined with the sensors value minus this sensor's flag.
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

public final class CXFWebserviceIntrospectionWrapper {
  /**
   * Static fields initialize in declaration order when the class loads; the logging prefix and
   * utils depend on sensor being set first.
   */
  private static final Sensor sensor = WebServiceSensor.get();
  private static final String LOGGING_PREFIX =
      sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  private static final CXFWebserviceIntrospection originalIntrospection =
      new CXFWebserviceIntrospection();

  /**
   * The class has only static members; the constructor throws if it is ever reached.
   */
  private CXFWebserviceIntrospectionWrapper() {
    throw new RuntimeException(
        "The constructor of generated Introspection Wrapper classes should never be called.");
  }

  /**
   * Entry point: CXF - Calls getRequestContext() on the client proxy to get the request context
   * containing the endpoint address
   */
  @IntrospectionCall
  public static long ClientNodeEnter(
      long sensors, Object traceTag, int serialNo, Object argThis, Method method) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) Logger.traceMethodCall(sensor, CXFWebserviceIntrospection.class, "ClientNodeEnter", tag, serialNo);

      // Guards that fail before beginIntrospection return sensors unchanged, while a refused begin
      // clears this sensor's flag.
      if (!utils.checkSensorFlag(sensors)) { return sensors; }
      if (tag == null) { return sensors; }
      if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
      if (!utils.beginIntrospection(tag)) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
      beganIntrospection = true;

      IntrospectionResult retVal = originalIntrospection.ClientNodeEnter(sensors, tag, serialNo, argThis, method);
      // The ON or OFF result is mapped onto the flag word by utils, with the same 0 and false
      // arguments every entry point here passes.
      return utils.handleIntrospectionResult(retVal, sensors, 0, false);

    } catch (Throwable ex) {
      utils.logException("CXFWebserviceIntrospection.ClientNodeEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
      return SensorConstants.FLAG_ABORTED | FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
    } finally {
      // tag cannot be null here, because beganIntrospection is set only after the null check.
      if (beganIntrospection) { tag.endIntrospection(); }
    }
  }

  /**
   * Entry point: CXF - the service is looked up from the second parse argument (exchange)
   */
  @IntrospectionCall
  public static long ServerNodeEnter(
      long sensors, Object traceTag, int serialNo, Method method, final Object exchange) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) Logger.traceMethodCall(sensor, CXFWebserviceIntrospection.class, "ServerNodeEnter", tag, serialNo);

      // Unlike the client entry, exchange is checked before the sensor flag. ServerNodeEnter calls
      // exchange.getClass() without a check, so a null exchange clears this sensor's flag up
      // front.
      if (exchange == null) {
        utils.logFailedNullCheck("exchange");
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }

      if (!utils.checkSensorFlag(sensors)) { return sensors; }
      if (tag == null) { return sensors; }
      if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
      if (!utils.beginIntrospection(tag)) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
      beganIntrospection = true;

      IntrospectionResult retVal = originalIntrospection.ServerNodeEnter(sensors, tag, serialNo, method, exchange);
      return utils.handleIntrospectionResult(retVal, sensors, 0, false);

    } catch (Throwable ex) {
      utils.logException("CXFWebserviceIntrospection.ServerNodeEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
      return SensorConstants.FLAG_ABORTED | FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
    } finally {
      // Ends introspection only if it was begun, matching the single beginIntrospection above.
      if (beganIntrospection) { tag.endIntrospection(); }
    }
  }
}
