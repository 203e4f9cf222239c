package com.dynatrace.agent.casp.thirdparty.io;

/**
 * Thrown when a code source URI cannot be turned into a jar URL.
 */
public class InvalidUriException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String uri;

    public InvalidUriException(String message, String uri) {
        super(message);
        this.uri = uri;
    }

    public InvalidUriException(String message, String uri, Throwable cause) {
        super(message, cause);
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
