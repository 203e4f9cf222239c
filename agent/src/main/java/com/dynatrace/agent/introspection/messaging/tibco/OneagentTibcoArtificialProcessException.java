/*
 * Checked exception that carries only a message and no cause.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

public class OneagentTibcoArtificialProcessException extends Exception {

	private static final long serialVersionUID = 1L;

	public OneagentTibcoArtificialProcessException(String message) {
		super(message);
	}
}
