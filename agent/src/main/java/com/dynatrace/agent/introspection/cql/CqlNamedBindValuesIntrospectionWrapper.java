/*
 * Static entry points that forward each named bind-value call to one shared
 * CqlNamedBindValuesIntrospection and catch any Throwable, log it, then let rethrowIfNecessary
 * decide whether it propagates. Unlike CqlIntrospectionWrapper there is no tag, sensor flag or
 * begin/end handling here; the delegate's capture() check is the only gate.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

public final class CqlNamedBindValuesIntrospectionWrapper {

	/**
	 * Must stay first: the next two initializers read it, and static fields initialize in textual
	 * order.
	 */
	private static final Sensor sensor = CqlSensor.get();
	private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
	private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

	/**
	 * One delegate instance serves every thread; it holds no fields of its own.
	 */
	private static final CqlNamedBindValuesIntrospection originalIntrospection = new CqlNamedBindValuesIntrospection();

	/**
	 * Throws so that even a reflective instantiation fails.
	 */
	private CqlNamedBindValuesIntrospectionWrapper() {
		throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
	}

	/**
	 * No tag exists on these calls, so logException always gets null for it.
	 */
	@IntrospectionCall
	public static void setBool(Object bindValuesObj, String name, boolean value) {

		try { // auto-generated introspection code

			originalIntrospection.setBool(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setBool", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	/**
	 * Same forwarding as setBool to the delegate's identically behaving setBoolean.
	 */
	@IntrospectionCall
	public static void setBoolean(Object bindValuesObj, String name, boolean value) {

		try { // auto-generated introspection code

			originalIntrospection.setBoolean(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setBoolean", null, ex);
			utils.rethrowIfNecessary(ex);

		}

	}

	@IntrospectionCall
	public static void setByte(Object bindValuesObj, String name, byte value) {

		try { // auto-generated introspection code

			originalIntrospection.setByte(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setByte", null, ex);
			utils.rethrowIfNecessary(ex);

		}

	}

	@IntrospectionCall
	public static void setShort(Object bindValuesObj, String name, short value) {

		try { // auto-generated introspection code

			originalIntrospection.setShort(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setShort", null, ex);
			utils.rethrowIfNecessary(ex);

		}

	}

	@IntrospectionCall
	public static void setInt(Object bindValuesObj, String name, int value) {

		try { // auto-generated introspection code

			originalIntrospection.setInt(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setInt", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	@IntrospectionCall
	public static void setLong(Object bindValuesObj, String name, long value) {

		try { // auto-generated introspection code

			originalIntrospection.setLong(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setLong", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	@IntrospectionCall
	public static void setFloat(Object bindValuesObj, String name, float value) {

		try { // auto-generated introspection code

			originalIntrospection.setFloat(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setFloat", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	@IntrospectionCall
	public static void setDouble(Object bindValuesObj, String name, double value) {

		try { // auto-generated introspection code

			originalIntrospection.setDouble(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setDouble", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	/**
	 * The delegate reads the maximum capture length from config itself, so nothing is passed for
	 * it here.
	 */
	@IntrospectionCall
	public static void setObject(Object bindValuesObj, String name, Object value) {

		try { // auto-generated introspection code

			originalIntrospection.setObject(bindValuesObj, name, value);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setObject", null, ex);
			utils.rethrowIfNecessary(ex);

		}

	}

	/**
	 * Forwards both names unchanged; the delegate builds the stored string.
	 */
	@IntrospectionCall
	public static void setLabel(Object bindValuesObj, String name, String methodName, String typeName) {

		try { // auto-generated introspection code

			originalIntrospection.setLabel(bindValuesObj, name, methodName, typeName);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.setLabel", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

	/**
	 * A failure while unsetting is logged under this method's name and rethrown only as
	 * rethrowIfNecessary decides.
	 */
	@IntrospectionCall
	public static void unset(Object bindValuesObj, String name) {

		try { // auto-generated introspection code

			originalIntrospection.unset(bindValuesObj, name);

		} catch (Throwable ex) {

			utils.logException("CqlNamedBindValuesIntrospection.unset", null, ex);
			utils.rethrowIfNecessary(ex);

		}
	}

}
