/*
 * Routes getter calls and field reads through the JdbcSensor's ReflectiveInvoker. The untyped
 * overloads request Object.
 */
package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

public final class JdbcReflection {
  /**
   * Captured once during class initialization, so JdbcSensor must already be constructed when this
   * class loads.
   */
  private static final ReflectiveInvoker invoker = JdbcSensor.get().getReflectiveInvoker();

  private JdbcReflection() {}

  public static Object invokeGetter(Object object, String methodName) {
    return invokeGetter(Object.class, object, methodName);
  }

  public static <T> T invokeGetter(Class<T> type, Object object, String methodName) {
    return invoker.invokeGetter(type, object, methodName);
  }

  public static Object getFieldValue(Object object, String fieldName) {
    return getFieldValue(Object.class, object, fieldName);
  }

  public static <T> T getFieldValue(Class<T> type, Object object, String fieldName) {
    // The field lookup result is unwrapped with get() before it is returned.
    return invoker.getField(type, object, fieldName).get();
  }

}
