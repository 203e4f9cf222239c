package com.dynatrace.agent.introspection.uem.utils;

import com.dynatrace.agent.Logger;

/**
 * Carries a ConsumptionCause so callers can tell the kinds of failure apart without parsing the
 * message.
 */
public class InputStreamConsumptionException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String LOGGING_PREFIX = "uem       ";

	private final ConsumptionCause cause;

	public static enum ConsumptionCause {
		NO_CONTENT_LENGTH_HEADER, // no content-length header
		INVALID_CONTENT_LENGTH_HEADER, // could not parse content-length value (to an integer value)
		LIMIT_REACHED, // maxLength value reached
		CONTENT_LENGTH_HEADER_DIFFERS; // Content-Length header does not match actual stream length
	}

	public InputStreamConsumptionException(final String message, final ConsumptionCause cause, final boolean isDebug) {
		super(message);
		this.cause = cause;

		if (isDebug) {
			Logger.logDebugF(LOGGING_PREFIX, "InputStreamConsumptionException: %s (caused by %s)", message, cause);
		}

	}

	public final ConsumptionCause getConsumptionCause() {
		return this.cause;
	}
}
