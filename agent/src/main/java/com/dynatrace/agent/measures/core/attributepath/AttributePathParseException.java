/*
 * Checked exception from AttributePathParser, its message naming the expected and actual token,
 * optionally wrapping a cause.
 */
package com.dynatrace.agent.measures.core.attributepath;

public final class AttributePathParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public AttributePathParseException(String string) {
		super(string);
	}

	public AttributePathParseException(String string, Throwable cause) {
		super(string, cause);
	}
}
