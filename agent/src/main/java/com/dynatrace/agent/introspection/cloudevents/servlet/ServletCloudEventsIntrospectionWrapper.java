/*
 * Static entry points called by instrumented servlet and filter code, each delegating to one
 * shared ServletCloudEventsIntrospection. Every method casts the tag, runs guard checks that may
 * return early, and only after beginIntrospection succeeds calls the delegate, ending
 * introspection in the finally block. Enter and RequestStartAsync also check the sensors bitmask,
 * while the exit and exception paths take no bitmask and skip that check. Any Throwable, including
 * a failed cast, is logged with the method name and handed to rethrowIfNecessary.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class ServletCloudEventsIntrospectionWrapper {
  /**
   * Initialised first, since the prefix and utils below are built from it.
   */
  private static final Sensor sensor = IncomingHttpCloudEventsSensor.get();
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  /**
   * Holds no instance fields, so one shared instance serves every call.
   */
  private static final ServletCloudEventsIntrospection originalIntrospection = new ServletCloudEventsIntrospection();

  private ServletCloudEventsIntrospectionWrapper() {
    throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
  }

  @IntrospectionCall
  public static void FilterOrServletEnter(
      long sensors, Object traceTag, int serialNo, Object requestObj, Object responseObj) {
    TraceTag tag = null;
    // Ensures endIntrospection runs only when beginIntrospection returned true, including when the
    // delegate throws.
    boolean beganIntrospection = false;
    try {
      // A failed cast is caught below with tag still null, and no introspection is ended.
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, ServletCloudEventsIntrospection.class, "FilterOrServletEnter", tag, serialNo);
      }
      // Returns when the sensors bitmask does not pass checkSensorFlag for this sensor.
      if (!utils.checkSensorFlag(sensors)) {
        return;
      }
      if (tag == null) {
        return;
      }
      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }
      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      originalIntrospection.FilterOrServletEnter(tag, serialNo, requestObj, responseObj);
    } catch (Throwable ex) {
      utils.logException("ServletCloudEventsIntrospection.FilterOrServletEnter", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  @IntrospectionCall
  public static void FilterOrServletExit(
      Object traceTag, int serialNo, Object requestObj, Object responseObj) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, ServletCloudEventsIntrospection.class, "FilterOrServletExit", tag, serialNo);
      }
      // No sensors bitmask is passed here, so exit handling depends only on the tag and
      // introspection checks.
      if (tag == null) {
        return;
      }
      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }
      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      originalIntrospection.FilterOrServletExit(tag, serialNo, requestObj, responseObj);
    } catch (Throwable ex) {
      utils.logException("ServletCloudEventsIntrospection.FilterOrServletExit", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  @IntrospectionCall
  public static void FilterOrServletException(
      Object traceTag, int serialNo, Object requestObj, Object responseObj) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor,
            ServletCloudEventsIntrospection.class,
            "FilterOrServletException",
            tag,
            serialNo);
      }
      if (tag == null) {
        return;
      }
      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }
      // A false result means introspection was not begun, so the finally block must not end it.
      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      originalIntrospection.FilterOrServletException(tag, serialNo, requestObj, responseObj);
    } catch (Throwable ex) {
      utils.logException("ServletCloudEventsIntrospection.FilterOrServletException", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  @IntrospectionCall
  public static void RequestStartAsync(long sensors, Object traceTag, Object asyncContext) {
    TraceTag tag = null;
    boolean beganIntrospection = false;
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(
            sensor, ServletCloudEventsIntrospection.class, "RequestStartAsync", tag);
      }
      // Same guard order as FilterOrServletEnter, so async registration also requires the sensor
      // flag.
      if (!utils.checkSensorFlag(sensors)) {
        return;
      }
      if (tag == null) {
        return;
      }
      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }
      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;

      originalIntrospection.RequestStartAsync(tag, asyncContext);
    } catch (Throwable ex) {
      utils.logException("ServletCloudEventsIntrospection.RequestStartAsync", tag, ex);
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }
}
