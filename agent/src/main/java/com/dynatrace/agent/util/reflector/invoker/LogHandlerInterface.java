package com.dynatrace.agent.util.reflector.invoker;

import com.dynatrace.agent.util.reflector.ReflectorException;

/**
 * Log handler for {@link ReflectiveInvoker} class.
 */
public interface LogHandlerInterface {

	/**
	 * Log of 'not found' message is enabled.
	 *
	 * @return <code>true</code> if the message should be logged <code>false</code> if not
	 */
	boolean logNotFound();

	/**
	 * Actual logging of 'not found' message.
	 *
	 * @param message
	 *            message to be logged
	 */
	void logNotFound(String message);

	/**
	 * Log of 'access exception' message is enabled.
	 *
	 * @return <code>true</code> if the message should be logged <code>false</code> if not
	 */
	boolean logAccessException();

	/**
	 * Actual logging of 'access exception' message.
	 *
	 * @param message
	 *            message to be logged
	 * @param exception
	 *            caught exception
	 */
	void logAccessException(String message, Exception exception);

	/**
	 * Log of 'exception' message is enabled.
	 *
	 * @return <code>true</code> if the message should be logged <code>false</code> if not
	 */
	boolean logReflectorException();

	/**
	 * Actual logging of 'exception' message.
	 *
	 * @param message
	 *            message to be logged
	 * @param exception
	 *            caught exception
	 */
	void logReflectorException(String message, ReflectorException exception);
}
