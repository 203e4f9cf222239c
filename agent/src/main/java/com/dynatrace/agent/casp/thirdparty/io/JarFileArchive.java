/*
 * Reads a jar or war file through one JarFile that stays open until close. The manifest, the entry
 * list and each entry's stream all come from that JarFile. visitEntries skips directories and
 * offers each file entry through a lazy stream that is closed after the visitor returns. An inner
 * archive is a NestedArchive that reopens its entry from this JarFile on every access; closing it
 * closes this archive. The caller must close whichever archive it ends up holding.
 */
package com.dynatrace.agent.casp.thirdparty.io;

import com.dynatrace.agent.util.ArgUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * An archive file (jar or war) on the local file system.
 */
class JarFileArchive extends Archive {

    private final File file;
    private final JarFile jarFile;

    JarFileArchive(File file) throws IOException {
        this.file = ArgUtils.requireNonNull(file, "file");
        // no signature verification: only names, manifest and pom.xml entries are read
        this.jarFile = new JarFile(file, false);
    }

    @Override
    public Archive getInnerArchive(String archiveName) throws IOException {
        // Missing entries and directory entries both give null, so a folder name is never treated
        // as a nested archive.
        final JarEntry entry = jarFile.getJarEntry(archiveName);
        if (entry == null || entry.isDirectory()) {
            return null;
        }
        // Names chain with !/, for example app.war!/WEB-INF/lib/foo.jar. Passing this as the
        // enclosing archive makes closing the nested one close this JarFile. The opener captures
        // the entry, so each access reads its bytes from the start.
        return new NestedArchive(getName() + "!/" + archiveName, this, new NestedArchive.EntryOpener() {
            @Override
            public InputStream open() throws IOException {
                return jarFile.getInputStream(entry);
            }
        });
    }

    @Override
    public Manifest getManifest() throws IOException {
        return jarFile.getManifest();
    }

    @Override
    public String getName() {
        return file.getPath();
    }

    @Override
    public void visitEntries(EntryVisitor visitor) throws IOException {
        // Entries are visited in the order the JarFile enumerates them.
        final Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            final JarEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            LazyStreamAccess streamAccess = new LazyStreamAccess() {
                @Override
                public InputStream getInputStream() throws IOException {
                    openedStream = jarFile.getInputStream(entry);
                    return openedStream;
                }
            };
            try {
                visitor.visitEntry(entry.getName(), streamAccess);
            } finally {
                // Closing in finally releases the entry stream even when the visitor throws.
                streamAccess.close();
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Closing the JarFile ends every stream opened from it, including those used by nested
        // archives created here.
        jarFile.close();
    }

    @Override
    public String toString() {
        return getName();
    }
}
