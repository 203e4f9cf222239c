package com.dynatrace.agent.util.reflector;

import java.security.AccessControlException;

/**
 * A {@linkplain ReflectorException} indicating an {@linkplain AccessControlException} during reflection.
 */
public final class ReflectorAccessControlException extends ReflectorException {

    /**
     * Takes only AccessControlException, so the wrapped cause's type is fixed.
     */
    public ReflectorAccessControlException(AccessControlException cause) {
        super(cause);
    }
}
