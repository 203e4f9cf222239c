package com.dynatrace.agent.util.reflector;

/**
 * A {@linkplain ReflectorException} indicating a {@linkplain LinkageError} during reflection.
 */
public final class ReflectorLinkageException extends ReflectorException {

    /**
     * Takes only a LinkageError as its cause.
     */
    public ReflectorLinkageException(LinkageError cause) {
        super(cause);
    }
}
