/*
 * Static entry point that GlassFish-instrumented code calls. It guards
 * GlassFishWebserviceIntrospection.ClientNodeEnter with the sensor flag, tag and link-area checks,
 * pairs beginIntrospection with endIntrospection, and turns the result or any failure into the
 * sensors flag word.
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

public final class GlassFishWebserviceIntrospectionWrapper {
  /**
   * Initialized in declaration order at class load; utils needs both sensor and the logging
   * prefix.
   */
  private static final Sensor sensor = WebServiceSensor.get();
  private static final String LOGGING_PREFIX =
      sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  private static final GlassFishWebserviceIntrospection originalIntrospection =
      new GlassFishWebserviceIntrospection();

  /**
   * The class has only static members, so the constructor only throws.
   */
  private GlassFishWebserviceIntrospectionWrapper() {
    throw new RuntimeException(
        "The constructor of generated Introspection Wrapper classes should never be called.");
  }

  /** Entry point: Glassfish */
  @IntrospectionCall
  public static long ClientNodeEnter(
      long sensors,
      Object traceTag,
      int serialNo,
      String endpoint,
      Object soapMessageContext) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;
      if (sensor.isDebug()) Logger.traceMethodCall(sensor, GlassFishWebserviceIntrospection.class, "ClientNodeEnter", tag, serialNo);

      // A failed guard returns sensors unchanged; only a refused begin clears this sensor's flag.
      if (!utils.checkSensorFlag(sensors)) { return sensors; }
      if (tag == null) { return sensors; }
      if (!utils.checkLinkInsertionArea(tag)) { return sensors; }
      if (!utils.beginIntrospection(tag)) { return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()); }
      beganIntrospection = true;

      IntrospectionResult retVal =
          originalIntrospection.ClientNodeEnter(
              sensors, tag, serialNo, endpoint, soapMessageContext);
      return utils.handleIntrospectionResult(retVal, sensors, 0, false);

    } catch (Throwable ex) {
      utils.logException("GlassFishWebserviceIntrospection.ClientNodeEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
      // After logging, the caller gets the aborted flag with this sensor's flag removed.
      return SensorConstants.FLAG_ABORTED | FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
    } finally {
      // tag is non-null whenever beganIntrospection is true.
      if (beganIntrospection) { tag.endIntrospection(); }
    }
  }
}
