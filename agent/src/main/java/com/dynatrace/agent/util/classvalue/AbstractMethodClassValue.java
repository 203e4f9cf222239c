/*
 * Caches one reflective Method per class and calls it, leaving the choice of method to the
 * subclass's initialize. Every call resolves the Method through the inherited get, which yields
 * null when none was found, because the no-argument ClassValue constructor leaves nullValue null.
 * Strict variants hand a null receiver or Method to Objects.checkNotNull, while OrDefault variants
 * return the given default instead.
 */
package com.dynatrace.agent.util.classvalue;

import com.dynatrace.agent.util.Objects;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AbstractMethodClassValue<T> extends ClassValue<Method> {
	
	protected static final String RECEIVER_PARAM_NAME = "receiver";

	protected abstract String getMethodName();
	
	/**
	 * @param cls Class to check existence of method against
	 * @return true if method exists and the null sentinel is not set.
	 */
	public boolean exists(Class<?> cls) {
		// check if the value in the map is *not* the NULL_SENTINEL and *not* null
		return get(cls) != null;
	}

	@SuppressWarnings("unchecked")
	public T invoke(final Object receiver, final Object... actualArguments) throws IllegalAccessException, InvocationTargetException {
		Objects.checkNotNull(receiver, RECEIVER_PARAM_NAME);
		// The receiver's runtime class, not its declared type, selects the cached Method.
		final Method method = get(receiver.getClass());
		Objects.checkNotNull(method, getCheckNotNullString(receiver.getClass()));
		return (T)method.invoke(receiver, actualArguments);
	}
	
	@SuppressWarnings("unchecked")
	public T invokeStatic(final Class<?> receiver, final Object... actualArguments) throws IllegalAccessException, InvocationTargetException {
		Objects.checkNotNull(receiver, RECEIVER_PARAM_NAME);
		final Method method = get(receiver);
		Objects.checkNotNull(method, getCheckNotNullString(receiver));
		// Method.invoke ignores the target object for static methods, hence null.
		return (T)method.invoke(null, actualArguments);
	}
	
	@SuppressWarnings("unchecked")
	public T invokeOrDefault(final T defaultValue, final Object receiver, final Object... actualArguments) throws IllegalAccessException, InvocationTargetException {
		if (receiver == null) {
			return defaultValue;
		}
		final Method method = get(receiver.getClass());
		if (method == null) {
			return defaultValue;
		}
		// Only a null receiver or a missing Method yields the default; exceptions from the invoked
		// method still propagate as InvocationTargetException.
		return (T)method.invoke(receiver, actualArguments);
	}
	
	@SuppressWarnings("unchecked")
	public T invokeStaticOrDefault(T defaultValue, Class<?> receiver, final Object... actualArguments) throws IllegalAccessException, InvocationTargetException {
		if (receiver == null) {
			return defaultValue;
		}
		final Method method = get(receiver);
		if (method == null) {
			return defaultValue;
		}
		return(T)method.invoke(null, actualArguments);
	}

	protected String getCheckNotNullString(final Class<?> c) {
		// With FallBackMethodClassValue, getMethodName gives e.g. "[foo, bar]", producing "One of
		// the method(s) '[foo, bar]' of class X".
		return "One of the method(s) '" + getMethodName() + "' of class " + c.getName();
	}
	
}
