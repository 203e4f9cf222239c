package com.dynatrace.agent.casp.thirdparty.io.jboss;

// we throw this exception whenever something goes wrong during reflective accesses on the JBoss VFS
public class JBossVFSException extends Exception {

    /**
     * Checked on purpose, so each reflective VFS call site must handle or convert it, mostly into
     * IOException.
     */
    public JBossVFSException() {
        super();
    }

    public JBossVFSException(String message) {
        super(message);
    }

    public JBossVFSException(String message, Throwable cause) {
        super(message, cause);
    }

    public JBossVFSException(Throwable cause) {
        super(cause);
    }
}
