package com.dynatrace.agent.introspection.messaging.amqp;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

/**
 * Static entry points called from instrumented code; every path either returns the incoming flags
 * or a modified copy and never lets an exception escape unless rethrowIfNecessary does.
 */
public final class AmqpReceiveEntrypointIntrospectionWrapper {

  private static final Sensor sensor = AmqpReceiveEntrypointSensor.get();
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor,
      LOGGING_PREFIX);

  private static final AmqpReceiveEntrypointIntrospection originalIntrospection = new AmqpReceiveEntrypointIntrospection();

  private AmqpReceiveEntrypointIntrospectionWrapper() {
    throw new RuntimeException(
        "The constructor of generated Introspection Wrapper classes should never be called.");
  }

  @IntrospectionCall
  public static long OnReceiveEntryPointEnter(long sensors, Object traceTag,
      int receiveEntrypoint) {
    TraceTag tag = null;
    // Stays false until beginIntrospection succeeds, so the finally block only ends an
    // introspection that was actually begun.
    boolean beganIntrospection = false; // pessimistic assumption
    try {
      // A non-TraceTag argument throws ClassCastException here and takes the bailout path below.
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(sensor, AmqpReceiveEntrypointIntrospection.class,
            "OnReceiveEntryPointEnter", tag, receiveEntrypoint);
      }
      // CHECK if sensor is activated
      if (!utils.checkSensorFlag(sensors)) {
        // Sensor not active for this call: flags are returned unchanged.
        return sensors;
      }
      // CHECK if tag object is not null
      if (tag == null) {
        return sensors;
      }
      // CHECK if the object is in the correct "insertion area"
      if (!utils.checkLinkInsertionArea(tag)) {
        return sensors;
      }
      // check if it is allowed to start with introspection
      if (!utils.beginIntrospection(tag)) {
        // Introspection refused for this tag: this sensor's flag is cleared so later calls on the
        // same path skip it.
        return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
      }
      beganIntrospection = true;
      // EXECUTE actual method
      IntrospectionResult retVal = originalIntrospection.OnReceiveEntryPointEnter(tag, receiveEntrypoint);

      // HANDLE the returned value of execution and disable sensor as appropriate
      return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
    } catch (Throwable ex) {
      // EXCEPTION handling
      utils.logException("AmqpReceiveEntrypointIntrospection.OnReceiveEntryPointEnter", tag, ex);
      // BAILOUT if agent is in throw-all-exceptions debug mode
      utils.rethrowIfNecessary(ex);
      // BAILOUT with disabled sensor flag and the bailout bit set
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag())
          | SensorConstants.FLAG_ABORTED;
    } finally {
      // Must pair with a successful beginIntrospection, including when the introspection threw.
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }

  /**
   * Exit has no flags to return, so every early return and caught exception just ends silently.
   */
  @IntrospectionCall
  public static void OnReceiveEntryPointExit(Object traceTag, int receiveEntrypoint) {
    TraceTag tag = null; // pessimistic assumption
    boolean beganIntrospection = false; // pessimistic assumption
    try {
      tag = (TraceTag) traceTag;

      if (sensor.isDebug()) {
        Logger.traceMethodCall(sensor, AmqpReceiveEntrypointIntrospection.class,
            "OnReceiveEntryPointExit", tag, receiveEntrypoint);
      }
      // CHECK if tag object is not null
      if (tag == null) {
        return;
      }
      // CHECK if the object is in the correct "insertion area"
      if (!utils.checkLinkInsertionArea(tag)) {
        return;
      }
      // check if it is allowed to start with introspection
      if (!utils.beginIntrospection(tag)) {
        return;
      }
      beganIntrospection = true;
      // EXECUTE actual method
      originalIntrospection.OnReceiveEntryPointExit(tag, receiveEntrypoint);
    } catch (Throwable ex) {
      // EXCEPTION handling
      utils.logException("AmqpReceiveEntrypointIntrospection.OnReceiveEntryPointExit", tag, ex);
      // BAILOUT if agent is in throw-all-exceptions debug mode
      utils.rethrowIfNecessary(ex);
    } finally {
      if (beganIntrospection) {
        tag.endIntrospection();
      }
    }
  }
}
