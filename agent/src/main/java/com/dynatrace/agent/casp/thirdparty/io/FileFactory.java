package com.dynatrace.agent.casp.thirdparty.io;

import java.io.File;
import java.net.URI;

/**
 * Creates {@link File} objects for file URIs.
 */
public class FileFactory {

    /**
     * @param uri a file URI
     * @return the existing file
     * @throws IllegalArgumentException if the URI is not a file URI or the file does not exist
     * @throws SecurityException if read access to the file is denied
     */
    public File from(URI uri) {
        final File file = new File(uri);
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist: " + uri);
        }
        return file;
    }
}
