/*
 * Stores captured CQL bind values in an insertion-ordered map from label to string, passed around
 * as a plain Object, and later copies them into a SQL attachment. set and unset cast the Object
 * back, ignore null holders and log any failure through the CQL sensor instead of throwing.
 * Indexed variants use the index's decimal string as key, so index 2 and the name "2" share one
 * entry. fillBindValues writes each key and then its value in map order; fillBindValuesArray does
 * the same for a plain array, using positions 0, 1, 2 and so on as keys.
 */
package com.dynatrace.agent.introspection.cql;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.util.StringUtils;

import java.util.LinkedHashMap;

/**
 * The actual logic for reporting bind values of CQL queries.
 */
public final class CqlBindValuesLogic {

	private static final String SETTER_PREFIX = "set";

	public static LinkedHashMap<String, String> newBindValues() {
		return new LinkedHashMap<String, String>();
	}

	@SuppressWarnings("unchecked")
	private static LinkedHashMap<String, String> asBindValues(Object obj) {
		return (LinkedHashMap<String, String>) obj;
	}

	public static void set(Object bindValuesObj, int index, String value) {
		set(bindValuesObj, String.valueOf(index), value);
	}

	/**
	 * Putting a label that is already present replaces its value but keeps its original position
	 * in the map.
	 */
	public static void set(Object bindValuesObj, String name, String value) {
		if (bindValuesObj == null) {
			return;
		}

		try {
			LinkedHashMap<String, String> bindValues = asBindValues(bindValuesObj);
			bindValues.put(name, value);
		} catch (Throwable t) {
			CqlSensor.get().logException(Logger.LogLevel.WARNING, "setBindValue", t);
		}
	}

	public static void unset(Object bindValuesObj, int index) {
		unset(bindValuesObj, String.valueOf(index));
	}

	public static void unset(Object bindValuesObj, String name) {
		if (bindValuesObj == null) {
			return;
		}

		try {
			LinkedHashMap<String, String> bindValues = asBindValues(bindValuesObj);
			bindValues.remove(name);
		} catch (Throwable t) {
			CqlSensor.get().logException(Logger.LogLevel.WARNING, "unsetBindValue", t);
		}
	}

	/**
	 * Null becomes the text "null"; if toString throws, "unavailable" is returned, so one bad
	 * value does not abort the capture.
	 */
	public static String objectToString(Object object, int maxLen) {
		if (object == null) {
			return "null";
		}

		try {
			return StringUtils.maybeTruncate(object.toString(), maxLen);
		} catch (Throwable t) {
			return "unavailable";
		}
	}

	public static String labelToString(String methodName, String paramType) {
		if (methodName == null || paramType == null) {
			return "null";
		}
		try {
			return getSetterType(methodName) + "[" + paramType + "]";
		} catch (Throwable t) {
			return "unavailable";
		}
	}

	/**
	 * For example, setInt gives Int, so labelToString("setInt", "int") returns Int[int]; names
	 * without the set prefix are kept whole.
	 */
	private static String getSetterType(String methodName) {
		return methodName.startsWith(SETTER_PREFIX) ? methodName.substring(SETTER_PREFIX.length()) : methodName;
	}

	public static void fillBindValues(AttachmentBuilder sqlAttachment, Object bindValues) {
		if (sqlAttachment == null) {
			return;
		}
		// Holders of any other type, including null, are ignored without logging.
		if (bindValues instanceof LinkedHashMap<?, ?>) {
			fillBindValues(sqlAttachment, asBindValues(bindValues));
		}
	}

	private static void fillBindValues(AttachmentBuilder sqlAttachment, LinkedHashMap<String, String> bindValues) {
		for (String bindValueLabel : bindValues.keySet()) {
			sqlAttachment.setCachedString(AttachmentConstants.SQL_BIND_KEYS, bindValueLabel);
			sqlAttachment.setCachedString(AttachmentConstants.SQL_BIND_PARAMS, bindValues.get(bindValueLabel));
		}
	}

	public static void fillBindValuesArray(AttachmentBuilder sqlAttachment, Object[] bindValues) {
		if (sqlAttachment == null || bindValues == null) {
			return;
		}

		fillBindValuesArray0(sqlAttachment, bindValues);
	}

	private static void fillBindValuesArray0(AttachmentBuilder sqlAttachment, Object[] bindValues) {
		int maxLen = CqlSensor.get().getConfig().getMaxStringCaptureLength();
		for (int i = 0; i < bindValues.length; i++) {
			sqlAttachment.setCachedString(AttachmentConstants.SQL_BIND_KEYS, String.valueOf(i));
			sqlAttachment.setCachedString(AttachmentConstants.SQL_BIND_PARAMS, objectToString(bindValues[i], maxLen));
		}
	}
}
