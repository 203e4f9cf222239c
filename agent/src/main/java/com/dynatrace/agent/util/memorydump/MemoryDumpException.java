/*
 * Checked exception that the heap dump handlers throw around the underlying failure;
 * HeapDumpWriter turns it into a failure message.
 */
package com.dynatrace.agent.util.memorydump;

public final class MemoryDumpException extends Exception {

	private static final long serialVersionUID = 3377916795142623004L;

	public MemoryDumpException(String message) {
		super(message);
	}

	public MemoryDumpException(String message, Throwable cause) {
		super(message, cause);
	}

	public MemoryDumpException(Throwable cause) {
		super(cause);
	}
}
