package com.dynatrace.agent.util.reflector;

/**
 * A {@linkplain RuntimeException} indicating errors during reflection.
 */
public class ReflectorException extends RuntimeException {

    /**
     * Usually wraps the underlying reflective failure as its cause.
     */
    public ReflectorException(Throwable cause) {
        super(cause);
    }

    public ReflectorException(String what) {
        super(what);
    }
}
