/*
 * Records bind values keyed by column name: each setter converts the column object with
 * String.valueOf, so a null column gives the key "null", and stores the value's text in the holder
 * through CqlBindValuesLogic. Every method first checks capture(), so nothing is stored unless the
 * CQL sensor may capture and bind-value capture is enabled in its config. Primitive values use
 * String.valueOf, objects go through objectToString capped at the configured maximum capture
 * length, and setLabel stores a setter-type label such as Int[int] in place of the value.
 */
package com.dynatrace.agent.introspection.cql;

/**
 * Collects column ids and the respective bind values.
 */
public class CqlIdBindValuesIntrospection {

	/**
	 * Evaluated on every call rather than cached, reading the sensor and its config each time.
	 */
	private static boolean capture() {
		CqlSensor sensor = CqlSensor.get();
		return sensor.mayCapture() && sensor.getConfig().isCaptureBindValues();
	}

	public void setBool(Object bindValuesObj, Object columnNameObject, boolean value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), String.valueOf(value));
		}
	}

	public void setBoolean(Object bindValuesObj, Object columnNameObject, boolean value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), String.valueOf(value));
		}
	}

	public void setByte(Object bindValuesObj, Object columnNameObject, byte value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), String.valueOf(value));
		}
	}

	public void setShort(Object bindValuesObj, Object columnNameObject, short value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), String.valueOf(value));
		}
	}

	public void setInt(Object bindValuesObj, Object columnNameObject, int value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), String.valueOf(value));
		}
	}

	public void setLong(Object bindValuesObj, Object columnNameObject, long value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), String.valueOf(value));
		}
	}

	public void setFloat(Object bindValuesObj, Object columnNameObject, float value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), String.valueOf(value));
		}
	}

	public void setDouble(Object bindValuesObj, Object columnNameObject, double value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), String.valueOf(value));
		}
	}

	public void setObject(Object bindValuesObj, Object columnNameObject, Object value) {
		if (capture()) {
			int maxLen = CqlSensor.get().getConfig().getMaxStringCaptureLength();
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), CqlBindValuesLogic.objectToString(value, maxLen));
		}
	}

	public void setLabel(Object bindValuesObj, Object columnNameObject, String methodName, String paramTypeClassName) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, String.valueOf(columnNameObject), CqlBindValuesLogic.labelToString(methodName, paramTypeClassName));
		}
	}

	/**
	 * Removes the column's entry, so a later fillBindValues no longer reports it.
	 */
	public void unset(Object bindValuesObj, Object columnNameObject) {
		if (capture()) {
			CqlBindValuesLogic.unset(bindValuesObj, String.valueOf(columnNameObject));
		}
	}

}
