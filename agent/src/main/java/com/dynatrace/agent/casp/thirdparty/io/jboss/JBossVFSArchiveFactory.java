/*
 * Resolves a code source URI to its JBoss virtual file and wraps it in a JBossVFSArchive whose
 * stream-access factory shares the same JBossVFSUtils; a resolution failure surfaces as
 * JBossVFSException.
 */
package com.dynatrace.agent.casp.thirdparty.io.jboss;

import com.dynatrace.agent.casp.thirdparty.io.Archive;

import java.net.URI;

public class JBossVFSArchiveFactory {

    public Archive create(
            URI rootCodeSourceLocation,
            JBossVFSUtils jBossVFSUtils)
                    throws JBossVFSException {

        return new JBossVFSArchive(
                jBossVFSUtils.getVirtualFile(rootCodeSourceLocation),
                jBossVFSUtils,
                new JBossVFSStreamAccessImplFactory(jBossVFSUtils));
    }

}
