/*
 * Exposes the column-name bind-value setters as static entry points marked with IntrospectionCall,
 * each forwarding to one shared CqlIdBindValuesIntrospection instance. Every call runs inside a
 * catch of Throwable that logs through IntrospectionUtils under the wrapped method's qualified
 * name and then lets rethrowIfNecessary decide whether the failure propagates. The sensor, its
 * logging prefix and the utils are static finals set when the class is initialised, so
 * CqlSensor.get() must already be usable at that point. The constructor throws, so only the static
 * methods are used.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

/**
 * Convenience-class that wraps the corresponding Introspection-class and adds exception-handling.
 */

@SuppressWarnings("unused")
public final class CqlIdBindValuesIntrospectionWrapper {
	private CqlIdBindValuesIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * LOGGING_PREFIX and utils are built from this field, so it has to stay declared above them.
	 */
	private static final Sensor sensor = CqlSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * One instance serves all calls; the wrapped class has no fields, so concurrent calls share no
	 * state through it.
	 */
	private static final CqlIdBindValuesIntrospection originalIntrospection = new CqlIdBindValuesIntrospection();

	@IntrospectionCall
	public static void setBool(Object bindValuesObj, Object columnNameObject, boolean value) {
		// Each method below follows this pattern: the log label names the wrapped method, the
		// second log argument is null, and rethrowIfNecessary decides whether the error reaches
		// the caller.
		try {
			originalIntrospection.setBool(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setBool", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void setBoolean(Object bindValuesObj, Object columnNameObject, boolean value) {
		try {
			originalIntrospection.setBoolean(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setBoolean", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void setByte(Object bindValuesObj, Object columnNameObject, byte value) {
		try {
			originalIntrospection.setByte(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setByte", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void setShort(Object bindValuesObj, Object columnNameObject, short value) {
		try {
			originalIntrospection.setShort(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setShort", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void setInt(Object bindValuesObj, Object columnNameObject, int value) {
		try {
			originalIntrospection.setInt(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setInt", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void setLong(Object bindValuesObj, Object columnNameObject, long value) {
		try {
			originalIntrospection.setLong(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setLong", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void setFloat(Object bindValuesObj, Object columnNameObject, float value) {
		try {
			originalIntrospection.setFloat(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setFloat", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void setDouble(Object bindValuesObj, Object columnNameObject, double value) {
		try {
			originalIntrospection.setDouble(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setDouble", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	@IntrospectionCall
	public static void setObject(Object bindValuesObj, Object columnNameObject, Object value) {
		try {
			originalIntrospection.setObject(bindValuesObj, columnNameObject, value);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setObject", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Takes the setter's method name and parameter class name instead of a value; the wrapped
	 * method turns them into a label string.
	 */
	@IntrospectionCall
	public static void setLabel(Object bindValuesObj, Object columnNameObject, String methodName, String paramTypeClassName) {
		try {
			originalIntrospection.setLabel(bindValuesObj, columnNameObject, methodName, paramTypeClassName);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.setLabel", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}

	/**
	 * Removes the column's entry rather than storing a value.
	 */
	@IntrospectionCall
	public static void unset(Object bindValuesObj, Object columnNameObject) {
		try {
			originalIntrospection.unset(bindValuesObj, columnNameObject);
		} catch (Throwable ex) {
			utils.logException("CqlIdBindValuesIntrospection.unset", null, ex);
			utils.rethrowIfNecessary(ex);
		}
	}
}
