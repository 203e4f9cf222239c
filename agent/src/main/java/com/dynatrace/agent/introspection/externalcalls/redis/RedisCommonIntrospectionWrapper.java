/*
 * Static entry points that call the two Redis helpers with debug tracing and error handling. No
 * trace tag exists for these calls, so null is passed to tracing and logging. A failure is logged
 * and then either rethrown or swallowed.
 */
package com.dynatrace.agent.introspection.externalcalls.redis;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class RedisCommonIntrospectionWrapper {
  
  private static final Sensor sensor = RedisSensor.get();
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  private static final RedisCommonIntrospection originalIntrospection = new RedisCommonIntrospection();
  
  /**
   * Only static methods are used, so the constructor throws.
   */
  private RedisCommonIntrospectionWrapper() {
    throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
  }
  
@IntrospectionCall
public static void LogException(Throwable exception) {

  try {
    // logging debug info at the very beginning
    if (sensor.isDebug()) {
      Logger.traceMethodCall(sensor, RedisCommonIntrospection.class, "LogException", null);
    }

    // start actual agent code
    originalIntrospection.LogException(exception);
    
  } catch (Throwable ex) {
    // If rethrowIfNecessary does not throw, the failure is swallowed and the method simply
    // returns.
    utils.logException("RedisCommonIntrospection.LogException", null, ex);
    utils.rethrowIfNecessary(ex);
  }
}

@IntrospectionCall
public static boolean IsLettuceTracingAPIAvailable(Object lettuceClientOptionsBuilder) {

  try {
    // logging debug info at the very beginning
    if (sensor.isDebug()) {
      Logger.traceMethodCall(sensor, RedisCommonIntrospection.class, "IsLettuceTracingAPIAvailable", null);
    }

    // start actual agent code
    boolean retVal = originalIntrospection.IsLettuceTracingAPIAvailable(lettuceClientOptionsBuilder);
    
    return retVal;
    
  } catch (Throwable ex) {
    utils.logException("RedisCommonIntrospection.IsLettuceTracingAPIAvailable", null, ex);
    utils.rethrowIfNecessary(ex);
  }
  
  // Reached only after a caught throwable that was not rethrown, and reports the tracing API as
  // unavailable.
  return false;
}

}
