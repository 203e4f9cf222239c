package com.dynatrace.agent.casp.thirdparty.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.jar.Manifest;

/**
 * A read-only view of an archive (a jar or war file, an archive nested in another one, an exploded
 * folder or a JBoss VFS archive) that lets its file entries be visited one by one.
 */
public abstract class Archive implements Closeable {

    /**
     * Called once per file entry; directories are not visited.
     */
    public interface EntryVisitor {
        /**
         * @param entryName the name (path) of the entry
         * @param streamAccess opens the entry's content on demand; it is closed after the visitor returns
         */
        void visitEntry(String entryName, LazyStreamAccess streamAccess) throws IOException;
    }

    /**
     * @param archiveName the entry name of the nested archive, e.g. WEB-INF/lib/foo.jar
     * @return the nested archive, or null if there is no such entry
     */
    public abstract Archive getInnerArchive(String archiveName) throws IOException;

    /**
     * @return the archive's manifest, or null if it has none
     */
    public abstract Manifest getManifest() throws IOException;

    /**
     * @return the full name (path) of the archive
     */
    public abstract String getName();

    /**
     * Visits every file entry once; a stream handed to the visitor is valid only during that call.
     */
    public abstract void visitEntries(EntryVisitor visitor) throws IOException;

    /**
     * @return the last segment of {@link #getName()}, e.g. foo-1.0.jar
     */
    public String getFileName() {
        String name = getName();
        if (name == null) {
            return null;
        }
        // Backslashes become '/' so Windows paths split too, and trailing slashes are dropped so
        // an exploded folder "lib/foo.jar/" gives "foo.jar". With no '/' left, lastIndexOf gives
        // -1 and the whole name is returned.
        name = name.replace('\\', '/');
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }
}
