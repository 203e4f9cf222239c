/*
 * Routes each bind-value operation to one shared CqlIndexedBindValuesIntrospection instance
 * through static methods marked @IntrospectionCall. The operations are setting a typed value,
 * object or label at an index, setting a whole array, and unsetting an index. Each method catches
 * any Throwable from the delegate and logs it with a fixed "Class.method" context string and a
 * null second argument. It then hands the throwable to utils.rethrowIfNecessary, so whether the
 * caller sees the failure is decided by that helper. The static fields are initialized in
 * declaration order, and each one depends on the fields above it.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class CqlIndexedBindValuesIntrospectionWrapper {

  /**
   * Obtained once at class initialization; the logging prefix and utils below are both built from
   * it, so it must stay first.
   */
  private static final Sensor sensor = CqlSensor.get();
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
  /**
   * One delegate serves every call from every thread; the target bind-values object is passed
   * explicitly on each call instead of being held here.
   */
  private static final CqlIndexedBindValuesIntrospection originalIntrospection =
      new CqlIndexedBindValuesIntrospection();

  // this will never be called
  private CqlIndexedBindValuesIntrospectionWrapper() {
    throw new RuntimeException(
        "The constructor of generated Introspection Wrapper classes should never be called.");
  }

  @IntrospectionCall
  public static void setBool(Object bindValuesObj, int index, boolean value) {
    // Throwable rather than Exception is caught, so errors raised by the delegate are logged too
    // before the rethrow decision.
    try {
      originalIntrospection.setBool(bindValuesObj, index, value);
    } catch (Throwable ex) {
      // The context string names the delegated method in the log; keep it matching when renaming,
      // because nothing checks it.
      utils.logException("CqlIndexedBindValuesIntrospection.setBool", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void setBoolean(Object bindValuesObj, int index, boolean value) {
    try {
      originalIntrospection.setBoolean(bindValuesObj, index, value);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setBoolean", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void setByte(Object bindValuesObj, int index, byte value) {
    try {
      originalIntrospection.setByte(bindValuesObj, index, value);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setByte", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void setShort(Object bindValuesObj, int index, short value) {
    try {
      originalIntrospection.setShort(bindValuesObj, index, value);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setShort", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void setInt(Object bindValuesObj, int index, int value) {
    try {
      originalIntrospection.setInt(bindValuesObj, index, value);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setInt", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void setLong(Object bindValuesObj, int index, long value) {
    try {
      originalIntrospection.setLong(bindValuesObj, index, value);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setLong", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void setFloat(Object bindValuesObj, int index, float value) {
    try {
      originalIntrospection.setFloat(bindValuesObj, index, value);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setFloat", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void setDouble(Object bindValuesObj, int index, double value) {
    try {
      originalIntrospection.setDouble(bindValuesObj, index, value);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setDouble", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void setObject(Object bindValuesObj, int index, Object value) {
    try {
      originalIntrospection.setObject(bindValuesObj, index, value);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setObject", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Unlike the typed setters, this passes a method name and a type name instead of a value,
   * unchanged, to the delegate.
   */
  @IntrospectionCall
  public static void setLabel(
      Object bindValuesObj, int index, String methodName, String typeName) {
    try {
      originalIntrospection.setLabel(bindValuesObj, index, methodName, typeName);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setLabel", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * No index here: the whole array goes to the delegate in a single call.
   */
  @IntrospectionCall
  public static void setObjectArray(Object bindValuesObj, Object[] values) {
    try {
      originalIntrospection.setObjectArray(bindValuesObj, values);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.setObjectArray", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Only the index is passed, with no value.
   */
  @IntrospectionCall
  public static void unset(Object bindValuesObj, int index) {
    try {
      originalIntrospection.unset(bindValuesObj, index);
    } catch (Throwable ex) {
      utils.logException("CqlIndexedBindValuesIntrospection.unset", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }
}
