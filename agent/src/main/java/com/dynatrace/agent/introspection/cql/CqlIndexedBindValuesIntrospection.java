/*
 * Records bind values keyed by parameter position, in the same way as the column-name variant, but
 * passes the int index to CqlBindValuesLogic, which stores it as its decimal string. Each method
 * stores nothing unless capture() reports that the sensor may capture and bind-value capture is
 * enabled.
 */
package com.dynatrace.agent.introspection.cql;

public class CqlIndexedBindValuesIntrospection {
	private static boolean capture() {
		CqlSensor sensor = CqlSensor.get();
		return sensor.mayCapture() && sensor.getConfig().isCaptureBindValues();
	}

	public void setBool(Object bindValuesObj, int index, boolean value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, String.valueOf(value));
		}
	}

	public void setBoolean(Object bindValuesObj, int index, boolean value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, String.valueOf(value));
		}
	}

	public void setByte(Object bindValuesObj, int index, byte value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, String.valueOf(value));
		}
	}

	public void setShort(Object bindValuesObj, int index, short value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, String.valueOf(value));
		}
	}

	public void setInt(Object bindValuesObj, int index, int value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, String.valueOf(value));
		}
	}

	public void setLong(Object bindValuesObj, int index, long value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, String.valueOf(value));
		}
	}

	public void setFloat(Object bindValuesObj, int index, float value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, String.valueOf(value));
		}
	}

	public void setDouble(Object bindValuesObj, int index, double value) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, String.valueOf(value));
		}
	}

	/**
	 * Objects are rendered by objectToString and truncated to the configured maximum capture
	 * length, so null becomes "null".
	 */
	public void setObject(Object bindValuesObj, int index, Object value) {
		if (capture()) {
			int maxLen = CqlSensor.get().getConfig().getMaxStringCaptureLength();
			CqlBindValuesLogic.set(bindValuesObj, index, CqlBindValuesLogic.objectToString(value, maxLen));
		}
	}

	public void setLabel(Object bindValuesObj, int index, String methodName, String paramTypeClassName) {
		if (capture()) {
			CqlBindValuesLogic.set(bindValuesObj, index, CqlBindValuesLogic.labelToString(methodName, paramTypeClassName));
		}
	}

	/**
	 * Stores each array element under its position, for example {"a", 7} gives 0 -> a and 1 -> 7;
	 * a null array is skipped, and existing keys beyond the array length stay in the holder.
	 */
	public void setObjectArray(Object bindValuesObj, Object[] values) {
		if (capture() && values != null) {
			int maxLen = CqlSensor.get().getConfig().getMaxStringCaptureLength();
			for (int i = 0; i < values.length; i++) {
				CqlBindValuesLogic.set(bindValuesObj, i, CqlBindValuesLogic.objectToString(values[i], maxLen));
			}
		}
	}

	/**
	 * Removing an index that was never set leaves the holder unchanged.
	 */
	public void unset(Object bindValuesObj, int index) {
		if (capture()) {
			CqlBindValuesLogic.unset(bindValuesObj, index);
		}
	}
}
