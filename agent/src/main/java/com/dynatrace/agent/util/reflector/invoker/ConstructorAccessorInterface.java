package com.dynatrace.agent.util.reflector.invoker;

/**
 * Object returned after an attempt has been made to access a constructor. The object is never <code>null</code>.
 *
 * @param <T>
 *            The constructor's return type
 */
public interface ConstructorAccessorInterface<T> {

	/**
	 * Check whether accessor points to an existing, accessible constructor.
	 *
	 * @return <code>true</code> for sunny case <code>false</code> for default
	 */
	boolean exists();

	/**
	 * Actual invocation of the constructor with no parameters.
	 *
	 * @return the constructor's return value or the default value if unsunny.
	 */
	T newInstance();

	/**
	 * Actual invocation of the constructor.
	 *
	 * @param args
	 *            arguments for the constructor
	 * @return the constructor's return value or the default value if unsunny.
	 */
	T newInstance(Object... args);
}
