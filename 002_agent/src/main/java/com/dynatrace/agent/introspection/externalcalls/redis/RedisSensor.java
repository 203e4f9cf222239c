package com.dynatrace.agent.introspection.externalcalls.redis;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;

public final class RedisSensor extends Sensor {
  
  /**
   * Single eager instance shared by the wrappers and introspection code.
   */
  private static final RedisSensor instance = new RedisSensor();
  
  public static RedisSensor get() {
    return instance;
  }
  
  private RedisSensor() {
    super("com.compuware.apm.knowledgesensor.java.externalcalls.redis", 2097152L, 27, "redis     ");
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
