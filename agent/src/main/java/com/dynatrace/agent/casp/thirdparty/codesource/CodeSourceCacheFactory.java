package com.dynatrace.agent.casp.thirdparty.codesource;

import com.dynatrace.agent.casp.thirdparty.io.FileUtils;
import com.dynatrace.agent.casp.thirdparty.io.UrlUtils;
import com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSUtils;
import com.dynatrace.agent.util.ArgUtils;

/**
 * The factory for the {@link CodeSourceCache} object creation.
 */
public class CodeSourceCacheFactory {
    private final UrlUtils urlUtils;
    private final FileUtils fileUtils;
    private final JBossVFSUtils jBossVFSUtils;

    /**
     * @param urlUtils Provides utility methods for handling URLs/URIs. Not nullable.
     * @param fileUtils Provides utility methods for handling file operations. Not nullable.
     * @param jBossVFSUtils Provides utility methods for JBossVFS operations. Not nullable.
     */
    public CodeSourceCacheFactory(UrlUtils urlUtils, FileUtils fileUtils, JBossVFSUtils jBossVFSUtils) {
        this.urlUtils = ArgUtils.requireNonNull(urlUtils, "urlUtils");
        this.fileUtils = ArgUtils.requireNonNull(fileUtils, "fileUtils");
        this.jBossVFSUtils = ArgUtils.requireNonNull(jBossVFSUtils, "jBossVFSUtils");
    }

    /**
     * Each call returns a new, empty cache; instances share only the utility objects.
     */
    public CodeSourceCache create() {
        return new CodeSourceCache(urlUtils, fileUtils, jBossVFSUtils);
    }
}
