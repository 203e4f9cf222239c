/*
 * Guards the Jedis entry introspection. It checks the sensor flag, the trace tag and the subpath
 * state before running it, then turns its result into the updated sensor flags. The finally block
 * ensures that a started introspection is ended. Any throwable is logged, and unless it is
 * rethrown, the sensor is marked as aborted.
 */
package com.dynatrace.agent.introspection.externalcalls.redis;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.SensorConstants;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.util.FlagUtil;

public final class JedisIntrospectionWrapper {
  
  private static final Sensor sensor = RedisSensor.get();
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  private static final JedisIntrospection originalIntrospection = new JedisIntrospection();
  
  /**
   * Only the static entry point is used, so the constructor throws to prevent instances.
   */
  private JedisIntrospectionWrapper() {
    throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
  }
  
@IntrospectionCall
public static long ConnectionSendCommandEnter(long sensors, Object traceTag, int serialNo, Object thisValue, Object command) {
  TraceTag tag = null;
  boolean beganIntrospection = false;
  try {
    tag = (TraceTag)traceTag;
    // logging debug info at the very beginning (using the right TraceTag)
    if (sensor.isDebug()) {
      Logger.traceMethodCall(sensor, JedisIntrospection.class, "ConnectionSendCommandEnter", tag, serialNo);
    }
    
    // quickly return if we can determine that this knowledge sensor will not be run here
    if (!utils.checkSensorFlag(sensors)) return sensors;
    if (tag == null) return sensors;
    if (!utils.checkSubPathStarted(tag)) return sensors;
    if (!utils.checkLinkInsertionArea(tag)) return sensors;
    if (!utils.beginIntrospection(tag)) {
      return FlagUtil.removeFlags(sensors, sensor.getSensorFlag());
    }
    // Set only after beginIntrospection succeeds, so the finally block calls endIntrospection
    // exactly for the introspections that were started.
    beganIntrospection = true;
    
    // start actual agent code
    IntrospectionResult retVal = originalIntrospection.ConnectionSendCommandEnter(tag, serialNo, thisValue, command);
    
    return utils.handleIntrospectionResult(retVal, sensors, 0L, false);
    
  } catch (Throwable ex) {
    // rethrowIfNecessary may throw; if it returns, the sensor flag is cleared and FLAG_ABORTED is
    // added.
    utils.logException("JedisIntrospection.ConnectionSendCommandEnter", tag, ex);
    utils.rethrowIfNecessary(ex);
    // marks the introspection as failed
    return FlagUtil.removeFlags(sensors, sensor.getSensorFlag()) | SensorConstants.FLAG_ABORTED;
  
  } finally {
    if (beganIntrospection) {
      tag.endIntrospection();
    }
  }
}

}
