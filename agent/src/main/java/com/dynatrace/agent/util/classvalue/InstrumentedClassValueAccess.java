package com.dynatrace.agent.util.classvalue;

import com.dynatrace.agent.util.collections.CopyOnWriteIdentityHashMap;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

/**
 * {@link ClassValue} access that uses a field named
 * <code>dynatraceClassValue</code> added to {@link Class}, holding a map per
 * class.
 */
public final class InstrumentedClassValueAccess<T> implements ClassValueAccessInterface<T> {

	/**
	 * the field added to {@link Class} that holds the per-class map
	 */
	private final Field dynatraceClassValueField;

	public InstrumentedClassValueAccess() throws IllegalAccessException, NoSuchFieldException {
		// Fails in the constructor if Class has no dynatraceClassValue field, so instances only
		// exist when the field is present.
		dynatraceClassValueField = getDynatraceClassValueField();

		// initialize the map for Object
		getInitializedClassValue(Object.class);
	}

	private static Field getDynatraceClassValueField() throws NoSuchFieldException {
		final Field field = Class.class.getDeclaredField("dynatraceClassValue");

		// Runs privileged so that setAccessible works even when a security manager restricts
		// reflection on Class.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				field.setAccessible(true);
				return null;
			}
		});

		return field;
	}

	/** Like getInitializedClassValue but wraps the IllegalAccessException */
	private Map<ClassValue<T>, T> tryGetInitializedClassValue(Class<?> key) {
		try {
			return getInitializedClassValue(key);
		} catch (IllegalAccessException e) {
			// Checked exception is turned into an unchecked one so get, put and remove can keep
			// the interface signatures.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * get the class value containing the map, initialize if necessary
	 *
	 * @throws IllegalAccessException
	 */
	@SuppressWarnings("unchecked")
	private Map<ClassValue<T>, T> getInitializedClassValue(Class<?> key) throws IllegalAccessException {
		Object map = getClassValue(key);

		if (map == null) {
			// Reading and writing the field is not atomic, so two threads may each install a fresh
			// map for the same class and entries put into the losing map are lost.
			setClassValue(key, map = createClassValue());
		}

		return (Map<ClassValue<T>, T>) map;
	}

	/**
	 * create a new class value
	 */
	private Map<ClassValue<T>, T> createClassValue() {
		// An identity map is used so that ClassValue keys match only by reference, never by
		// equals.
		return new CopyOnWriteIdentityHashMap<ClassValue<T>, T>();
	}

	private Object getClassValue(Class<?> key) throws IllegalAccessException {
		return dynatraceClassValueField.get(key);
	}

	private void setClassValue(Class<?> key, Object map) throws IllegalAccessException {
		dynatraceClassValueField.set(key, map);
	}

	@Override
	public T get(Class<?> key, ClassValue<T> classValue) {
		return tryGetInitializedClassValue(key).get(classValue);
	}

	@Override
	public void put(Class<?> key, ClassValue<T> classValue, T value) {
		tryGetInitializedClassValue(key).put(classValue, value);
	}

	@Override
	public void remove(Class<?> key, ClassValue<T> classValue) {
		tryGetInitializedClassValue(key).remove(classValue);
	}

}
