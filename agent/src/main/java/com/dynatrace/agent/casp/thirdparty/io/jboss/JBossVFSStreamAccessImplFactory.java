/*
 * Builds a JBossVFSStreamAccessImpl for each virtual file, all sharing the one JBossVFSUtils given
 * at construction; a null utils or a null virtual file is rejected.
 */
package com.dynatrace.agent.casp.thirdparty.io.jboss;

import com.dynatrace.agent.util.ArgUtils;

public class JBossVFSStreamAccessImplFactory {

    private final JBossVFSUtils jBossVFSUtils;

    public JBossVFSStreamAccessImplFactory(JBossVFSUtils jBossVFSUtils) {
        this.jBossVFSUtils = ArgUtils.requireNonNull(jBossVFSUtils, "jBossVFSUtils");
    }

    public JBossVFSStreamAccessImpl create(Object virtualFile) {
        ArgUtils.requireNonNull(virtualFile, "virtualFile");
        return new JBossVFSStreamAccessImpl(virtualFile, jBossVFSUtils);
    }

}
