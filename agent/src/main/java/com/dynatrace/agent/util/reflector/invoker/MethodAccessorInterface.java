package com.dynatrace.agent.util.reflector.invoker;

/**
 * Object returned after an attempt has been made to access a method. The object is never <code>null</code>.
 *
 * @param <T>
 *            The method's return type
 */
public interface MethodAccessorInterface<T> {

	/**
	 * Check whether accessor points to an existing, accessible method.
	 *
	 * @return <code>true</code> for sunny case, <code>false</code> for default
	 */
	boolean exists();

	/**
	 * Actual invocation of the method with no parameters.
	 *
	 * @return the method's return value or the default value if unsunny.
	 */
	T invoke();

	/**
	 * Actual invocation of the method.
	 *
	 * @param args
	 *            arguments for the method
	 * @return the method's return value or the default value if unsunny
	 */
	T invoke(Object... args);

	/**
	 * Actual invocation of the method.
	 *
	 * @param defaultValue
	 *            value in case of unsunny
	 * @return the method's return value or the default value if unsunny
	 */
	T invokeOrDefault(T defaultValue);

	/**
	 * Actual invocation of the method.
	 *
	 * @param errorValue
	 *            value in case of an error
	 * @return the method's return value or the default value if unsunny
	 */
	T invokeOrError(T errorValue);

	/**
	 * Actual invocation of the method.
	 *
	 * @param defaultValue
	 *            value in case of unsunny
	 * @param args
	 *            arguments for the method
	 * @return the method's return value or the default value if unsunny
	 */
	T invokeOrDefault(T defaultValue, Object... args);

	/**
	 * Actual invocation of the method.
	 *
	 * @param errorValue
	 *            value in case of an error
	 * @param args
	 *            arguments for the method
	 *
	 * @return the method's return value or the default value if unsunny
	 */
	T invokeOrError(T errorValue, Object... args);

	/**
	 * Actual invocation of the method, which is declared as returning <code>void</code>.
	 *
	 * @return <code>true</code> if method has been actually invoked <code>false</code> if not or in unsunny case
	 */
	boolean invokeVoid();

	/**
	 * Actual invocation of the method, which is declared as returning <code>void</code>.
	 *
	 * @param args
	 *            arguments for the method
	 * @return <code>true</code> if method has been actually invoked <code>false</code> if not or in unsunny case
	 */
	boolean invokeVoid(Object... args);
}
