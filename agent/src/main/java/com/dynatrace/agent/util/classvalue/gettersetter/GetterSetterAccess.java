package com.dynatrace.agent.util.classvalue.gettersetter;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.ClassValue;

import java.lang.reflect.Method;

public final class GetterSetterAccess {

	/**
	 * Utility method for setting a value via {@link GetterSetter}
	 */
	public static void setFieldValue(ClassValue<GetterSetter> gettersetter, Object target, Object value) {
		// A null target is ignored because its class cannot be determined.
		if (target != null) {
			setFieldValue(gettersetter.get(target.getClass()), target, value);
		}
	}

	/**
	 * Utility method for setting a value via {@link GetterSetter}
	 */
	public static void setFieldValue(GetterSetter gettersetter, Object target, Object value) {
		Method setter = gettersetter.setter;
		if (setter != null) {
			try {
				setter.invoke(target, value);
			} catch (Exception e) {
				// After the first failure the setter is dropped, so later calls on this holder do
				// nothing instead of failing and logging again.
				gettersetter.setter = null;
				Logger.logException(
						Logger.LogLevel.WARNING,
						"agent     ",
						"Exception accessing setter method " + setter + " on " + target,
						e);
			}
		}
	}

	/**
	 * Utility method for getting a value via {@link GetterSetter}
	 *
	 * @return value of getter or <code>null</code>
	 */
	public static Object getFieldValue(ClassValue<GetterSetter> gettersetter, Object target) {
		return target == null ? null : getFieldValue(gettersetter.get(target.getClass()), target);
	}

	/**
	 * Utility method for getting a value via {@link GetterSetter}
	 *
	 * @return value of getter or <code>null</code>
	 */
	public static Object getFieldValue(GetterSetter gettersetter, Object target) {
		Method getter = gettersetter.getter;
		if (getter != null) {
			try {
				// The getter is invoked with no arguments, so only zero-parameter getters can
				// succeed.
				return getter.invoke(target, Reflection.NO_ARGUMENTS);
			} catch (Exception e) {
				// After the first failure the getter is dropped, so later calls return null
				// without invoking it again.
				gettersetter.getter = null;
				Logger.logException(
						Logger.LogLevel.WARNING,
						"agent     ",
						"Exception accessing getter method " + getter + " on " + target,
						e);
			}
		}
		return null;
	}
}
