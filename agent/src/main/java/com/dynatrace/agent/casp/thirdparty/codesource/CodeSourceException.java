package com.dynatrace.agent.casp.thirdparty.codesource;

/**
 * Is thrown if an error occurs while creating a {@link CodeSource}.
 *
 */
public class CodeSourceException extends Exception {
    /**
     * Exceptions are Serializable, so a fixed version id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new CodeSourceException with the specified detail message.
     *
     * @param message String containing The detail message.
     */
    public CodeSourceException(String message) {
        super(message);
    }

    /**
     * Constructs a new CodeSourceException with the specified detail message and cause.
     *
     * @param message String containing The detail message.
     * @param cause The Throwable which triggered this CodeSourceException.
     */
    public CodeSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
