package com.dynatrace.agent.util;

/**
 * This interface is like {@link java.util.function.Supplier}
 * but allows for an exception to be thrown.
 */
public interface Supplier<T> {

    /**
     * Gets a result.
     *
     * @return a result
     * @throws Exception the exception
     */
	T get() throws Exception;
}
