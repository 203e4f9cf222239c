/*
 * Checked exception that only this package can create, with or without a message.
 */
package com.dynatrace.agent.sdk;

final class SyntheticException extends Exception {

	private static final long serialVersionUID = -359768160476211820L;

	SyntheticException(String message) {
		super(message);
	}

	SyntheticException() {
	}
}
