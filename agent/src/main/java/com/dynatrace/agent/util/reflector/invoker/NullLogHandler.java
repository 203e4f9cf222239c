/*
 * Log handler that turns all logging off. Every check returns false, so invokers skip building
 * messages, and the log methods ignore their input.
 */
package com.dynatrace.agent.util.reflector.invoker;

import com.dynatrace.agent.util.reflector.ReflectorException;

/**
 * Implementation of {@link LogHandlerInterface} that does nothing.
 */
public final class NullLogHandler implements LogHandlerInterface {
	/**
	 * Shared instance; the private constructor keeps it the only one.
	 */
	public static final NullLogHandler INSTANCE = new NullLogHandler();

	private NullLogHandler() {
	}

	public boolean logNotFound() {
		return false;
	}

	public void logNotFound(String message) {
	}

	public boolean logAccessException() {
		return false;
	}

	public void logAccessException(String message, Exception exception) {
	}

	public boolean logReflectorException() {
		return false;
	}

	public void logReflectorException(String message, ReflectorException exception) {
	}
}
