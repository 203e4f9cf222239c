package com.dynatrace.agent.util.reflector.invoker;

/**
 * Object returned after an attempt has been made to access a field. The object is never <code>null</code>.
 *
 * @param <T>
 *            The field's type.
 */
public interface FieldAccessorInterface<T> {

	/**
	 * Check whether accessor points to an existing, accessible field.
	 *
	 * @return <code>true</code> for sunny case, <code>false</code> for default
	 */
	boolean exists();

	/**
	 * Actual field read.
	 *
	 * @return the field's value or the default value if unsunny.
	 */
	T get();

	/**
	 * Actual field read.
	 *
	 * @param defaultValue
	 *            value in case of unsunny
	 * @return the field's value or the default value if unsunny.
	 */
	T getOrDefault(T defaultValue);

	/**
	 * Actual field read.
	 *
	 * @param errorValue
	 *            value in case of an exception
	 * @return the field's value or the default value if unsunny
	 */
	T getOrError(T errorValue);

	/**
	 * Write access (reflect setter).
	 *
	 * @param args
	 *            new value arguments
	 * @return <code>true</code> if the value is set, <code>false</code> if not or in unsunny case
	 */
	boolean set(T args);
}
