/*
 * Redis helpers: one logs exceptions through the Redis sensor at warning level, and the other
 * checks whether the Lettuce tracing class can be loaded.
 */
package com.dynatrace.agent.introspection.externalcalls.redis;

import com.dynatrace.agent.Logger;

public final class RedisCommonIntrospection {

  public void LogException(Throwable exception) {
    RedisSensor.get().logException(Logger.LogLevel.WARNING, "caught exception in instrumented code", exception);
  }

  public boolean IsLettuceTracingAPIAvailable(Object lettuceClientOptionsBuilder) {
    try {
      // The class is looked up through the class loader of the builder passed in.
      lettuceClientOptionsBuilder.getClass().getClassLoader().loadClass("io.lettuce.core.tracing.Tracing");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

}
