package com.dynatrace.agent.casp.thirdparty.io;

import java.util.Locale;

/**
 * The archive file extensions that software components are extracted from.
 */
public enum ArchiveExtensions {
    JAR(".jar"),
    WAR(".war");

    private final String extension;

    ArchiveExtensions(String extension) {
        this.extension = extension;
    }


    /**
     * @param path a path or URI text, e.g. file:/opt/app/lib/foo.jar; a trailing '/' (exploded folder) is ignored
     * @return the extension the path ends with, or null if it is none of the supported ones
     */
    public static ArchiveExtensions parseFileExtension(String path) {
        if (path == null) {
            return null;
        }
        // Locale.ENGLISH keeps the case folding independent of the default locale, so "FOO.JAR"
        // matches everywhere.
        String lowerCasePath = path.toLowerCase(Locale.ENGLISH);
        // Strips trailing '/' or '\', so "app.war/" gives WAR; an empty path, or one made only of
        // separators, gives null.
        while (lowerCasePath.endsWith("/") || lowerCasePath.endsWith("\\")) {
            lowerCasePath = lowerCasePath.substring(0, lowerCasePath.length() - 1);
        }
        for (ArchiveExtensions archiveExtension : values()) {
            if (lowerCasePath.endsWith(archiveExtension.extension)) {
                return archiveExtension;
            }
        }
        return null;
    }
}
