package com.dynatrace.agent.introspection.uem;

/**
 * Unchecked exception for UEM failures.
 */
public class UemRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the detail message. The detail message is saved for later
	 * retrieval by the {@link #getMessage()} method.
	 */
	public UemRuntimeException(String message) {
		// Stores the message only; the cause is left unset.
		super(message);
	}
	
	/**
	 * @param message the detail message. The detail message is saved for later
	 * retrieval by the {@link #getMessage()} method.
	 * @param cause the cause (which is saved for later retrieval by the {@link #getCause()}
	 * method). (A <code>null</code> value is permitted, and indicates that the
	 * cause is nonexistent or unknown.)
	 */
	public UemRuntimeException(String message, Throwable cause) {
		// Stores both the message and the cause.
		super(message, cause);
	}

	/**
	 * @param cause the cause (which is saved for later retrieval by the {@link #getCause()}
	 * method). (A <code>null</code> value is permitted, and indicates that the
	 * cause is nonexistent or unknown.)
	 */
	public UemRuntimeException(Throwable cause) {
		// Stores the cause; the message is taken from the cause as RuntimeException defines.
		super(cause);
	}

}
