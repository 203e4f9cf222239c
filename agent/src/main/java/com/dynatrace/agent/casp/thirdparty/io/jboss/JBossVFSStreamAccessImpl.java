/*
 * Opens, on demand, the content stream of one JBoss virtual file through JBossVFSUtils.
 */
package com.dynatrace.agent.casp.thirdparty.io.jboss;

import com.dynatrace.agent.casp.thirdparty.io.LazyStreamAccess;
import com.dynatrace.agent.util.ArgUtils;

import java.io.IOException;
import java.io.InputStream;

public class JBossVFSStreamAccessImpl extends LazyStreamAccess {

    private final Object virtualFile;
    private final JBossVFSUtils jBossVFSUtils;

    public JBossVFSStreamAccessImpl(Object virtualFile, JBossVFSUtils jBossVFSUtils) {
        this.virtualFile = ArgUtils.requireNonNull(virtualFile, "virtualFile");
        this.jBossVFSUtils = ArgUtils.requireNonNull(jBossVFSUtils, "jBossVFSUtils");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // Each call opens a fresh stream and stores it in the inherited openedStream field
            // before returning it; a JBossVFSException becomes an IOException with only its
            // message, so the cause is lost.
            openedStream = jBossVFSUtils.getInputStream(virtualFile); // closed by close()
        } catch (JBossVFSException jbve) {
            throw new IOException(jbve.getMessage());
        }
        return openedStream;
    }

}
