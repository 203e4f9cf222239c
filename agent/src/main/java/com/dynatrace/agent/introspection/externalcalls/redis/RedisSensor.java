package com.dynatrace.agent.introspection.externalcalls.redis;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

public final class RedisSensor extends Sensor {
  
  /**
   * Single eager instance shared by the wrappers and introspection code.
   */
  private static final RedisSensor instance = new RedisSensor();
  
  public static RedisSensor get() {
    return instance;
  }
  
  private RedisSensor() {
    super(SensorConstants.KEY_JAVA_REDIS, SensorConstants.FLAG_REDIS, SensorConstants.SENSOR_ID_REDIS, "redis     ");
  }
  
  /**
   * @return true, if debug logging is enabled for this sensor (use the class
   *         <code>com.dynatrace.agent.DebugFlags</code> to enable debug logging)
   */
  @Override
  public boolean isDebug() {
    // Debug output depends on the redis flag, not on the base Sensor setting.
    return DebugFlags.debugRedisIntrospectionJava;
  }
}
