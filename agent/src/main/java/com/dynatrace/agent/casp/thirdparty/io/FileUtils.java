package com.dynatrace.agent.casp.thirdparty.io;

import com.dynatrace.agent.util.ArgUtils;

import java.net.URI;

/**
 * File operations on file URIs.
 */
public class FileUtils {

    private final FileFactory fileFactory;

    public FileUtils(FileFactory fileFactory) {
        this.fileFactory = ArgUtils.requireNonNull(fileFactory, "fileFactory");
    }

    /**
     * @param fileUri a file URI
     * @return the last modified timestamp of the file
     * @throws IllegalArgumentException if the URI does not denote an existing file
     * @throws SecurityException if read access to the file is denied
     */
    public long getLastModified(URI fileUri) {
        ArgUtils.requireNonNull(fileUri, "fileUri");
        return fileFactory.from(fileUri).lastModified();
    }
}
