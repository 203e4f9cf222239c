/*
 * Records bind values by name: each setter turns its value into a string and hands it with the
 * name to CqlBindValuesLogic.set on bindValuesObj, and unset passes the name to
 * CqlBindValuesLogic.unset. Every method does nothing unless capture() allows it.
 */
package com.dynatrace.agent.introspection.cql;

public class CqlNamedBindValuesIntrospection {

	/**
	 * Reads the sensor on each call, so a config change applies from the next setter call; both
	 * mayCapture and isCaptureBindValues must be true.
	 */
	private static boolean capture() {
		CqlSensor sensor = CqlSensor.get();
		return (sensor.mayCapture() && sensor.getConfig().isCaptureBindValues());
	}

	public void setBool(Object bindValuesObj, String name, boolean value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, String.valueOf(value));
		}
	}

	/**
	 * Same behavior as setBool.
	 */
	public void setBoolean(Object bindValuesObj, String name, boolean value)
	{
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, String.valueOf(value));
		}
	}

	public void setByte(Object bindValuesObj, String name, byte value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, String.valueOf(value));
		}
	}

	public void setShort(Object bindValuesObj, String name, short value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, String.valueOf(value));
		}
	}

	public void setInt(Object bindValuesObj, String name, int value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, String.valueOf(value));
		}
	}

	public void setLong(Object bindValuesObj, String name, long value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, String.valueOf(value));
		}
	}

	public void setFloat(Object bindValuesObj, String name, float value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, String.valueOf(value));
		}
	}

	public void setDouble(Object bindValuesObj, String name, double value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, String.valueOf(value));
		}
	}

	/**
	 * Only object values are given the configured maximum string length; the primitive setters use
	 * String.valueOf, whose output length is bounded by the type.
	 */
	public void setObject(Object bindValuesObj, String name, Object value) {
		if (capture()) {
			int maxLength = CqlSensor.get().getConfig().getMaxStringCaptureLength();
			CqlBindValuesLogic.set(bindValuesObj, name, CqlBindValuesLogic.objectToString(value, maxLength));
		}
	}

	/**
	 * Stores a string built from the method and type names instead of a value.
	 */
	public void setLabel(Object bindValuesObj, String name, String methodName, String typeName) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, name, CqlBindValuesLogic.labelToString(methodName, typeName));
		}
	}

	/**
	 * Goes through the same capture() gate as the setters.
	 */
	public void unset(Object bindValuesObj, String name) {
		if (capture()) {
			CqlBindValuesLogic.unset(bindValuesObj, name);
		}
	}

}
